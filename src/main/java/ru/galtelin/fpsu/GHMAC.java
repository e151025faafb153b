package ru.galtelin.fpsu;

import java.io.UnsupportedEncodingException;

import ru.galtelin.crypto.enums.DigestParamSet;
import ru.galtelin.fpsu.enums.GHMACCommand;
import ru.galtelin.fpsu.enums.RetCode;
import ru.galtelin.fpsu.exception.FpsuException;

/**
 * Предоставление доступа к командам модуля ФПСУ для работы с алгоритмом ГОСТ 28147-89-ИТП.
 *
 */
public class GHMAC {
    /**
     * These bytes are passed to every Connection this class opens.
     */
    private static final byte[] Signature = {0x47, 0x48, 0x4D, 0x41};
    /**
     * Sent with CHECK_VERSION. checkVersion compares the reply against the literal bytes 01 00 00
     * 00, not against this array, so a change here must also be made there.
     */
    private static final byte[] ClientVersion = {0x01, 0x00, 0x00, 0x00};

    private Connection _FConnect;

    private GHMAC() {
    }

    /**
     * Устанавливает связь с модулем ФПСУ.
     * 
     * @param addr полный сетевой адрес сервера в виде строки
     * @param port порт сервера
     * @param timeout пауза ожидания поступления ответа через socket
     * @throws FpsuException см. {@link FpsuException}
     */
    public GHMAC(String addr, int port, int timeout) throws FpsuException {
        // The connection is opened first because the version check runs over it. Any mismatch
        // makes construction fail with EC_BAD_VERSION.
        _FConnect = new Connection(Signature, addr, port, timeout);

        if (!checkVersion(ClientVersion)) {
                throw new FpsuException(RetCode.EC_BAD_VERSION);
        }
    }

    /**
     * Returns false instead of throwing on a non-OK status, so the constructor reports every
     * failed handshake as EC_BAD_VERSION. The reply must be exactly four bytes equal to 01 00 00
     * 00.
     */
    private boolean checkVersion(byte[] clientVersion) throws FpsuException {
        ReceivedData rData = _FConnect.sendReceive(GHMACCommand.CHECK_VERSION, clientVersion, 0);

        if (rData.getStatus() != RetCode.EC_OK.getValue()) {
            return false;
        }

        if (rData.getData().length != 4) {
            return false;
        }

        if (rData.getData()[0] != 0x01) {
            return false;
        }
        if (rData.getData()[1] != 0x00) {
            return false;
        }
        if (rData.getData()[2] != 0x00) {
            return false;
        }
        if (rData.getData()[3] != 0x00) {
            return false;
        }
        return true;
    }
    
    /**
     * Получение информации о мастер-ключе.
     * 
     * @param n номер мастер-ключа, по которому нужно получить информацию
     * @return {@link MKeyInfo}    
     * @throws FpsuException см. {@link FpsuException}
     */
    public MKeyInfo getMkeyInfo(int n) throws FpsuException {
        // The key number is sent as two little-endian bytes padded to four. Bits above 16 are
        // dropped. Example: n = 300 gives {0x2C, 0x01, 0, 0}.
        byte[] inData = {(byte) (n & 0xFF), (byte) (n >> 8), 0, 0};

        ReceivedData rcData = _FConnect.sendReceive(GHMACCommand.GET_ID, inData, inData.length);

        if (rcData.getStatus() != RetCode.EC_OK.getValue()) {
                throw new FpsuException(rcData.getStatus());
        }
        
        return new MKeyInfo(rcData.getData());
    }
    
