package ru.galtelin.crypto.interfaces;

import ru.galtelin.crypto.auxiliary.KeyPair;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.exception.BicryptException;

/**
 * Контекст. Для этого контекста должны быть определены набор алгоритмов.
 */
public interface CryptoContext {

    /**
     * Вернет версию ядра криптографии.
     *
     * @return Версия ядра криптографии.
     * @throws BicryptException если возникла ошибка при вызове нативной части.
     * @see BicryptException
     */
    String getVersion() throws BicryptException;

    /**
     * Вернет дескриптор к контексту.
     *
     * @return Дескриптор к контексту.
     */
    long getHandle();

    /**
     * Генерация ключевой пары.
     */
    KeyPair generateKeyPair(String storageKeyPath, KeyStorageType keyStorageType,
                            int keyContainerID, String pin)
            throws BicryptException;

    /**
     * Загрузит секретный ключ из контейнера.
     */
    CryptoPrivateKey loadPrivateKey(int keyContainer) throws BicryptException;

    /**
     * Загрузит секретный ключ из контейнера в указанном хранилище.
     */
    CryptoPrivateKey loadPrivateKey(int keyContainerID, String storageKeyPath,
                                    String pin) throws BicryptException;

    /**
     * Загрузит открытый ключ.
     */
    CryptoPublicKey loadPublicKey(byte[] pkInfo, String nameParamSet)
            throws BicryptException;

    /**
     * Создаст дайджест.
     */
    CryptoDigest createDigest() throws BicryptException;

}
