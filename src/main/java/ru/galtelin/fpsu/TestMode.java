package ru.galtelin.fpsu;

import java.io.File;
import java.io.IOException;

import ru.galtelin.crypto.auxiliary.KeyPair;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.fpsu.enums.RetCode;
import ru.galtelin.fpsu.exception.FpsuException;

/**
 * Тестовый режим сервера подписи: три ключа набора параметров B, созданные криптобиблиотекой
 * при первом обращении. Библиотека должна быть загружена.
 */
class TestMode {

    /** Идентификатор ключа 1 тестового режима. */
    public static final String KeyIdent1 = "TEST000000000001";
    /** Идентификатор ключа 2 тестового режима. */
    public static final String KeyIdent2 = "TEST000000000002";
    /** Идентификатор ключа 3 тестового режима. */
    public static final String KeyIdent3 = "TEST000000000003";

    private final KeyPair[] _keys = new KeyPair[3];

    /**
     * Ключевая пара с номером 1-3; создается при первом обращении.
     */
    private synchronized KeyPair getKey(int keyNumber) throws FpsuException {
        if (keyNumber < 1 || keyNumber > 3) {
            throw new FpsuException(RetCode.EC_BAD_PARAM, new Exception("Неверный номер ключа: " + keyNumber));
        }
        if (_keys[keyNumber - 1] == null) {
            String ident = new String[]{KeyIdent1, KeyIdent2, KeyIdent3}[keyNumber - 1];
            File file = null;
            try {
                file = File.createTempFile("testmode", ".key");
                KeyPair keyPair = new KeyPair(KeyStorageType.FileSystem, ident, PublicKeyParamSet.B, 0, file.getPath());
                if (keyPair.getStatus() != BicryptError.ERR_OK.value()) {
                    throw new FpsuException(RetCode.EC_BAD_KEY, new BicryptException(keyPair.getStatus()));
                }
                _keys[keyNumber - 1] = keyPair;
            } catch (IOException | BicryptException ex) {
                throw new FpsuException(RetCode.EC_BAD_KEY, ex);
            } finally {
                if (file != null) {
                    file.delete();
                }
            }
        }
        return _keys[keyNumber - 1];
    }

    /**
     * Подпись хэша ключом с номером keyNumber.
     */
    public byte[] sign(byte[] digest, short keyNumber) throws FpsuException {
        try {
            return getKey(keyNumber).getPrivateKey().signDigest(digest);
        } catch (BicryptException ex) {
            throw new FpsuException(RetCode.EC_BAD_KEY, ex);
        }
    }

    /**
     * Проверка подписи хэша ключом с номером keyNumber и идентификатором userId.
     */
    public boolean check(String userId, int keyNumber, byte[] digest, byte[] sign) throws FpsuException {
        KeyPair keyPair = getKey(keyNumber);
        if (!keyPair.getPublicKey().getKeyIdentifier().equals(userId)) {
            throw new FpsuException(RetCode.EC_SIGN_NO_REG);
        }
        try {
            return keyPair.getPublicKey().checkDigest(digest, sign);
        } catch (BicryptException ex) {
            throw new FpsuException(RetCode.EC_BAD_SIGN, ex);
        }
    }
}
