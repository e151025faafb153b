/*
 * Заглушка (stand-in) нативной криптобиблиотеки (bicr5/cms80): файловые ключи, подпись, открытые
 * ключи, справочник открытых ключей, подписанные файлы и буферы. Методы вызывает JNI-мост
 * stubs/native/bridge.c; аргументы - как у мест вызова в src/main.
 */
package stub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import ru.galtelin.crypto.exception.BicryptError;

import static stub.CryptoLib.BAD_HANDLE;
import static stub.CryptoLib.BAD_PARAM;
import static stub.CryptoLib.OK;

/** Функции файловых ключей, подписи, открытых ключей, справочника и подписанных файлов. */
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
        return verify(k, Gost.hash(Gost.digestLetter(k.param()), data, 0, length), Arrays.copyOf(sign, signLength));
    }

    /** Проверка подписи хэша: ERR_OK, ERR_BAD_SIGN или ERR_BAD_PARAM (точка ключа не на кривой набора). */
    static int verify(PubKey k, byte[] hash, byte[] sign) {
        try {
            return k.verify(hash, sign) ? OK : BicryptError.ERR_BAD_SIGN.value();
        } catch (IllegalArgumentException e) {
            return BAD_PARAM;
        }
    }

    public static int cr_check_hash(long session, long pubKey, byte[] hash, int length, byte[] sign, int signLength) {
        PubKey k = Handles.get(pubKey, PubKey.class);
        if (k == null) {
            return BAD_HANDLE;
        }
        return verify(k, Arrays.copyOf(hash, length), Arrays.copyOf(sign, signLength));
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
            if (!Gost.point(set, raw).isValid()) {
                return BAD_PARAM;
            }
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

    /**
     * Открывает справочник из файла (режим 1 - для записи). Без имени файла - новый пустой
     * справочник. Нет файла или он не справочник с такой длиной комментария - ERR_OPEN_PUB.
     */
    public static int cr_pkbase_open(String fileName, int commentLen, int modify, long[] base) {
        if (commentLen < 0) {
            return BAD_PARAM;
        }
        PkBase b;
        if (fileName == null) {
            b = new PkBase(commentLen, modify == 1);
        } else {
            try {
                b = PkBase.parse(Files.readAllBytes(new File(fileName).toPath()), commentLen, modify == 1);
            } catch (Exception e) {
                b = null;
            }
            if (b == null) {
                return BicryptError.ERR_OPEN_PUB.value();
            }
        }
        base[0] = Handles.put(b);
        return OK;
    }

    public static int cr_pkbase_close(long base) {
        return Handles.remove(base, PkBase.class) ? OK : BAD_HANDLE;
    }

    public static int cr_pkbase_save(long base, String fileName) {
        PkBase b = Handles.get(base, PkBase.class);
        if (b == null) {
            return BAD_HANDLE;
        }
        try {
            Files.write(new File(fileName).toPath(), b.content());
            return OK;
        } catch (Exception e) {
            return BicryptError.ERR_WRITE_FILE.value();
        }
    }

    /**
     * Добавляет ключ с комментарием (не длиннее комментария справочника) в справочник, открытый для
     * записи; ключ с тем же идентификатором заменяется.
     */
    public static int cr_pkbase_add(long base, long pubKey, byte[] comment, int commentLen) {
        PkBase b = Handles.get(base, PkBase.class);
        PubKey k = Handles.get(pubKey, PubKey.class);
        if (b == null || k == null) {
            return BAD_HANDLE;
        }
        if (!b.writable || k.ident.getBytes(Gost.CP866).length > 32 || commentLen < 0
                || (comment == null ? commentLen != 0 : commentLen > comment.length)) {
            return BAD_PARAM;
        }
        if (commentLen > b.commentLen) {
            return BicryptError.ERR_BAD_LEN.value();
        }
        byte[] text = Arrays.copyOf(comment == null ? new byte[0] : comment, b.commentLen);
        Arrays.fill(text, commentLen, b.commentLen, (byte) 0);
        b.put(new PkBase.Record(k.bicr.clone(), k.ident, text));
        return OK;
    }

    /** Ключ записи в новом дескрипторе и комментарий без завершающих нулей. */
    private static int record(PkBase.Record r, byte[] comment, int[] commentLen, long[] pubKey) {
        int len = r.comment.length;
        while (len > 0 && r.comment[len - 1] == 0) {
            len--;
        }
        int result = CryptoLib.output(Arrays.copyOf(r.comment, len), comment, commentLen);
        if (result == OK) {
            pubKey[0] = Handles.put(new PubKey(r.key, r.ident));
        }
        return result;
    }

    /** Ключ по идентификатору; нет такого - ERR_SIGN_NO_REG. */
    public static int cr_pkbase_find(long base, String ident, byte[] comment, int[] commentLen, long[] pubKey) {
        PkBase b = Handles.get(base, PkBase.class);
        if (b == null) {
            return BAD_HANDLE;
        }
        PkBase.Record r = b.find(ident);
        return r == null ? BicryptError.ERR_SIGN_NO_REG.value() : record(r, comment, commentLen, pubKey);
    }

    /** Первый ключ справочника; пустой справочник - ERR_SIGN_NO_REG. */
    public static int cr_pkbase_findfirst(long base, long[] pubKey, byte[] comment, int[] commentLen) {
        PkBase b = Handles.get(base, PkBase.class);
        if (b == null) {
            return BAD_HANDLE;
        }
        b.next = 0;
        return cr_pkbase_findnext(base, pubKey, comment, commentLen);
    }

    /** Следующий ключ справочника; за последним - ERR_SIGN_NO_REG (так конец ждут вызывающие). */
    public static int cr_pkbase_findnext(long base, long[] pubKey, byte[] comment, int[] commentLen) {
        PkBase b = Handles.get(base, PkBase.class);
        if (b == null) {
            return BAD_HANDLE;
        }
        if (b.next >= b.records.size()) {
            return BicryptError.ERR_SIGN_NO_REG.value();
        }
        int result = record(b.records.get(b.next), comment, commentLen, pubKey);
        if (result == OK) {
            b.next++;
        }
        return result;
    }

    /** Дописывает в конец файла структуру подписи. */
    private static int append(String fileName, byte[] struct) {
        if (struct == null) {
            return BAD_PARAM;
        }
        try {
            Files.write(new File(fileName).toPath(), struct, StandardOpenOption.APPEND);
            return OK;
        } catch (Exception e) {
            return BicryptError.ERR_WRITE_FILE.value();
        }
    }

    /** Подписывает все содержимое файла и дописывает структуру подписи. */
    public static int cr_sign_file(long session, long key, String fileName) {
        PrivKey k = Handles.get(key, PrivKey.class);
        if (k == null) {
            return BAD_HANDLE;
        }
        byte[] data;
        try {
            data = Files.readAllBytes(new File(fileName).toPath());
        } catch (Exception e) {
            return BicryptError.ERR_OPEN_FILE.value();
        }
        return append(fileName, SignStruct.build(k.sign(Gost.hash(Gost.digestLetter(k.param()), data, 0, data.length)),
                k.ident));
    }

    /** Дописывает в файл структуру с готовой подписью (64 или 128 байт) и идентификатором. */
    public static int cr_file_put_sign_struct(long session, String fileName, byte[] sign, int signLength, String ident) {
        if (signLength != 64 && signLength != 128) {
            return BicryptError.ERR_BAD_LEN.value();
        }
        return append(fileName, SignStruct.build(Arrays.copyOf(sign, signLength), ident));
    }

    /**
     * Проверяет подпись номер {@code number} (1 - последняя) по ключу из справочника и, если
     * {@code delete} = 1 и подпись верна, отрезает ее вместе с подписями после нее: так
     * {@code BicryptBOK.checkFile} снимает подписи по одной. Коды: ERR_OK, ERR_BAD_SIGN,
     * ERR_SIGN_NO_REG, ERR_NO_SIGN (нет подписи с таким номером).
     */
    public static int cr_check_file(long session, long base, String fileName, int number, int delete,
                                    StringBuffer ident) {
        if (number < 1) {
            return BAD_PARAM;
        }
        File file = new File(fileName);
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return BicryptError.ERR_OPEN_FILE.value();
        }
        SignStruct s = null;
        for (int i = 0, end = data.length; i < number; i++, end = s.start) {
            s = SignStruct.parse(data, end);
            if (s == null) {
                return BicryptError.ERR_NO_SIGN.value();
            }
            if (s.damaged) {
                return BicryptError.ERR_BAD_SIGN.value();
            }
        }
        CryptoLib.output(ident, s.ident);
        PkBase b = Handles.get(base, PkBase.class);
        if (b == null) {
            return BAD_HANDLE;
        }
        PkBase.Record r = b.find(s.ident);
        int result;
        if (r == null) {
            result = BicryptError.ERR_SIGN_NO_REG.value();
        } else {
            PubKey k = new PubKey(r.key, r.ident);
            result = verify(k, Gost.hash(Gost.digestLetter(k.param()), data, 0, s.start), s.sign);
        }
        if (delete == 1 && result == OK) {
            try {
                Files.write(file.toPath(), Arrays.copyOf(data, s.start));
            } catch (Exception e) {
                return BicryptError.ERR_WRITE_FILE.value();
            }
        }
        return result;
    }

    /**
     * Читает структуру подписи, которая кончается за {@code skip} байт до конца буфера (столько
     * занимают уже прочитанные структуры): подпись, идентификатор и длину структуры. Нет структуры -
     * ERR_NO_SIGN, не сошлась ее CRC - ERR_BAD_SIGN.
     */
    public static int cr_buf_get_sign_struct(long session, byte[] buf, int length, int skip, byte[] sign,
                                             int[] signLength, StringBuffer ident, int[] structLength) {
        if (buf == null || length < 0 || length > buf.length || skip < 0 || skip > length) {
            return BAD_PARAM;
        }
        SignStruct s = SignStruct.parse(buf, length - skip);
        if (s == null) {
            return BicryptError.ERR_NO_SIGN.value();
        }
        if (s.damaged) {
            return BicryptError.ERR_BAD_SIGN.value();
        }
        int result = CryptoLib.output(s.sign, sign, signLength);
        if (result == OK) {
            CryptoLib.output(ident, s.ident);
            structLength[0] = s.length;
        }
        return result;
    }
}