    /**
     * Создание ключа алгоритма ГОСТ 28147-89-ИТП. Ключ доступен приложению клиента ФПСУ
     * только в замаскированном виде. Ключ рекомендуется хранить и передавать только в виде
     * сериализованной замаскированной формы ключа ГОСТ 28147-89-ИТП: {@link GHMACKey#getSerializedMaskedKey()}.
     *    
     * @param paramSet набор параметров алгоритма и ключа
     * @param keyIdent идентификационное поле ключа
     * @return см. {@link GHMACKey} 
     * @throws FpsuException см. {@link FpsuException}
     */
    public GHMACKey createGHMACKey(DigestParamSet paramSet, String keyIdent) throws FpsuException {

        byte[] bKeyIdent;

        try {
            // Identifiers are sent in Cp866. A null keyIdent throws NullPointerException here.
            bKeyIdent = keyIdent.getBytes("Cp866");
        } catch (UnsupportedEncodingException ex) {
            throw new FpsuException(RetCode.EC_BAD_ENCODING, ex);
        }

        byte[] inData = new byte[bKeyIdent.length + 2];

        inData[0] = paramSet.letter();
        // The identifier's byte length is sent as a single byte, followed by the identifier bytes.
        inData[1] = (byte) bKeyIdent.length;
        System.arraycopy(bKeyIdent, 0, inData, 2, bKeyIdent.length);

        ReceivedData rcData = _FConnect.sendReceive(GHMACCommand.GEN_GHMAC_KEY, inData, inData.length);

        if (rcData.getStatus() != RetCode.EC_OK.getValue()) {
            throw new FpsuException(rcData.getStatus());
        }

        return new GHMACKey(rcData.getData());
    }
    
    /**
     * Вычисление имитовставки ГОСТ 28147-89-ИТП указанного массива данных для заданного
     * ключа ГОСТ 28147-89-ИТП.
     * 
     * @param maskedKey замаскированная форма ключа ГОСТ 28147-89-ИТП
     * @param data массив данных для вычисления имитовставки ГОСТ 28147-89-ИТП
     * @return имитовставка ГОСТ 28147-89-ИТП вида byte[]
     * @throws FpsuException см. {@link FpsuException}
     */
    public byte[] calcGHMAC(MaskedKey maskedKey, byte[] data) throws FpsuException {
        // Only data is checked for null here; maskedKey is used as given.
        if (data == null) {
                throw new FpsuException(RetCode.EC_BAD_PARAM);
        }

        // Request layout: 2-byte key length, serialized key, 2-byte little-endian data length,
        // data. Example: a 131-byte key and 10 bytes of data give 2+131+2+10 = 145 bytes, with the
        // data length {0x0A, 0x00} at offsets 133 and 134 and the data from offset 135.
        byte[] inData = new byte[2 // размер маскированного ключа
                                               + maskedKey.getSerializedKey().length // замаскированный ключ
                                               + 2 // размер данных
                                               + data.length]; // данные

        inData[0] = (byte) maskedKey.getSerializedKey().length;
        // The high byte is always 0. This is enough for 131- and 167-byte keys, but only the low 8
        // bits of the key length are sent.
        inData[1] = 0;

        System.arraycopy(maskedKey.getSerializedKey(), 0, inData, 2, maskedKey.getSerializedKey().length);

        // Only the low 16 bits of data.length are sent, low byte first.
        inData[maskedKey.getSerializedKey().length + 2] = (byte) (data.length & 0xFF);
        inData[maskedKey.getSerializedKey().length + 3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, inData, maskedKey.getSerializedKey().length + 4, data.length);

        ReceivedData rcData = _FConnect.sendReceive(GHMACCommand.CALC_GHMAC, inData, inData.length);

        if (rcData.getStatus() != RetCode.EC_OK.getValue()) {
                throw new FpsuException(rcData.getStatus());
        }

        // Any reply other than 32 or 64 bytes is rejected with EC_BAD_LEN, even when the status is
        // OK.
        if ((rcData.getData().length != 32) && (rcData.getData().length != 64)) {
                throw new FpsuException(RetCode.EC_BAD_LEN);
        }

        return rcData.getData();
    }
    
