package ru.galtelin.crypto.interfaces;

import java.util.Calendar;

import ru.galtelin.crypto.enums.CryptoSoft;
import ru.galtelin.crypto.enums.DigestParamSet;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptException;

/**
 * Базовый интерфейс открытого ключа криптосервиса
 */
public interface PublicKey {
    /**
     * Идентификатор ключа проверки подписи
     * @return идентификатор
     */
    String getKeyIdentifier();

    /**
     * Значение открытого ключа
     * @return Данные в виде байт
     */
    byte[] getKeyValue();

    /**
     * Приватный ключ генерировался с использованием данного набора параметров
     * @return набор параметров открытого ключа
     * @throws BicryptException
     */
    PublicKeyParamSet getParamSet() throws BicryptException;

    /**
     * Набор параметров для хэширования дайджеста для подписи/проверки
     * @return Набор параметров
     */
    DigestParamSet getDigestParamSet();

    /**
     * Криптографический сервис, в котором делался ключ
     * @return Информация о сервисе
     * @throws BicryptException
     */
    CryptoSoft getCryptoSoft() throws BicryptException;

    /**
     * Дата завершения действия ключа
     * @return Дата окончания срока действия
     */
    Calendar getPrivateKeyExpiredDate();
}
