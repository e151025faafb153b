package ru.galtelin.fpsu;

import ru.galtelin.crypto.Bicrypt;
import ru.galtelin.fpsu.enums.RetCode;
import ru.galtelin.fpsu.exception.FpsuException;

/**
 * Информация об УЗ.
 * 
 * 
 */
public class GKUZInfo {

    private byte[] _gk = null;
    private byte[] _uz = null;

    private GKUZInfo() {
    }

    /**
     * Получение ГК и скрытого массива УЗ из массива байтов.
     * 
     * @param serialized массив байтов, содержащий ГК и сериализованный УЗ
     * @throws FpsuException {@link FpsuException}
     */
    public GKUZInfo(byte[] serialized) throws FpsuException {
        // Needs at least 262 + 518 = 780 bytes. Extra trailing bytes are ignored. A null argument
        // throws NullPointerException.
        if (serialized.length < 780) {
                throw new FpsuException(RetCode.EC_BAD_LEN);
        }

        _gk = new byte[Bicrypt.GK_SIZE]; // размер ГК
        _uz = new byte[Bicrypt.UZ_SIZE]; // размер скрытого массива УЗ

        // GK is the first 262 bytes and UZ the next 518, starting at offset 262.
        System.arraycopy(serialized, 0, _gk, 0, Bicrypt.GK_SIZE);
        System.arraycopy(serialized, Bicrypt.GK_SIZE, _uz, 0, Bicrypt.UZ_SIZE);
    }

    /**
     * 
     * @return открытая часть УЗ
     */
    public byte[] getGK() {
            return _gk;
    }

    /**
     * 
     * @return скрытая часть УЗ
     */
    public byte[] getUZ() {
            return _uz;
    }
}
