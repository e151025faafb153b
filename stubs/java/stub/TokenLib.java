/*
 * Заглушка (stand-in) нативной библиотеки токена (icetoken): токен - каталог stub.home/token, в
 * файлах которого лежат закрытый ключ, его идентификатор и сертификат. Методы вызывает JNI-мост
 * stubs/native/bridge.c; аргументы - как у мест вызова в ru.galtelin.icetoken.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;

import org.bouncycastle.util.Arrays;

import ru.galtelin.crypto.exception.BicryptError;

/**
 * Функции токена. В контейнере токена один ключ: режимы создания и доступа (mode) не различаются.
 * Ключ хранится как буква набора параметров и число d (big-endian), идентификатор - в CP866.
 */
public final class TokenLib {

    private static final String KEY = "key.bin";
    private static final String IDENT = "ident.txt";
    private static final String CERT = "cert.der";

    /** Контекст токена (ET_init). */
    static final class Context {
    }

    /** Ключ, загруженный с токена (ET_load_elgkey). */
    static final class Key {
        final PrivKey key;

        Key(PrivKey key) {
            this.key = key;
        }
    }

    private TokenLib() {
    }

    /** Файл токена; каталог берется при каждом вызове. */
    private static File file(String name) {
        return new File(Gost.home("token"), name);
    }

    /** Открывает контекст токена. Журнал заглушка не ведет. */
    public static int ET_init(String logFile, long[] handle) {
        handle[0] = Handles.put(new Context());
        return CryptoLib.OK;
    }

    /**
     * Закрывает контекст токена или загруженный ключ: IceTokenPrivateKey.closePrivateKey передает
     * сюда дескриптор ключа.
     */
    public static int ET_uninit(long handle) {
        return Handles.remove(handle, Context.class) || Handles.remove(handle, Key.class)
                ? CryptoLib.OK : CryptoLib.BAD_HANDLE;
    }

    /** Новый ключ набора параметров с буквой set на токене; Y - открытый ключ X || Y. */
    public static int ET_gen_elgkey(long token, int set, byte[] y, int[] yLength, String ident, int mode) {
        if (Handles.get(token, Context.class) == null) {
            return CryptoLib.BAD_HANDLE;
        }
        if (!Gost.isKnownSet(set) || ident == null) {
            return CryptoLib.BAD_PARAM;
        }
        int length = 2 * Gost.coordLength(set);
        if (y == null || yLength[0] < length || y.length < length) {
            yLength[0] = length;
            return CryptoLib.MORE_DATA;
        }
        PrivKey key = PrivKey.generate(set, ident, false);
        try {
            Files.write(file(KEY).toPath(),
                    Arrays.concatenate(new byte[]{(byte) set}, Gost.be(key.d, Gost.coordLength(set))));
            Files.write(file(IDENT).toPath(), ident.getBytes(Gost.CP866));
        } catch (IOException e) {
            return BicryptError.ERR_WRITE_FILE.value();
        }
        return CryptoLib.output(key.publicRaw(), y, yLength);
    }

    /** Загружает ключ токена; идентификатор ключа возвращается в ident. */
    public static int ET_load_elgkey(long token, StringBuffer ident, long[] key, int mode) {
        if (Handles.get(token, Context.class) == null) {
            return CryptoLib.BAD_HANDLE;
        }
        byte[] value;
        String id;
        try {
            value = Files.readAllBytes(file(KEY).toPath());
            id = new String(Files.readAllBytes(file(IDENT).toPath()), Gost.CP866);
        } catch (IOException e) {
            return BicryptError.ERR_LOAD_KEY.value();
        }
        if (value.length < 2 || !Gost.isKnownSet(value[0])) {
            return BicryptError.ERR_LOAD_KEY.value();
        }
        CryptoLib.output(ident, id);
        key[0] = Handles.put(new Key(new PrivKey(value[0], new BigInteger(1, Arrays.copyOfRange(value, 1,
                value.length)), id, false)));
        return CryptoLib.OK;
    }

    /** Подпись хэша. Контекст токена не нужен: IceTokenPrivateKey передает 0. */
    public static int ET_sign_hash(long token, long key, byte[] hash, int length, byte[] sign, int[] signLength) {
        Key k = Handles.get(key, Key.class);
        if (k == null) {
            return CryptoLib.BAD_HANDLE;
        }
        if (length < 0 || length > hash.length) {
            return BicryptError.ERR_BAD_LEN.value();
        }
        return CryptoLib.output(k.key.sign(Arrays.copyOf(hash, length)), sign, signLength);
    }

    /** Подпись буфера: подписывается его хэш по хэшу набора ключа. */
    public static int ET_sign_buf(long token, long key, byte[] data, int length, byte[] sign, int[] signLength) {
        Key k = Handles.get(key, Key.class);
        if (k == null) {
            return CryptoLib.BAD_HANDLE;
        }
        if (length < 0 || length > data.length) {
            return BicryptError.ERR_BAD_LEN.value();
        }
        byte[] hash = Gost.hash(Gost.digestLetter(k.key.param()), data, 0, length);
        return CryptoLib.output(k.key.sign(hash), sign, signLength);
    }

    /** Записывает сертификат (DER) на токен. */
    public static int ET_write_cert(long token, byte[] certificate, int length) {
        if (Handles.get(token, Context.class) == null) {
            return CryptoLib.BAD_HANDLE;
        }
        if (length <= 0 || length > certificate.length) {
            return BicryptError.ERR_BAD_LEN.value();
        }
        try {
            Files.write(file(CERT).toPath(), Arrays.copyOf(certificate, length));
            return CryptoLib.OK;
        } catch (IOException e) {
            return BicryptError.ERR_WRITE_FILE.value();
        }
    }
}
