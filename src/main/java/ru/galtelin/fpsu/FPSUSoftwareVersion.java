package ru.galtelin.fpsu;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.galtelin.fpsu.enums.RetCode;
import ru.galtelin.fpsu.exception.FpsuException;

/**
 * Класс для обработки ответа при запросе версии сервера
 */
public class FPSUSoftwareVersion {

    // Мажорный номер
    private short _Major;
    // Минорный номер
    private short _Minor;
    // Номер сборки
    private String _Build;
    // Дата сборки
    private String _Date;
    // Количество корректно обработанных пакетов
    private long _OkPackets;
    // Количество плохих пакетов
    private long _BadPackets;

    /**
     * Конструктор по умочанию
     *
     */
    private FPSUSoftwareVersion() {
        // Kept private so an instance only comes from a server reply.
        ;
    }

    /**
     * Конструктор из сериализованного массива байт
     *
     * @param arr Сериализованный массив байт
     */
    public FPSUSoftwareVersion(byte[] arr) throws FpsuException {
        // At least 28 bytes are needed to cover every fixed field read below; extra bytes are
        // ignored.
        if ((arr == null) || (arr.length < Constants.VERSION_SIZE)) {
            throw new FpsuException(RetCode.ERR_BAD_VERSION);
        }

        try {
            ByteBuffer bbVersion = ByteBuffer.wrap(arr);
            bbVersion.order(ByteOrder.LITTLE_ENDIAN);

            // Layout: major 0-1, minor 2-3, build 4-8, date 9-19, OK packets 20-23, bad packets
            // 24-27, with little-endian numbers.
            _Major = bbVersion.getShort(0);
            _Minor = bbVersion.getShort(2);
            // Fixed-width text. Any padding bytes stay in the string, because nothing is trimmed.
            _Build = new String(arr, 4, 5, "CP866");
            _Date = new String(arr, 9, 11, "CP866");
            // getInt is signed and is widened without masking, so a counter of 0x80000000 or more
            // reads as negative.
            _OkPackets = bbVersion.getInt(20);
            _BadPackets = bbVersion.getInt(24);
        } catch (UnsupportedEncodingException unsEx) {
            throw new FpsuException(RetCode.EC_BAD_PARAM, unsEx);
        }
    }

    /**
     * Получить мажорный номер
     * @return 
     */
    public short getMajor() {
        return _Major;
    }

    /**
     * Получить минорный номер
     * @return 
     */
    public short getMinor() {
        return _Minor;
    }

    /**
     * Получить номер сборки
     * @return 
     */
    public String getBuild() {
        return _Build;
    }

    /**
     * Получить дату сборки
     * @return 
     */
    public String getDate() {
        return _Date;
    }

    /**
     * Получить количество корректно обработанных запросов
     * @return 
     */
    public long getOkPackets() {
        return _OkPackets;
    }

    /**
     * Получить количество плохих запросов
     * @return 
     */
    public long getBadPackets() {
        return _BadPackets;
    }

    /**
     * Формат версии в удобочитаемом виде
     * @return 
     */
    @Override
    public String toString() {
        StringBuilder versionStr = new StringBuilder();

        versionStr.append("Version: ");
        versionStr.append(_Major);
        versionStr.append(".");
        versionStr.append(_Minor);
        versionStr.append("\nbuild: ");
        versionStr.append(_Build);
        versionStr.append("\ndate: ");
        versionStr.append(_Date);
        versionStr.append("\nOkPackets: ");
        versionStr.append(_OkPackets);
        versionStr.append("\nBadPackets: ");
        versionStr.append(_BadPackets);

        return (versionStr.toString());
    }
}
