package ru.galtelin.fpsu;

import ru.galtelin.fpsu.enums.RetCode;
import ru.galtelin.fpsu.exception.FpsuException;

/**
 * Класс для обработки ответа при генерации пары ключей в облаке
 */
public class CSKeyPair {
    // Размер строки PK в буфере
    private static final int PK_SIZE = 256;
    // Размер строки MK в буфере
    private static final int MASK_KEY_SIZE = 131;
    // Размер строки MK расширенной в буфере
    private static final int MASK_KEY_SIZE_64 = 167;
    // Размер буфера ответа
    private static final int BLOB_SIZE = 387;
    // Размер буфера ответа с расширенной замастренной строкой
    private static final int BLOB_SIZE_64 = 423;
    // Открытый ключ
    private byte[] _PublicKey = new byte[PK_SIZE];
    // Сериализованный зашифрованный ключ
    private byte[] _MaskedKeySerialized;
    // Зашифрованный ключ
    private MaskedKey _MaskedKey;

    /**
     * Kept private so an instance only comes from a server reply of a known size.
     */
    private CSKeyPair() {
        ;
    }

    /**
     * Конструктор из сериализованного массива байт
     *
     * @param arr Сериализованный массив байт
     */
    public CSKeyPair(byte[] arr) throws FpsuException {
        // Only two exact sizes are accepted: 387 = 256 (PK) + 131 (MK), and 423 = 256 + 167 for
        // the extended MK. Any other length, including null, is rejected.
        if ((arr == null) || (arr.length != BLOB_SIZE && arr.length != BLOB_SIZE_64)) {
            throw new FpsuException(RetCode.EC_BAD_PARAM_CS);
        }

        System.arraycopy(arr, 0, _PublicKey, 0, PK_SIZE);

        // The reply length alone decides the masked key type: 387 gives MaskedKey32, 423 gives
        // MaskedKey64.
        if (arr.length == BLOB_SIZE) {
            _MaskedKeySerialized = new byte[MASK_KEY_SIZE];
            System.arraycopy(arr, PK_SIZE, _MaskedKeySerialized, 0, MASK_KEY_SIZE);

            _MaskedKey = new MaskedKey32(_MaskedKeySerialized);
        } else {
            _MaskedKeySerialized = new byte[MASK_KEY_SIZE_64];
            System.arraycopy(arr, PK_SIZE, _MaskedKeySerialized, 0, MASK_KEY_SIZE_64);

            _MaskedKey = new MaskedKey64(_MaskedKeySerialized);
        }
    }

    /**
     * Получить открытый ключ
     *
     * @return Массив байт, представляющий собой PK открытого ключа
     */
    public byte[] getPublicKey() {
        // Returns the internal array itself, so changes made by the caller are visible in this
        // object.
        return _PublicKey;
    }

    /**
     * Получить замаскированный ключ
     *
     * @return Замаскированный ключ (MK)
     */
    public MaskedKey getMaskedKey() {
        return _MaskedKey;
    }

    /**
     * Получить зашифрованный ключ
     *
     * @return Сериализованный массив байт, представляющий собой MK ключа
     */
    public byte[] getSerializedMaskedKey() {
        return _MaskedKeySerialized;
    }

}
