/*
 * Parses the 167-byte masked-key blob for a 64-byte key. Its layout matches the 32-byte form
 * except that the key is 64 bytes and an extra 4-byte block follows the first 4-byte field, moving
 * all later fields 36 bytes further. GHMACKey builds this class from a 167-byte blob, and
 * GHMAC.reMaskGHMACKey builds one from the device reply when the input key was of this class. The
 * whole blob is kept for sending back to the device.
 */
package ru.galtelin.fpsu;

import java.io.UnsupportedEncodingException;

import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.fpsu.enums.RetCode;
import ru.galtelin.fpsu.exception.FpsuException;

/**
 * Представляет замаскированный ключ ГОСТ 28147-89-ИТП с ключом длиной 64 байта.
 *
 */
public class MaskedKey64 extends MaskedKey {

    private static final int VERSION_SIZE = 3;
    private static final int SERIAL_SIZE = 16;
    private static final int IF_SIZE = 10;
    private static final int KEY_SIZE = 64;
    private static final int IMIT_SIZE = 4;
    private static final int IDENT_SIZE = 32;
    private static final int DATE_SIZE = 12;
    /**
     * 3 + 2 + 16 + 10 + 64 + 4 + 4 + 32 + 12 + 12 + 2 + 1 + 1 + 4 = 167, so the trailing 4-byte
     * field ends at the blob end.
     */
    private static final int BLOB_SIZE = 167;
    private byte[] _serializedKey = new byte[BLOB_SIZE];
    private byte[] _version = new byte[VERSION_SIZE]; // версия
    private byte _zero1;
    private byte _zero2;
    private byte[] _serialGMK = new byte[SERIAL_SIZE]; // серийный номер основного мастер-ключа
    private byte[] _if10 = new byte[IF_SIZE]; // идентификационное поле основного мастер-ключа
    private byte[] _key = new byte[KEY_SIZE]; // основной ключ
    private byte[] _imi0 = new byte[IMIT_SIZE];
    private byte[] _imi0_64 = new byte[4];
    private byte[] _ids = new byte[IDENT_SIZE];
    private byte[] _createDate = new byte[DATE_SIZE];
    private byte[] _validDate = new byte[DATE_SIZE];
    private byte[] _v5 = new byte[2];
    private byte _param; // информация о параметрическом наборе
    private byte _zero;
    private byte[] _imit = new byte[IMIT_SIZE]; // имитовставка для замаскированного ключа

