/*
 * Заглушка (stand-in) нативной криптобиблиотеки (bicr5/cms80): расшифрование данных режима SSL на
 * сессионном ключе, полученном от облачного сервера (cr_ssl_cloud_decrypt_data, ..._data2).
 * Методы вызывает JNI-мост stubs/native/bridge.c; аргументы - как у мест вызова в Bicrypt.
 */
package stub;

import java.util.Arrays;

import ru.galtelin.crypto.enums.EncryptionParamSet;
import ru.galtelin.crypto.exception.BicryptError;

/**
 * Сессионный ключ облака - 32 байта открытого ключа ГОСТ 28147-89, который сервер вернул на
 * CLOUD_KEY; данные шифруются в режиме гаммирования с обратной связью (синхропосылка 8 байт), как
 * это делает cr_ssl_encrypt_data(2).
 */
public final class CloudLib {

    private CloudLib() {
    }

    /** Расшифрование на месте: сессионный ключ, синхропосылка, данные, их длина; набор шифрования 0. */
    public static int cr_ssl_cloud_decrypt_data(byte[] sessionKey, byte[] iv, byte[] data, int length) {
        return decrypt(sessionKey, sessionKey == null ? 0 : sessionKey.length, iv, iv == null ? 0 : iv.length,
                data, length, EncryptionParamSet.CryptoProParamSetA.value());
    }

    /**
     * Расшифрование на месте с длинами и набором параметров шифрования (значение EncryptionParamSet);
     * буфер контекста не заполняется.
     */
    public static int cr_ssl_cloud_decrypt_data2(byte[] sessionKey, int keyLength, byte[] iv, int ivLength,
                                                 byte[] data, int length, int paramSet, byte[] ctx, int[] ctxLength) {
        if (EncryptionParamSet.lookup(paramSet) == null) {
            return CryptoLib.BAD_PARAM;
        }
        return decrypt(sessionKey, keyLength, iv, ivLength, data, length, paramSet);
    }

    private static int decrypt(byte[] key, int keyLength, byte[] iv, int ivLength, byte[] data, int length,
                               int paramSet) {
        if (key == null || iv == null || data == null) {
            return CryptoLib.BAD_PARAM;
        }
        if (keyLength != 32 || key.length < 32 || ivLength != 8 || iv.length < 8 || length < 0
                || length > data.length) {
            return BicryptError.ERR_BAD_LEN.value();
        }
        byte[] plain = Gost.cfb(false, paramSet, Arrays.copyOf(key, 32), Arrays.copyOf(iv, 8), data, 0, length);
        System.arraycopy(plain, 0, data, 0, length);
        return CryptoLib.OK;
    }
}
