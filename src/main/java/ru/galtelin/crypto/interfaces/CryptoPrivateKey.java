package ru.galtelin.crypto.interfaces;

import ru.galtelin.crypto.exception.BicryptException;

/**
 * Базовый интерфейс закрытого ключа криптосервиса
 */
public interface CryptoPrivateKey {
    /**
     * Вычисление подписи дайджеста
     * @param digest Дайджест находится в общем случае (не во всех криптопровайдерах) в переворачанном (little-end) виде
     * @return Подпись в открытом виде (не BER-TLV упаковке)
     * @throws BicryptException
     */
    byte[] signDigest(byte[] digest) throws BicryptException;

    /**
     * Вычисление подписи для буфера
     * @param buffer Буфер под подпись
     * @return Подпись в открытом виде (не BER-TLV упаковке)
     * @throws BicryptException
     */
    byte[] signBuffer(byte[] buffer) throws BicryptException;
}
