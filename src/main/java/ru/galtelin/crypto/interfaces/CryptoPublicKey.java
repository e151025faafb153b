package ru.galtelin.crypto.interfaces;

import java.util.Calendar;

import ru.galtelin.crypto.enums.CryptoSoft;
import ru.galtelin.crypto.enums.DigestParamSet;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptException;

/**
 * Базовый интерфейс открытого ключа криптосервиса
 */
public interface CryptoPublicKey extends PublicKey {
    /**
     * Проверка подписи дайджеста
     * @param digest Дайджест находится в общем случае (не во всех криптопровайдерах) в переворачанном (little-end) виде
     * @param signature Подпись в открытом виде (не BER-TLV упаковке)
     * @return true если подпись действительна, false в противном случае
     * @throws BicryptException
     */
    boolean checkDigest(byte[] digest, byte[] signature) throws BicryptException;

    /**
     * Проверка подписи для буфера
     * @param buffer Данные под подпись
     * @param signature Подпись в открытом виде (не BER-TLV упаковке)
     * @return true если подпись действительна, false в противном случае
     * @throws BicryptException
     */
    boolean checkBuffer(byte[] buffer, byte[] signature) throws BicryptException;

    /**
     * Идентификатор ключа проверки подписи
     * @return идентификатор
     */
    @Override
    String getKeyIdentifier();

    /**
     * Значение открытого ключа
     * @return Данные в виде байт
     */
    @Override
    byte[] getKeyValue();

    /**
     * Приватный ключ генерировался с использованием данного набора параметров
     * @return набор параметров открытого ключа
     * @throws BicryptException
     */
    @Override
    PublicKeyParamSet getParamSet() throws BicryptException;

    /**
     * Набор параметров для хэфунуции дайджеста для подписи/проверки
     * @return Набор параметров
     */
    @Override
    DigestParamSet getDigestParamSet();

    /**
     * Криптографический сервис, в котором делался ключ
     * @return Информация о сервисе
     * @throws BicryptException
     */
    @Override
    CryptoSoft getCryptoSoft() throws BicryptException;

    /**
     * Дата завершения действия ключа
     * @return Дата окончания срока действия
     */
    @Override
    Calendar getPrivateKeyExpiredDate();
}
