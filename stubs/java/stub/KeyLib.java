/*
 * Заглушка (stand-in) нативной криптобиблиотеки (bicr5/cms80): файловые ключи, подпись, открытые
 * ключи. Методы вызывает JNI-мост stubs/native/bridge.c; аргументы - как у мест вызова в src/main.
 */
package stub;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import ru.galtelin.crypto.exception.BicryptError;

import static stub.CryptoLib.BAD_HANDLE;
import static stub.CryptoLib.BAD_PARAM;
import static stub.CryptoLib.OK;

/** Функции файловых ключей, подписи и открытых ключей. */
public final class KeyLib {

    private KeyLib() {
    }

    /** Новый пароль ключа. */
    static String newPassword() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            sb.append((char) ('a' + Gost.RANDOM.nextInt(26)));
        }
        return sb.toString();
    }

    /** Генерация ключа набора сеанса в файл, защищенный новым паролем. */
    public static int cr_gen_keypair(long session, StringBuffer password, String fileName, long[] pubKey,
                                     String ident) {
        Session s = Handles.get(session, Session.class);
        if (s == null) {
            return BAD_HANDLE;
        }
        PrivKey key = PrivKey.generate(s.param(), ident, false);
        String pass = newPassword();
        try {
            Files.write(new File(fileName).toPath(), KeyFile.write(key, pass.getBytes(Gost.CP866)));
        } catch (Exception e) {
            return BicryptError.ERR_WRITE_FILE.value();
        }
        CryptoLib.output(password, pass);
        pubKey[0] = Handles.put(key.publicKey());
        return OK;
    }

    /** Загрузка ключа из файла по паролю. */
    public static int cr_read_skey(long session, String password, String fileName, StringBuffer ident,
                                   long[] key) {
        if (Handles.get(session, Session.class) == null) {
            return BAD_HANDLE;
        }
        byte[] buf;
        try {
            buf = Files.readAllBytes(new File(fileName).toPath());
        } catch (Exception e) {
            return BicryptError.ERR_OPEN_SK_FILE.value();
        }
        PrivKey k = KeyFile.read(buf, password == null ? new byte[0] : password.getBytes(Gost.CP866));
        if (k == null) {
            return BicryptError.ERR_CRC_SK_FILE.value();
        }
        CryptoLib.output(ident, k.ident);
        key[0] = Handles.put(k);
        return OK;
    }

    public static int cr_elgkey_getid(long session, long key, StringBuffer ident) {
        PrivKey k = Handles.get(key, PrivKey.class);
        if (k == null) {
            return BAD_HANDLE;
        }
        CryptoLib.output(ident, k.ident);
        return OK;
    }

    public static int cr_elgkey_close(long session, long key) {
        return Handles.remove(key, PrivKey.class) ? OK : BAD_HANDLE;
    }

    /** Открытый ключ закрытого ключа (дескриптор закрытого ключа - второй аргумент). */
    public static int cr_gen_pubkey(long unused, long key, long[] pubKey) {
        PrivKey k = Handles.get(key, PrivKey.class);
        if (k == null) {
            return BAD_HANDLE;
        }
        pubKey[0] = Handles.put(k.publicKey());
        return OK;
    }

    /** Подпись буфера: подписывается его хэш по хэшу набора ключа. */
    public static int cr_sign_buf(long session, long key, byte[] data, int length, byte[] sign, int[] signLength) {
        PrivKey k = Handles.get(key, PrivKey.class);
        if (k == null) {
            return BAD_HANDLE;
        }
        return CryptoLib.output(k.sign(Gost.hash(Gost.digestLetter(k.param()), data, 0, length)), sign, signLength);
    }

    public static int cr_sign_hash(long session, long key, byte[] hash, int length, byte[] sign, int[] signLength) {
        PrivKey k = Handles.get(key, PrivKey.class);
        if (k == null) {
            return BAD_HANDLE;
        }
        return CryptoLib.output(k.sign(Arrays.copyOf(hash, length)), sign, signLength);
    }

    public static int cr_check_buf(long session, long pubKey, byte[] data, int length, byte[] sign, int signLength) {
        PubKey k = Handles.get(pubKey, PubKey.class);
        if (k == null) {
            return BAD_HANDLE;
        }
        byte[] hash = Gost.hash(Gost.digestLetter(k.param()), data, 0, length);
        return k.verify(hash, Arrays.copyOf(sign, signLength)) ? OK : BicryptError.ERR_BAD_SIGN.value();
    }

    public static int cr_check_hash(long session, long pubKey, byte[] hash, int length, byte[] sign, int signLength) {
        PubKey k = Handles.get(pubKey, PubKey.class);
        if (k == null) {
            return BAD_HANDLE;
        }
        return k.verify(Arrays.copyOf(hash, length), Arrays.copyOf(sign, signLength))
                ? OK : BicryptError.ERR_BAD_SIGN.value();
    }

    /** Открытый ключ Бикрипт (256 байт) и идентификатор (CP866, завершен нулем). */
    public static int cr_pkey_put(byte[] key, byte[] ident, long[] pubKey) {
        if (key == null || key.length != 256 || !Gost.isKnownSet(key[255])) {
            return BAD_PARAM;
        }
        int len = 0;
        while (ident != null && len < ident.length && ident[len] != 0) {
            len++;
        }
        pubKey[0] = Handles.put(new PubKey(key, new String(ident == null ? new byte[0] : ident, 0, len, Gost.CP866)));
        return OK;
    }

    /** Открытый ключ X || Y набора с буквой set. */
    public static int cr_pkey_load(long session, byte[] raw, int length, String ident, byte set, long[] pubKey) {
        if (!Gost.isKnownSet(set)) {
            return BAD_PARAM;
        }
        if (length != 2 * Gost.coordLength(set)) {
            return BicryptError.ERR_BAD_LEN.value();
        }
        try {
            Gost.point(set, raw);
        } catch (RuntimeException e) {
            return BAD_PARAM;
        }
        pubKey[0] = Handles.put(new PubKey(Gost.bicrKey(set, raw, null, false), ident == null ? "" : ident));
        return OK;
    }

    public static int cr_pkey_getinfo(long pubKey, StringBuffer ident, byte[] key, int[] keyLength) {
        PubKey k = Handles.get(pubKey, PubKey.class);
        if (k == null) {
            return BAD_HANDLE;
        }
        CryptoLib.output(ident, k.ident);
        return CryptoLib.output(k.bicr, key, keyLength);
    }

    public static int cr_pkey_close(long pubKey) {
        return Handles.remove(pubKey, PubKey.class) ? OK : BAD_HANDLE;
    }
}
