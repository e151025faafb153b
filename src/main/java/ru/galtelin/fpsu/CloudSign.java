package ru.galtelin.fpsu;

import java.io.UnsupportedEncodingException;

import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.fpsu.enums.CSCommand;
import ru.galtelin.fpsu.enums.RetCode;
import ru.galtelin.fpsu.exception.FpsuException;

/**
 * Класс для работы с ключами защищенными на облаке
 */
public class CloudSign {

    // Сигнатура для соединения с сервером облачной ЭП
    private final static byte[] Signature = {'C', 'S', 'G', 'N'};
    // Версия клиента
    private final static byte[] ClientVersion = {1, 0, 0, 0};

    // Соединение
    private Connection _FConnect;

    /**
     * Конструктор по умочанию
     *
     */
    private CloudSign() {
        ;
    }

    /**
     * Конструктор с соединением к серверу облачной ЭП и проверкой версии
     *
     * @param addr Адрес сервера
     * @param port Порт сервера
     * @param timeout Таймаут
     */
    public CloudSign(String addr, int port, int timeout) throws FpsuException {
        // The constructor fails unless the server answers the version request with exactly the
        // expected version.
        _FConnect = new Connection(Signature, addr, port, timeout);

        // Проверим версию
        if (!checkVersion(ClientVersion)) {
            throw new FpsuException(RetCode.EC_BAD_VERSION);
        }
    }

    /**
     * Проверить версию FPSU
     *
     * @param clientVersion Массив байт, содержащий версию клиента
     */
    private boolean checkVersion(byte[] clientVersion) throws FpsuException {

        // ВОзвращаемое значение функции
        boolean retValue = false;

        // The length argument is 0, so the request goes out with an empty data field.
        ReceivedData rData = _FConnect.sendReceive(CSCommand.CHECK_VERSION, clientVersion, 0);
        // Single-pass block. Any break leaves retValue false; only a successful reply that is
        // exactly 01 00 00 00 reaches the assignment.
        do {
            if (rData.getStatus() != RetCode.EC_OK.getValue()) {
                break;
            }
            if (rData.getData().length != 4) {
                break;
            }
            if (rData.getData()[0] != 0x01) {
                break;
            }
            if (rData.getData()[1] != 0x00) {
                break;
            }
            if (rData.getData()[2] != 0x00) {
                break;
            }
            if (rData.getData()[3] != 0x00) {
                break;
            }
            retValue = true;
        } while (false);

        return retValue;
    }

    /**
     * Получить информацию о мастер-ключе по его номеру
     *
     * @param // номер мастер-ключа на сервере
     *
     * @return // информация о мастер-ключе
     */
    public MKeyInfo getMkeyInfo(int n) throws FpsuException {

        byte[] inData = new byte[4];

        // Закинем в массив номер mk
        inData[0] = (byte) (n & 0xff);
        // The number is packed as 4 little-endian bytes. Only the low 16 bits of n are sent and
        // the upper two bytes are always zero, so n = 300 gives 2C 01 00 00.
        inData[1] = (byte) ((n >> 8) & 0xff);
        inData[2] = 0;
        inData[3] = 0;

        ReceivedData rcData = _FConnect.sendReceive(CSCommand.GET_ID, inData, inData.length);
        // A non-OK status becomes an exception that carries the server's own code.
        if (rcData.getStatus() != RetCode.EC_OK.getValue()) {
            throw new FpsuException(rcData.getStatus());
        }

        return (new MKeyInfo(rcData.getData()));
    }

    /**
     * Создает новую запись с парой ключей
     *
     * @param // набор параметров
     * @param // идентификатор ключа проверки подписи
     *
     * @return // пара ключей: pk и mk
     */
    public CSKeyPair createKeyPair(PublicKeyParamSet paramSet, String keyIdent) throws FpsuException {

        byte[] bKeyIdent;

        // Перекодируем в Cp866
        try {
            // A null identifier throws NullPointerException here, before anything is sent.
            bKeyIdent = keyIdent.getBytes(Constants.CP866);
        } catch (UnsupportedEncodingException ex) {
            throw new FpsuException(RetCode.EC_BAD_ENCODING, ex);
        }

        // Сформируем параметр
        byte[] inData = new byte[bKeyIdent.length + 2];
        // Request layout: [param set letter][identifier length][identifier bytes in Cp866].
        inData[0] = paramSet.letter();
        // The length takes a single byte. An identifier longer than 255 bytes stores a wrapped
        // value, for example 300 becomes 44.
        inData[1] = (byte) bKeyIdent.length;
        System.arraycopy(bKeyIdent, 0, inData, 2, bKeyIdent.length);

        ReceivedData rcData = _FConnect.sendReceive(CSCommand.GEN_KEYPAIR, inData, inData.length);
        if (rcData.getStatus() != RetCode.EC_OK.getValue()) {
            throw new FpsuException(rcData.getStatus());
        }

        return (new CSKeyPair(rcData.getData()));
    }