    /**
     * Формирует объект замаскированного ключа ГОСТ 28147-89-ИТП из массива данных, возвращаемого
     * прошивкой ПСУ.
     * 
     * @param serialized массив данных, возвращаемых ПСУ
     * @throws FpsuException {@link FpsuException}
     */
    public MaskedKey64(byte[] serialized) throws FpsuException {
        // Null or fewer than 167 bytes raises FpsuException with EC_BAD_PARAM_CS before any copy;
        // bytes beyond 167 are ignored.
        if ((serialized == null) || (serialized.length < BLOB_SIZE)) {
                throw new FpsuException(RetCode.EC_BAD_PARAM_CS,
                        new Exception("Отсутствует криптоконтекст ключа облачной подписи"));
        }

        System.arraycopy(serialized, 0, _serializedKey, 0, _serializedKey.length);

        System.arraycopy(serialized, 0, _version, 0, VERSION_SIZE);
        // Bytes 3 and 4 are skipped by every offset below and not stored; these fields hold 0.
        _zero1 = 0;
        _zero2 = 0;
        System.arraycopy(serialized, VERSION_SIZE + 2, _serialGMK, 0, SERIAL_SIZE);
        System.arraycopy(serialized, VERSION_SIZE + 2 + SERIAL_SIZE, _if10, 0, IF_SIZE);
        System.arraycopy(serialized, VERSION_SIZE + 2 + SERIAL_SIZE + IF_SIZE, _key, 0, KEY_SIZE);
        System.arraycopy(serialized, VERSION_SIZE + 2 + SERIAL_SIZE + IF_SIZE + KEY_SIZE, _imi0, 0, IMIT_SIZE);
        // Offsets 99 to 102, the block the 32-byte form lacks; everything after starts 36 bytes
        // later than there.
        System.arraycopy(serialized, VERSION_SIZE + 2 + SERIAL_SIZE + IF_SIZE + KEY_SIZE + IMIT_SIZE, _imi0_64, 0, 4);
        // The identifier sits at offsets 103 to 134.
        System.arraycopy(serialized, VERSION_SIZE + 2 + SERIAL_SIZE + IF_SIZE + KEY_SIZE + IMIT_SIZE + 4,
                _ids, 0, IDENT_SIZE);
        System.arraycopy(serialized, VERSION_SIZE + 2 + SERIAL_SIZE + IF_SIZE + KEY_SIZE + IMIT_SIZE + 4 + IDENT_SIZE,
                _createDate, 0, DATE_SIZE);
        System.arraycopy(serialized, VERSION_SIZE + 2 + SERIAL_SIZE + IF_SIZE + KEY_SIZE + IMIT_SIZE + 4 + IDENT_SIZE + DATE_SIZE,
                _validDate, 0, DATE_SIZE);
        System.arraycopy(serialized, VERSION_SIZE + 2 + SERIAL_SIZE + IF_SIZE + KEY_SIZE + IMIT_SIZE + 4 + IDENT_SIZE + DATE_SIZE * 2,
                _v5, 0, 2);

        // Offset 161, read by getPublicKeyParamSet; offset 162 goes to _zero.
        this._param = serialized[VERSION_SIZE + 2 + SERIAL_SIZE + IF_SIZE + KEY_SIZE + IMIT_SIZE + 4 + IDENT_SIZE + DATE_SIZE * 2 + 2];
        this._zero = serialized[VERSION_SIZE + 2 + SERIAL_SIZE + IF_SIZE + KEY_SIZE + IMIT_SIZE + 4 + IDENT_SIZE + DATE_SIZE * 2 + 3];
                
        // Offsets 163 to 166, the last four bytes of the blob.
        System.arraycopy(serialized, VERSION_SIZE + 2 + SERIAL_SIZE + IF_SIZE + KEY_SIZE + IMIT_SIZE + 4 + IDENT_SIZE + DATE_SIZE * 2 + 4,
                _imit, 0, IMIT_SIZE);
                
    }

    @Override
    public byte[] getVersion() {
            return _version;
    }

    @Override
    public byte[] getSerial() {
            return _serialGMK; // серийный номер основного мастер-ключа
    }

    @Override
    public String getIf10() throws FpsuException {

            try {
                int i = 0;

                for (i = 0; (i < _if10.length) && (_if10[i] != 0); i++) {
                        ;
                }

                // Length i is the index of the first zero byte, or 10 if there is none, so
                // trailing zero padding is dropped.
                return new String(_if10, 0, i, "Cp866");
            } catch (UnsupportedEncodingException ex) {
                throw new FpsuException(RetCode.EC_BAD_ENCODING, ex);
            }

    }

    @Override
    public byte[] getKey() {
            return _key; // основной ключ
    }

    @Override
    public PublicKeyParamSet getPublicKeyParamSet() {
            // Mapping of the raw byte is left to PublicKeyParamSet.lookup.
            return PublicKeyParamSet.lookup(_param);
    }

    @Override
    public String getKeyIdent() throws FpsuException {

            try {
                int i = 0;

                for (i = 0; (i < _ids.length) && (_ids[i] != 0); i++) {
                        ;
                }

                // Same scan over the 32-byte identifier; a field starting with a zero byte yields
                // an empty string.
                return new String(_ids, 0, i, "Cp866");
            } catch (UnsupportedEncodingException ex) {
                throw new FpsuException(RetCode.EC_BAD_ENCODING, ex);
            }

    }

    @Override
    public byte[] getSerializedKey() {
            // Returns the internal array, not a copy; its length, 167, is what GHMAC writes as the
            // key size byte.
            return _serializedKey;
    }
}
