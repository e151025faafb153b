package ru.galtelin.crypto;

import ru.galtelin.crypto.enums.DigestParamSet;
import ru.galtelin.crypto.exception.BicryptException;

/**
 * Вычисление геш-значений по ГОСТ Р 34.11 средствами Бикрипта
 */
public class BicryptDigest {
    private Bicrypt BicryptApi = new Bicrypt();
    private long _digestHandle = 0;
    /**
     * Used when no parameter set is given.
     */
    private DigestParamSet _paramSet = DigestParamSet.HASH_GOST3411_1994_256;

    /**
     * Конструктор
     * @param paramSet - параметры геширования (см. DigestParamSet)
     */
    public BicryptDigest(DigestParamSet paramSet) {
        _paramSet = paramSet;
    }

    /**
     * Конструктор
     */
    public BicryptDigest() {
        this(DigestParamSet.HASH_GOST3411_1994_256);
    }

    /**
     * Получить длину геш-значения в зависимости от параметров
     * @return длина геш-значения
     */
    public int length() {
        // 256-bit hashes give 32 bytes and 512-bit hashes give 64. Any other set throws
        // IllegalArgumentException.
        switch (_paramSet) {
            case HASH_GOST3411_1994_256: // fall-thru
            case HASH_GOST3411_2012_256:
                return  Bicrypt.SHORT_HASH_LENGTH;
            case HASH_GOST3411_2012_512:
                return 64;
            default:
                throw new IllegalArgumentException("Unknown digest paramset: " + _paramSet);
        }
    }

    /**
     * Открыть устройство нужных параметров для вычисления геш-значения
     * @throws BicryptException
     */
    public void open() throws BicryptException {
        // The handle is created first and then configured with the stored set.
        _digestHandle = BicryptApi.openHash();
        BicryptApi.setDigestParamSet(_digestHandle, _paramSet);
    }

    /**
     * Задать параметры вычисления геша
     * @param paramSet - параметры (см. DigestParamSet)
     * @throws BicryptException
     */
    public void setParamSet(DigestParamSet paramSet) throws BicryptException {
        // The stored set changes only after the native call succeeds. Before open, this passes
        // handle 0.
        BicryptApi.setDigestParamSet(_digestHandle, paramSet);
        _paramSet = paramSet;
    }

    /**
     * Получить текущие параметры геширования
     * @return - параметры (см. DigestParamSet)
     */
    public DigestParamSet getParamSet() {
        return _paramSet;
    }

    /**
     * Обновить вычисление геша следующей частью данных (общая длина берется из длины массива байтов)
     * @param dataPart - массив байт для геширования
     * @throws BicryptException
     */
    public void updateDigest(byte[] dataPart) throws BicryptException {
        if (_digestHandle == 0) {
            // Opens lazily on the first update, so an explicit open is optional.
            open();
        }
        BicryptApi.calcHash(_digestHandle, dataPart, dataPart.length);
    }

    /**
     * Обновить вычисление геша следующей частью данных
     * @param dataPart - массив байт для геширования
     * @param length - количество байт для геширования
     * @throws BicryptException
     */
    public void updateDigest(byte[] dataPart, int length) throws BicryptException {
        if (_digestHandle == 0) {
            open();
        }
        // length is passed on unchecked.
        BicryptApi.calcHash(_digestHandle, dataPart, length);
    }

    /**
     * Возврат геш-значения общей длины с использованием заданных параметров
     * @return массив байт - геш-значение
     * @throws BicryptException
     */
    public byte[] getDigest() throws BicryptException {
        // This is not opened lazily. Called before any open or update, or after close, it passes
        // handle 0.
        return BicryptApi.returnHash(_digestHandle);
    }

    /**
     * Вычисление геша
     * @param dataBuffer - буфер с данными
     * @return - массив байт - геш-значение
     * @throws BicryptException
     */
    public byte[] getDigest(byte[] dataBuffer) throws BicryptException {
        // One-shot hash with the stored set, independent of the streaming handle.
        return BicryptApi.getHash(dataBuffer, _paramSet);
    }

    /**
     * Закрыть параметры вычисления геш-устройства
     * @throws BicryptException
     */
    public void close() throws BicryptException {
        // A later update reopens a fresh handle.
        if (_digestHandle != 0) {
            BicryptApi.closeHash(_digestHandle);
            _digestHandle = 0;
        }
    }
}