    /**
     * Подписать дайджест MKей
     *
     * @param // mk замаскированный ключ
     * @param // digest
     * @return // Подпись в формате FPS
     */
    public byte[] signDigest(MaskedKey maskedKey, byte[] digest) throws FpsuException {

        // Only the digest is checked. A null maskedKey throws NullPointerException on the next
        // line.
        if (digest == null) {
            throw new FpsuException(RetCode.EC_BAD_PARAM);
        }
        
        // The digest is followed directly by the serialized key, with no length field between
        // them.
        byte[] inData = new byte[digest.length + maskedKey.getSerializedKey().length];

        System.arraycopy(digest, 0, inData, 0, digest.length);
        System.arraycopy(maskedKey.getSerializedKey(), 0, inData, digest.length, maskedKey.getSerializedKey().length);

        ReceivedData rcData = _FConnect.sendReceive(CSCommand.SIGN_DIGEST, inData, inData.length);
        if (rcData.getStatus() != RetCode.EC_OK.getValue()) {
            throw new FpsuException(rcData.getStatus());
        }

        return rcData.getData();
    }

    /**
     * Переложить ключ подписи
     *
     * @param // newId идентификатор нового ключа
     * @param // mk замаскированный ключ
     * @return // замаскированный ключ новой строкой
     */
    public MaskedKey reMaskSignKey(String newId, MaskedKey maskedKey) throws FpsuException {
        byte[] bId;

        // Перекодируем в Cp866
        try {
            bId = newId.getBytes(Constants.CP866);
        } catch (UnsupportedEncodingException ex) {
            throw new FpsuException(RetCode.EC_BAD_ENCODING, ex);
        }

        byte[] inData = new byte[1 + bId.length + maskedKey.getSerializedKey().length];
        // Request layout: [id length byte][id bytes in Cp866][serialized masked key]. The one-byte
        // length wraps above 255.
        inData[0] = (byte) bId.length;
        System.arraycopy(bId, 0, inData, 1, bId.length);
        System.arraycopy(maskedKey.getSerializedKey(), 0, inData, 1 + bId.length, maskedKey.getSerializedKey().length);

        ReceivedData rcData = _FConnect.sendReceive(CSCommand.DERIVE_KEY, inData, inData.length);
        if (rcData.getStatus() != RetCode.EC_OK.getValue()) {
            throw new FpsuException(rcData.getStatus());
        }

        // The result keeps the type of the input. This is an exact class comparison, so any class
        // other than MaskedKey32 produces a MaskedKey64.
        if (maskedKey.getClass() == MaskedKey32.class) {
            return (new MaskedKey32(rcData.getData()));
        }

        return (new MaskedKey64(rcData.getData()));
    }

    /**
     * Создание сессионного ключа на основе Cloud ключа
     *
     * @param paramSet
     * @param mac
     * @param encryptedKey
     * @param ephemeralPublicKey
     * @param ukm
     * @param maskedKey
     * @return Данные, полученные от сервера
     * @throws FpsuException
     */
    public byte[] createSesKey(char paramSet, byte[] mac, byte[] encryptedKey, byte[] ephemeralPublicKey, byte[] ukm, byte[] maskedKey) throws FpsuException {

        // The parts are concatenated in a fixed order with no length fields. Any null array throws
        // NullPointerException.
        byte[] inData = new byte[1 + mac.length + encryptedKey.length + ephemeralPublicKey.length + ukm.length + maskedKey.length];
        // The char is narrowed to its low 8 bits.
        inData[0] = (byte) paramSet;

        System.arraycopy(mac, 0, inData, 1, mac.length);
        System.arraycopy(encryptedKey, 0, inData, 1 + mac.length, encryptedKey.length);
        System.arraycopy(ephemeralPublicKey, 0, inData, 1 + mac.length + encryptedKey.length, ephemeralPublicKey.length);
        System.arraycopy(ukm, 0, inData, 1 + mac.length + encryptedKey.length + ephemeralPublicKey.length, ukm.length);
        System.arraycopy(maskedKey, 0, inData, 1 + mac.length + encryptedKey.length + ephemeralPublicKey.length + ukm.length, maskedKey.length);

        ReceivedData rcData = _FConnect.sendReceive(CSCommand.CLOUD_KEY, inData, inData.length);
        if (rcData.getStatus() != RetCode.EC_OK.getValue()) {
            throw new FpsuException(rcData.getStatus());
        }

        return rcData.getData();
    }
}
