package ru.galtelin.fpsu;

import java.io.UnsupportedEncodingException;

import ru.galtelin.fpsu.enums.RetCode;
import ru.galtelin.fpsu.exception.FpsuException;

/**
 * Информация о мастер-ключе.
 *
 */
public class MKeyInfo {
    private static final int SERIAL_SIZE = 16;
    private static final int IF10_SIZE = 10;
    private static final int DATE_SIZE = 12;
    /**
     * Layout: flag (1), serial (16), identifier (10), creation date (12), valid date (12), active
     * flag (1) = 52 bytes.
     */
    private static final int BLOB_SIZE = 52;

    private byte _flagGMK = 0;
    private byte[] _serial = new byte[SERIAL_SIZE];
    private byte[] _if10 = new byte[IF10_SIZE];
    private byte[] _creationDate = new byte[DATE_SIZE];
    private byte[] _validDate = new byte[DATE_SIZE];
    private byte _isActive = 0;
    
    /**
     * 
     * @return флаг мастер-ключа
     */
    public byte getFlagGMK() {
            return _flagGMK;
    }

    /**
     * 
     * @return серийный номер мастер-ключа
     */
    public byte[] getSerial() {
            // The getters return internal arrays, not copies.
            return _serial;
    }

    /**
     * 
     * @return идентификационное поле мастер-ключа
     * @throws FpsuException {@link FpsuException}
     */
    public String getIf10() throws FpsuException {

        try {
            int i = 0;

            // The field is zero-terminated, or fills all 10 bytes with no terminator.
            for (i = 0; (i < _if10.length) && (_if10[i] != 0); i++) {
                        ;
            }

            return new String(_if10, 0, i, "Cp866");
        } catch (UnsupportedEncodingException ex) {
            throw new FpsuException(RetCode.EC_BAD_ENCODING, ex);
        }

    }

    /**
     * 
     * @return дату создания ключа
     */
    public byte[] getCreationDate() {
        return _creationDate;
    }

    /**
     * 
     * @return дату окончания срока действия ключа
     */
    public byte[] getValidDate() {
            return _validDate;
    }
    
    /**
     * 
     * @return true - для прошивки текущий ключ является активным
     */
    public boolean isActive() {
            return (_isActive != 0);
    }
    
    private MKeyInfo() {
    }

    /**
     * Формирует объект из массива данных, которые возвращаются на запрос информации о мастер-ключе.
     * 
     * @param serialized массив данных, возвращающихся ПСУ при передаче запроса на получение
     * информации о мастер-ключе по его номеру
     * @throws FpsuException {@link FpsuException}
     */
    public MKeyInfo(byte[] serialized) throws FpsuException {
        // Longer input is accepted and the bytes past 52 are ignored.
        if ((serialized == null) || (serialized.length < BLOB_SIZE)) {
                throw new FpsuException(RetCode.EC_BAD_PARAM_CS);
        }

        this._flagGMK = serialized[0];

        System.arraycopy(serialized, 1, _serial, 0, SERIAL_SIZE);
        System.arraycopy(serialized, 1 + SERIAL_SIZE, _if10, 0, IF10_SIZE);
        System.arraycopy(serialized, 1 + SERIAL_SIZE + IF10_SIZE, _creationDate, 0, DATE_SIZE);
        System.arraycopy(serialized, 1 + SERIAL_SIZE + IF10_SIZE + DATE_SIZE, _validDate, 0, DATE_SIZE);

        // Offset 51 = 1 + 16 + 10 + 12 + 12, the byte right after the valid date.
        this._isActive = serialized[51];
    }

}
