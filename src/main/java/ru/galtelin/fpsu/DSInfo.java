/*
 * Decodes a signature block into signature bytes, key identifier and parameter set, or holds those
 * three values given directly. The serialized form is a little-endian 2-byte signature length, the
 * signature, a CP866 key identifier ended by a zero byte, and a parameter-set letter in the last
 * byte.
 */
package ru.galtelin.fpsu;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.fpsu.enums.RetCode;
import ru.galtelin.fpsu.exception.FpsuException;

/**
 * Класс для обработки информационного блока об использовавшейся для создания
 * подписи ключа
 */
public class DSInfo {
    
    // Подпись
    private byte[] _Signature;
    // Идентификатор ключа
    private String _KeyIdentifier;
    // Набор параметров
    private PublicKeyParamSet _ParamSet;

    /**
     * Конструктор по умочанию
     */
    private DSInfo() {
        ;
    }

    /**
     * Конструктор из компонентов
     * @param signature
     * @param keyIdent
     * @param paramSet
     */
    public DSInfo(byte[] signature, String keyIdent, PublicKeyParamSet paramSet) {
        // The copy keeps later changes to the caller's array out of this object.
        _Signature = new byte[signature.length];
        System.arraycopy(signature, 0, _Signature, 0, signature.length);
        _KeyIdentifier = keyIdent;
        _ParamSet = paramSet;
    }

    /**
     * Конструктор из сериализованного массива байт
     * @param serialized Сериализованный массив байт
     */
    public DSInfo(byte[] serialized) throws FpsuException {
        if ((serialized == null) || (serialized.length < 28)) {
            throw new FpsuException(RetCode.EC_BAD_LEN);
        }

        try {
            ByteBuffer bbSignature = ByteBuffer.wrap(serialized);
            bbSignature.order(ByteOrder.LITTLE_ENDIAN);

            short signatureLen = bbSignature.getShort(0);
            // A length of 32768 or more reads as a negative short and is rejected. A length must
            // also leave at least one byte after the signature: with 30 bytes of input, a length
            // of 28 gives 2 + 28 = 30, which is rejected.
            if (signatureLen < 0 || 2 + signatureLen >= serialized.length) {
                throw new FpsuException(RetCode.EC_BAD_LEN);
            }
            _Signature = new byte[signatureLen];
            System.arraycopy(serialized, 2, _Signature, 0, signatureLen);

            int i = 0;
            // The loop stops at the first zero byte, after 33 bytes, or at the end of the array,
            // so i is the identifier length without the terminator.
            for (i = 0; i < Constants.USER_ID_LENGTH && 2 + signatureLen + i < serialized.length; i++) {
                if (serialized[2 + signatureLen + i] == 0) {
                    break;
                }
            }

            _KeyIdentifier = new String(serialized, 2 + signatureLen, i, Constants.CP866);
            // The last byte is read whatever the identifier length is.
            _ParamSet = PublicKeyParamSet.lookup(serialized[serialized.length - 1]);
        } catch (UnsupportedEncodingException unsEx) {
            throw new FpsuException(RetCode.EC_BAD_PARAM, unsEx);
        }
    }

    /**
     * Получить подпись
     * @return
     */
    public byte[] getSignature() {
        return _Signature;
    }
    
    /**
     * Получить идентификатор ключа
     * @return
     */
    public String getKeyIdentifier() {
        return _KeyIdentifier;
    }
    
    /**
     * Получить набор параметров
     * @return 
     */
    public PublicKeyParamSet getParamSet() {
        return _ParamSet;
    }
}