    /**
     * Перемаскирование ключа ГОСТ 28147-89-ИТП с заменой идентификатора ключа, видимого в
     * незамаскированном виде. Возврат вновь сформированной замаскированной формы ключа.
     * 
     * @param newId новый идентификатор ключа ГОСТ 28147-89-ИТП
     * @param maskedKey замаскированный ключ ГОСТ 28147-89-ИТП
     * @return перемаскированный ключ ГОСТ 28147-89-ИТП {@link MaskedKey32} или {@link MaskedKey64}
     * @throws FpsuException см. {@link FpsuException}
     */
    public MaskedKey reMaskGHMACKey(String newId, MaskedKey maskedKey) throws FpsuException {
        byte[] bId;

        try {
            bId = newId.getBytes("Cp866");
        } catch (UnsupportedEncodingException ex) {
            throw new FpsuException(RetCode.EC_BAD_ENCODING, ex);
        }

        // Request layout: 1-byte identifier length, identifier, then the serialized key with no
        // length prefix.
        byte[] inData = new byte[1 // размер идентификатора нового ключа
                                               + bId.length // новый идентификатор ключа
                                               + maskedKey.getSerializedKey().length]; // замаскированный ключ

        inData[0] = (byte) bId.length;

        System.arraycopy(bId, 0, inData, 1, bId.length);
        System.arraycopy(maskedKey.getSerializedKey(), 0, inData, 1 + bId.length, 
                maskedKey.getSerializedKey().length);

        ReceivedData rcData = _FConnect.sendReceive(GHMACCommand.DERIVE_KEY, inData, inData.length);

        if (rcData.getStatus() != RetCode.EC_OK.getValue()) {
                throw new FpsuException(rcData.getStatus());
        }

        // The result type follows the exact class of the input. Any class other than MaskedKey32,
        // including its subclasses, gets MaskedKey64. The constructor throws if the reply is
        // shorter than its blob size.
        if (maskedKey.getClass() == MaskedKey32.class) {
                return new MaskedKey32(rcData.getData());
        } else {
                return new MaskedKey64(rcData.getData());
        }
    }
    
    /**
     * Проверка имитовставки ГОСТ 28147-89-ИТП указанного массива данных для заданного
     * ключа ГОСТ 28147-89-ИТП.
     * 
     * @param maskedKey замаскированный ключ ГОСТ 28147-89-ИТП
     * @param data массив данных для проверки имитовставки ГОСТ 28147-89-ИТП
     * @param ghmac проверяемая имитовставка в виде массива byte[]
     * @return true - проверка имитовставки удачная, иначе - false
     * @throws FpsuException см. {@link FpsuException}
     */
    public boolean checkGHMAC(MaskedKey maskedKey, byte[] data, byte[] ghmac) throws FpsuException {
        ReceivedData rcData;

        if ((data == null) || (ghmac == null)) {
                throw new FpsuException(RetCode.EC_BAD_PARAM);
        }

        // The MAC length is checked locally before anything is sent.
        if ((ghmac.length != 32) && (ghmac.length != 64)) {
                throw new FpsuException(RetCode.EC_BAD_LEN);
        }

        // Same layout as calcGHMAC, followed by a 2-byte little-endian MAC length and the MAC.
        // Example: a 131-byte key, 10 bytes of data and a 32-byte MAC give 179 bytes, with {0x20,
        // 0x00} at offsets 145 and 146 and the MAC from offset 147.
        byte[] inData = new byte[2 // размер маскированного ключа
                                               + maskedKey.getSerializedKey().length // замаскированный ключ
                                               + 2 // размер данных
                                               + data.length // данные
                                               + 2 // размер имитовставки
                                               + ghmac.length]; // имитовставка

        inData[0] = (byte) maskedKey.getSerializedKey().length;
        inData[1] = 0;

        System.arraycopy(maskedKey.getSerializedKey(), 0, inData, 2, maskedKey.getSerializedKey().length);

        inData[maskedKey.getSerializedKey().length + 2] = (byte) (data.length & 0xFF);
        inData[maskedKey.getSerializedKey().length + 3] = (byte) (data.length >> 8);

        System.arraycopy(data, 0, inData, maskedKey.getSerializedKey().length + 4, data.length);

        inData[maskedKey.getSerializedKey().length + 4 + data.length] = (byte) (ghmac.length & 0xFF);
        inData[maskedKey.getSerializedKey().length + 5 + data.length] = (byte) (ghmac.length >> 8);

        System.arraycopy(ghmac, 0, inData, maskedKey.getSerializedKey().length + 6 + data.length, ghmac.length);

        rcData = _FConnect.sendReceive(GHMACCommand.CHECK_GHMAC, inData, inData.length);

        // OK gives true and EC_ERR_GHMAC_CHECK gives false. Every other status throws, so false
        // only ever means a MAC mismatch reported by the device.
        if (rcData.getStatus() == RetCode.EC_OK.getValue()) {
                return true;
        }

        if (rcData.getStatus() == RetCode.EC_ERR_GHMAC_CHECK.getValue()) {
                return false;
        }

        throw new FpsuException(rcData.getStatus());
    }
}
