package ru.galtelin.fpsu;

import ru.galtelin.fpsu.enums.RetCode;
import ru.galtelin.fpsu.exception.FpsuException;

/**
 * Замаскированная форма ключа ГОСТ 28147-89-ИТП, используемая при вызовах команд GHMAC.
 * Ключ в замаскированной форме рекомендуется хранить и передавать только в виде маскированных 
 * ключевых данных ключа ГОСТ 28147-89-ИТП.
 * 
 */
public class GHMACKey {
    /**
     * These equal the blob sizes of MaskedKey32 (131) and MaskedKey64 (167). The input length
     * alone selects the subclass.
     */
    private static final int MASK_KEY_SIZE = 131;
    private static final int MASK_KEY_SIZE_64 = 167;
    private byte[] _MaskedKeySerialized;

    private MaskedKey _MaskedKey;

    private GHMACKey() {
    }
    
    /**
     * Формирование ключа в замаскированном виде из его сериализованной формы.
     * 
     * @param serialized сериализованная форма замаскированного ключа ГОСТ 28147-89-ИТП
     * @throws FpsuException {@link FpsuException}
     */
    public GHMACKey(byte[] serialized) throws FpsuException {
        // Null and every other length are rejected with EC_BAD_PARAM_CS.
        if ((serialized == null) 
                || ((serialized.length != MASK_KEY_SIZE) 
                && (serialized.length != MASK_KEY_SIZE_64))) {
                throw new FpsuException(RetCode.EC_BAD_PARAM_CS);
        }

        // The caller's array is copied, so later changes to it do not affect this key. MaskedKey32
        // and MaskedKey64 copy again into their own arrays.
        if (serialized.length == MASK_KEY_SIZE) {
            _MaskedKeySerialized = new byte[MASK_KEY_SIZE];
            System.arraycopy(serialized, 0, _MaskedKeySerialized, 0, MASK_KEY_SIZE);
            _MaskedKey = new MaskedKey32(_MaskedKeySerialized);
        } else {
            _MaskedKeySerialized = new byte[MASK_KEY_SIZE_64];
            System.arraycopy(serialized, 0, _MaskedKeySerialized, 0, MASK_KEY_SIZE_64);
            _MaskedKey = new MaskedKey64(_MaskedKeySerialized);
        }
    }

    /**
     * 
     * @return замаскированный ключ ГОСТ 28147-89-ИТП
     */
    public MaskedKey getMaskedKey() {
            return _MaskedKey;
    }
    
    /**
     * 
     * @return сериализованный замаскированный ключ ГОСТ 28147-89-ИТП в виде byte[]
     */
    public byte[] getSerializedMaskedKey() {
            // Returns the internal array, not a copy.
            return _MaskedKeySerialized;        
    }
}
