package ru.galtelin.fpsu;

import java.io.UnsupportedEncodingException;

import ru.galtelin.crypto.BicryptDigest;
import ru.galtelin.crypto.EncryptionKey;
import ru.galtelin.crypto.enums.DigestParamSet;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.fpsu.enums.DSCommand;
import ru.galtelin.fpsu.enums.RetCode;
import ru.galtelin.fpsu.exception.FpsuException;

/**
 * Класс, обеспечивающий работу с сервером электронной подписи через протокол FPSU.
 */
public class ServerDS {

    /**
     * These signature bytes are handed to every Connection this class opens.
     */
    private static final byte[] Signature = new byte[]{'B', 'I', 'C', 'S'};

    private static final int ENCRYPTION_KEY_LENGTH = 32;
    /**
     * This is the lowest server build that gets the LOAD_KEY2 and SIGN_DIGEST2 commands.
     */
    private static final int SOFTWARE_VERSION = 103;

    private Connection _FConnect = null; // Низкоуровневое соединение с сервером
    private boolean TEST_MODE = false;

    /*ТЕСТОВЫЙ РЕЖИМ ...*/
    private TestMode _TestMode = null;
    /*.. ТЕСТОВЫЙ РЕЖИМ*/

    private int _Version = 0; // версия сервера

    private ServerDS() {}

    /**
     * Инициализация соединения с сервером.
     *
     * @param addr    Адрес сервера.
     * @param port    Порт сервера.
     * @param timeout Время ожидания ответа от сервера.
     * @throws FpsuException В случае проблем соединения.
     */
    public ServerDS(String addr, int port, int timeout) throws FpsuException {

        /*ТЕСТОВЫЙ РЕЖИМ ...*/
        if ((port == -1) && (timeout == -1)) {
            // A port and timeout of -1 together select test mode. No connection is opened and
            // checkVersion is skipped, so _Version stays 0.
            TEST_MODE = true;
            _TestMode = new TestMode();
        } else {
            /*.. ТЕСТОВЫЙ РЕЖИМ*/
            _FConnect = new Connection(Signature, addr, port, timeout);
            // The version is read once here. If the build string is not a decimal integer, the
            // NumberFormatException from parseInt leaves the constructor.
            checkVersion();
            /*ТЕСТОВЫЙ РЕЖИМ ...*/
        }
        /*.. ТЕСТОВЫЙ РЕЖИМ*/
    }

    /**
     * Возвращает версию ПО на сервере подписи.
     *
     * @return Версия ПО.
     */
    public int getVersion() {
        return _Version;
    }

    /**
     * Запрос версии сервера у сервера.
     *
     * @throws FpsuException В случае ошибок сервера или ошибок связи.
     */
    private void checkVersion() throws FpsuException {

        // версия ПО в строке
        byte[] sPacket = new byte[Constants.VERSION_SIZE];
        String strVersion; // строка с информацией о версии

        // отправка запроса сервера и получение ответа
        ReceivedData rData = _FConnect.sendReceive(
                DSCommand.CHECK_VERSION,
                sPacket, sPacket.length);

        // The build field is trimmed before parsing, so padding around the number is allowed.
        FPSUSoftwareVersion fpsuVersion = new FPSUSoftwareVersion(rData.getData());

        strVersion = fpsuVersion.getBuild().trim();
        _Version = Integer.parseInt(strVersion);
    }

    /**
     * Запрос у сервера ключа подписи с указанным номером.
     *
     * @param key_no Номер ключа.
     * @return Информация о ключе, полученная с сервера.
     * @throws FpsuException В случае ошибки сервера или ошибки связи.
     */
    private FpsuKey loadKey(short key_no) throws FpsuException {

        /*ТЕСТОВЫЙ РЕЖИМ ...*/
        if (TEST_MODE) {

            // Test mode knows only keys 1, 2 and 3, all with parameter set B.
            switch (key_no) {
                case 1: {
                    return new FpsuKey(key_no, TestMode.KeyIdent1, PublicKeyParamSet.B);
                }
                case 2: {
                    return new FpsuKey(key_no, TestMode.KeyIdent2, PublicKeyParamSet.B);
                }
                case 3: {
                    return new FpsuKey(key_no, TestMode.KeyIdent3, PublicKeyParamSet.B);
                }
                default: {
                    throw new FpsuException(RetCode.EC_BAD_PARAM);
                }
            }
        }
        /*.. ТЕСТОВЫЙ РЕЖИМ*/

        // Формирование отправляемого пакета данных
        byte[] sPacket = new byte[Connection.FPSU_PACKET_MAX_LENGTH];

        // 1) Преобразование номера ключа в массив байт
        _FConnect.shortToBytes(key_no, sPacket, 0);

        ReceivedData answer;

        // 2) Отправка/прием данных
        answer = _FConnect.sendReceive(DSCommand.LOAD_KEY, sPacket, 2);

        // 3) обработка кода возврата
        if (answer.getStatus() != RetCode.EC_OK.getValue()) {
            throw new FpsuException(answer.getStatus());
        }

        // 4) проверка длины принятого пакета данных
        if (answer.getData().length != Constants.USER_ID_LENGTH) {
            throw new FpsuException(RetCode.FPSU_EC_DRIVER_INTERNAL);
        }

        // 5) Выделение информации об ключе из общего ответа
        try {
            int i = 0;
            int length = 0;

            int len = answer.getData().length;

            // The identifier runs up to the first zero byte. If the 33-byte reply has no zero, all
            // 33 bytes are decoded as Cp866.
            for (i = 0; i < len; i++) {
                if (answer.getData()[i] == 0) {
                    break;
                }
                length++;
            }

            // The older LOAD_KEY reply carries no parameter set, so such keys are always given set
            // B.
            return new FpsuKey(key_no, new String(answer.getData(), 0, length, "Cp866"), PublicKeyParamSet.B);
        } catch (UnsupportedEncodingException ex) {

            throw new FpsuException(RetCode.EC_BAD_ENCODING, ex);
        }
    }

    private FpsuKey loadKeyEx(short key_no) throws FpsuException {
        /*ТЕСТОВЫЙ РЕЖИМ ...*/
        if (TEST_MODE) {

            switch (key_no) {
                case 1: {
                    return new FpsuKey(key_no, TestMode.KeyIdent1, PublicKeyParamSet.B);
                }
                case 2: {
                    return new FpsuKey(key_no, TestMode.KeyIdent2, PublicKeyParamSet.B);
                }
                case 3: {
                    return new FpsuKey(key_no, TestMode.KeyIdent3, PublicKeyParamSet.B);
                }
                default: {
                    throw new FpsuException(RetCode.EC_BAD_PARAM);
                }
            }
        }
        /*.. ТЕСТОВЫЙ РЕЖИМ*/

        // Формирование отправляемого пакета данных
        byte[] sPacket = new byte[Connection.FPSU_PACKET_MAX_LENGTH];

        // 1) Преобразование номера ключа в массив байт
        _FConnect.shortToBytes(key_no, sPacket, 0);

        ReceivedData answer;
        answer = _FConnect.sendReceive(DSCommand.LOAD_KEY2, sPacket, 2);

        // 3) обработка кода возврата
        if (answer.getStatus() != RetCode.EC_OK.getValue()) {
            throw new FpsuException(answer.getStatus());
        }

        // Идентификатор ключа (33 байта) и буква набора параметров
        if (answer.getData().length != 34) {
            throw new FpsuException(RetCode.FPSU_EC_DRIVER_INTERNAL);
        }

        try {
            int i;
            // The identifier is the text before the first zero within bytes 0..32. If there is no
            // zero, i ends at 33 and all 33 bytes are decoded. Byte 33 is never part of it.
            for (i = 0; i < Constants.USER_ID_LENGTH; i++) {
                if (answer.getData()[i] == 0) {
                    break;
                }
            }

            // The last byte of the 34-byte reply is the parameter-set letter, so LOAD_KEY2 keys
            // can carry a set other than B.
            return new FpsuKey(key_no, new String(answer.getData(), 0, i, "Cp866"),
                    PublicKeyParamSet.lookup(answer.getData()[answer.getData().length - 1]));
        } catch (UnsupportedEncodingException ex) {
            throw new FpsuException(RetCode.EC_BAD_ENCODING, ex);
        }
    }


    public FpsuKey getFpsuKey(short key_no) throws FpsuException {
        // Servers with a build below SOFTWARE_VERSION get the older LOAD_KEY command, and newer
        // ones get LOAD_KEY2. In test mode _Version stays 0, so the older branch is always taken.
        if (_Version < SOFTWARE_VERSION) {
            return loadKey(key_no);
        }

        return loadKeyEx(key_no);
    }

    /**
     * Запрос у сервера идентификатора ключа с указанным номером.
     *
     * @param key_no Номер ключа.
     * @return Идентификатор ключа.
     * @throws FpsuException В случае ошибки сервера или ошибки связи.
     */
    public String getKeyIdentifier(short key_no) throws FpsuException {

        if (_Version < SOFTWARE_VERSION) {
            return (loadKey(key_no)).getKeyIdent();
        } else {
            return (loadKeyEx(key_no)).getKeyIdent();
        }
    }

    /**
     * Вычисление ЭП на сервере (Старый формат)
     *
     * @param key    Информация о ключе.
     * @param digest Вычисленное значения ГОСТ 3411.
     * @return Информация об ЭП.
     * @throws FpsuException В случае ошибки сервера или ошибки связи.
     */
    private DSInfo signDigest(FpsuKey key, byte[] digest) throws FpsuException {

        /*ТЕСТОВЫЙ РЕЖИМ ...*/
        if (TEST_MODE) {
            return new DSInfo(_TestMode.sign(digest, key.getKeyNumber()),
                    key.getKeyIdent(),
                    key.getParamSet());
        }

        // Формирование отправляемого пакета данных
        byte[] sPacket = new byte[Connection.FPSU_PACKET_MAX_LENGTH];

        // 1) Преобразование номера ключа в массив байт
        _FConnect.shortToBytes(key.getKeyNumber(), sPacket, 0);

        // 2) Приписывание к пакету значения захэшированных данных
        _FConnect.bytesToBytes(digest, 0, sPacket, 2, digest.length);

        // 3) Отправка/прием данных
        ReceivedData answer = _FConnect.sendReceive(
                DSCommand.SIGN_DIGEST,
                sPacket, 34);

        // 4) Обработка кода возврата
        if (answer.getStatus() != (RetCode.EC_OK.getValue())) {
            throw new FpsuException(answer.getStatus());
        }

        // In the older format the reply holds only the signature, so the identifier and parameter
        // set come from the caller's key.
        return new DSInfo(answer.getData(), key.getKeyIdent(), key.getParamSet());
    }

    private DSInfo signDigestEx(FpsuKey key, byte[] digest) throws FpsuException {
        /*ТЕСТОВЫЙ РЕЖИМ ...*/
        if (TEST_MODE) {
            return new DSInfo(_TestMode.sign(digest, key.getKeyNumber()),
                    key.getKeyIdent(),
                    key.getParamSet());
        }

        // Формирование отправляемого пакета данных
        byte[] sPacket = new byte[Connection.FPSU_PACKET_MAX_LENGTH];

        // 1) Преобразование номера ключа в массив байт
        _FConnect.shortToBytes(key.getKeyNumber(), sPacket, 0);

        // Packet layout for SIGN_DIGEST2: key number in bytes 0..1, digest length in bytes 2..3,
        // then the digest from byte 4. The cast keeps only the low 16 bits of the length.
        _FConnect.shortToBytes((short) digest.length, sPacket, 2);

        // 2) Приписывание к пакету значения захэшированных данных
        _FConnect.bytesToBytes(digest, 0, sPacket, 4, digest.length);

        // 33 нулевых байта, затем буква набора параметров ключа
        _FConnect.bytesToBytes(new byte[ENCRYPTION_KEY_LENGTH + 1], 0, sPacket, 4 + digest.length, ENCRYPTION_KEY_LENGTH + 1);

        // For a 32-byte digest the zero bytes fill 36..68 and the parameter-set letter lands at
        // 69. The packet length sent is then 70.
        sPacket[4 + digest.length + ENCRYPTION_KEY_LENGTH + 1] = key.getParamSet().letter();

        // 3) Отправка/прием данных
        ReceivedData answer = _FConnect.sendReceive(
                DSCommand.SIGN_DIGEST2,
                sPacket, 4 + digest.length + ENCRYPTION_KEY_LENGTH + 1 + 1);

        // 4) Обработка кода возврата
        if (answer.getStatus() != (RetCode.EC_OK.getValue())) {
            throw new FpsuException(answer.getStatus());
        }

        // In the newer format DSInfo is built from the reply alone.
        return new DSInfo(answer.getData());
    }

    /**
     * Вычисление ЭП на сервере.
     *
     * @param key_no Номер ключа, который будет использован для формирования
     *               ЭП на сервере.
     * @param data   Массив, для которого будет рассчитана подпись.
     * @return Информация об ЭП.
     * @throws FpsuException В случае ошибки сервера или ошибки связи.
     */
    public DSInfo sign(short key_no, byte[] data) throws FpsuException {

        FpsuKey key = getFpsuKey(key_no);
        return sign(key, data);
    }

    public DSInfo sign(FpsuKey key, byte[] data) throws FpsuException {
        try {

            // The digest is computed with the key's own parameter set. The same set is then passed
            // on so that it can be checked against the server version.
            byte[] digest =
                    new BicryptDigest(key.getParamSet().getDigestParamSet()).getDigest(data);

            return signDigest(key, digest, key.getParamSet().getDigestParamSet());
        } catch (BicryptException bcryEx) {
            throw new FpsuException(bcryEx.getError(), bcryEx);
        }
    }

    /**
     * Подписываем хэш данных.
     *
     * @param key_no Номер ключа на сервере.
     * @param digest Хэш данных.
     * @return ЭП на сервере.
     * @throws FpsuException
     */
    public DSInfo signDigest(short key_no, byte[] digest) throws FpsuException {

        FpsuKey key = getFpsuKey(key_no);
        return signDigest(key, digest, key.getParamSet().getDigestParamSet());
    }

    /**
     * Подписываем хэш данных с проверкой набора параметров хэширования.
     *
     * @param key      Ключ на сервере.
     * @param digest   Хэш данных.
     * @param paramSet Набор параметров хэширования.
     * @return Информация об ЭП.
     * @throws FpsuException В случае ошибки сервера или ошибки связи.
     */
    public DSInfo signDigest(FpsuKey key, byte[] digest, DigestParamSet paramSet) throws FpsuException {

        if (_Version < SOFTWARE_VERSION) {

            // Servers older than SOFTWARE_VERSION only sign with HASH_GOST3411_1994_256. Any other
            // set is rejected before anything is sent.
            if (paramSet != DigestParamSet.HASH_GOST3411_1994_256) {
                throw new FpsuException(RetCode.EC_BAD_PARAM);
            }

            DSInfo dsInfo = signDigest(key, digest);

            // The key is read again after signing. If the identifier at that number no longer
            // matches the caller's key, the signature is dropped and FPSU_EC_BAD_KEY_ID is thrown.
            FpsuKey actualKey = loadKey(key.getKeyNumber());
            if (key.getKeyIdent().compareTo(actualKey.getKeyIdent()) != 0) {
                throw new FpsuException(RetCode.FPSU_EC_BAD_KEY_ID);
            }

            return dsInfo;
        }

        // On newer servers the requested digest set must match the key's own set. sign(FpsuKey,
        // byte[]) passes the key's set, so it always passes this check.
        if (key.getParamSet().getDigestParamSet() != paramSet) {
            throw new FpsuException(RetCode.EC_BAD_PARAM);
        }

        return signDigestEx(key, digest);
    }

    /**
     * Запрос у сервера существования именованной связки ключей pk_base_id
     *
     * @param pk_base_id Имя файла связки ключей.
     * @return Значение, полученное от сервера.
     * @throws FpsuException
     */
    public int isPkBaseExists(String pk_base_id) throws FpsuException {

        /*ТЕСТОВЫЙ РЕЖИМ ...*/
        if (TEST_MODE) {

            // In test mode only the key ring "sign.dat" exists, and it reports the value 3.
            if ("sign.dat".compareTo(pk_base_id) != 0) {
                throw new FpsuException(RetCode.EC_BAD_PARAM,
                        new Exception("Параметр pk_base_id задан неверно"));
            }

            return 3;
        }
        /*.. ТЕСТОВЫЙ РЕЖИМ*/

        // Формирование отправляемого пакета данных
        byte[] sPacket = new byte[Connection.FPSU_PACKET_MAX_LENGTH];

        // 1) Преобразование имени связки ключей в массив байт
        try {

            // The key-ring name takes bytes 0..32, and byte 32 is forced to zero below. At most 32
            // name bytes reach the server.
            _FConnect.bytesToBytes(pk_base_id.getBytes("Cp1251"), 0, sPacket, 0, Constants.PKBASE_ID_LENGTH);
        } catch (UnsupportedEncodingException ex) {
            throw new FpsuException(RetCode.EC_BAD_ENCODING, ex);
        }

        // Последнему байту имени связки будет принудительно присвоен 0
        sPacket[32] = 0;

        // 2) Отправка/прием данных
        ReceivedData answer = _FConnect.sendReceive(
                DSCommand.CHECK_PKBASE, sPacket, Constants.PKBASE_ID_LENGTH);

        // 3) Обработка кода возврата
        if (answer.getStatus() != RetCode.EC_OK.getValue()) {

            throw new FpsuException(answer.getStatus());
        }

        // 4) Проверка правильности формата полученных данных
        if (answer.getData().length != 4) {
            throw new FpsuException(RetCode.FPSU_EC_DRIVER_INTERNAL);
        }

        // 5) данные об ключе в единое 32-битное целое
        return ((answer.getData()[3] & 0xFF) << 24) |
                ((answer.getData()[2] & 0xFF) << 16) |
                ((answer.getData()[1] & 0xFF) << 8) |
                (answer.getData()[0] & 0xFF);
    }

    /**
     * Запрос у сервера номера ключа с указанным идентификатором в
     * именованной связке ключей.
     *
     * @param pk_base_id Имя связки ключей.
     * @param user_id    Идентификатор ключа.
     * @return номер ключа на сервере.
     * @throws FpsuException
     */
    public int findPk(String pk_base_id, String user_id) throws FpsuException {

        /*ТЕСТОВЫЙ РЕЖИМ ...*/
        if (TEST_MODE) {

            if ("sign.dat".compareTo(pk_base_id) != 0) {
                throw new FpsuException(RetCode.EC_BAD_PARAM,
                        new Exception("Параметр pk_base_id задан неверно."));
            }

            // In test mode, identifiers map to key numbers 1 to 3. Any other identifier is a
            // parameter error.
            if (user_id.compareTo(TestMode.KeyIdent1) == 0) {
                return 1;
            }
            if (user_id.compareTo(TestMode.KeyIdent2) == 0) {
                return 2;
            }
            if (user_id.compareTo(TestMode.KeyIdent3) == 0) {
                return 3;
            }

            throw new FpsuException(RetCode.EC_BAD_PARAM,
                    new Exception("Параметр user_id задан неверно"));
        }
        /*.. ТЕСТОВЫЙ РЕЖИМ*/

        // Формирование отправляемого пакета данных
        byte[] sPacket = new byte[Connection.FPSU_PACKET_MAX_LENGTH];

        try {

            // 1) Преобразование имени связки ключей в массив байт
            _FConnect.bytesToBytes(pk_base_id.getBytes("Cp1251"), 0, sPacket, 0, Constants.PKBASE_ID_LENGTH);

            // 2) Преобразование идентификатора ключа в массив байт
            _FConnect.bytesToBytes(user_id.getBytes("Cp866"), 0, sPacket, 33, Constants.USER_ID_LENGTH);
        } catch (UnsupportedEncodingException ex) {
            throw new FpsuException(RetCode.EC_BAD_ENCODING, ex);
        }

        // Последним байтам имени связки и идентификатора ключа принудительно
        // присваиваются 0
        sPacket[32] = 0;
        sPacket[65] = 0;

        // 3) Отправка/прием данных
        ReceivedData answer = _FConnect.sendReceive(
                DSCommand.FIND_PK, sPacket, 66);

        // 4) Обработка кода возврата
        if (answer.getStatus() != RetCode.EC_OK.getValue()) {

            throw new FpsuException(answer.getStatus());
        }

        // 5) Проверка правильности формата полученных данных
        if (answer.getData().length != 4) {
            throw new FpsuException(RetCode.FPSU_EC_DRIVER_INTERNAL);
        }

        // 6) данные об ключе в единое 32-битное целое
        return ((answer.getData()[3] & 0xFF) << 24) |
                ((answer.getData()[2] & 0xFF) << 16) |
                ((answer.getData()[1] & 0xFF) << 8) |
                (answer.getData()[0] & 0xFF);
    }

    /**
     * Проверка ЭП хэша данных на сервере.
     *
     * @param user_id Идентификатор ключа на сервере.
     * @param pk_no   Номер ключа на сервере.
     * @param digest  Хэш.
     * @param sign    Собственно ЭП.
     * @throws FpsuException В случае ошибки сервера или ошибки связи.
     */
    private void checkDigest(String user_id, int pk_no, byte[] digest, byte[] sign) throws FpsuException {

        /*ТЕСТОВЫЙ РЕЖИМ ...*/
        if (TEST_MODE) {

            if (!_TestMode.check(user_id, pk_no, digest, sign)) {

                throw new FpsuException(RetCode.EC_BAD_SIGN);
            }

            return;
        }
        /*.. ТЕСТОВЫЙ РЕЖИМ*/

        // Формирование отправляемого пакета данных
        byte[] sPacket = new byte[Connection.FPSU_PACKET_MAX_LENGTH];

        // 1) Преобразование идентификатора ключа в массив байт
        try {

            // Packet layout for CHECK_DIGEST: identifier in bytes 0..32 ending in a zero, key
            // number in 33..36, digest in 37..68, signature in 69..132, for 133 bytes in all.
            _FConnect.bytesToBytes(user_id.getBytes("Cp866"), 0, sPacket, 0, Constants.USER_ID_LENGTH);
        } catch (UnsupportedEncodingException ex) {
            throw new FpsuException(RetCode.EC_BAD_ENCODING, ex);
        }

        // Последнему байту идентификатора ключа будет принудительно присвоен 0
        sPacket[32] = 0;

        // 2) Преобразование номера ключа в массив байт
        _FConnect.intToBytes(pk_no, sPacket, 33);

        // 3) Приписка к пакету хэша данных
        _FConnect.bytesToBytes(digest, 0, sPacket, 37, Constants.HASH_LENGTH);

        // 4) Приписка к пакету значения ЭП
        _FConnect.bytesToBytes(sign, 0, sPacket,
                69,
                Constants.SIGN_LENGTH);

        // 5) Отправка/прием данных
        ReceivedData answer = _FConnect.sendReceive(
                DSCommand.CHECK_DIGEST, sPacket,
                133);

        // 6) Обработка кода возврата
        if (answer.getStatus() != RetCode.EC_OK.getValue()) {

            throw new FpsuException(answer.getStatus());
        }

        return;
    }

    /**
     * Проверка ЭП.
     *
     * @param user_id Идентификатор ключа на сервере.
     * @param pk_no   Номер ключа на сервере.
     * @param data    Данные, ЭП которых будет проверяться.
     * @param sign    Собственно ЭП.
     * @throws FpsuException В случае ошибки сервера или ошибки связи.
     */
    public void check(String user_id, int pk_no, byte[] data, byte[] sign) throws FpsuException {

        try {

            // The digest here uses BicryptDigest's default parameters, not any key's parameter
            // set.
            byte[] digest = new BicryptDigest().getDigest(data);

            checkDigest(user_id, pk_no, digest, sign);
        } catch (BicryptException bcryEx) {
            throw new FpsuException(bcryEx.getError(), bcryEx);
        }
    }

    /**
     * Запрос у сервера данных ГКУЗ.
     *
     * @return Информация ГКУЗ, полученная с сервера.
     * @throws FpsuException В случае ошибки сервера или ошибки связи.
     */
    public GKUZInfo loadGKUZ() throws FpsuException {

        // Формирование отправляемого пакета данных
        byte[] sPacket = new byte[Connection.FPSU_PACKET_MAX_LENGTH];

        // This method has no test-mode branch. It always uses _FConnect, which exists only when a
        // real connection was made.
        ReceivedData answer = _FConnect.sendReceive(DSCommand.BICR_NET_COMMAND_LOAD_GKUZ, sPacket, 0);

        // 3) обработка кода возврата
        if (answer.getStatus() != RetCode.EC_OK.getValue()) {
            throw new FpsuException(answer.getStatus());
        }

        // A GKUZ reply is exactly 780 bytes. Any other length is treated as a length error.
        if (answer.getData().length != 780) {
            throw new FpsuException(RetCode.EC_BAD_LEN);
        }

        return new GKUZInfo(answer.getData());
    }

    /**
     * Запрос у сервера данных ключа шифрования с указанным номером ключа
     *
     * @param keyNumber - номер ключа шифра
     * @return Информация о ключе, полученная с сервера.
     * @throws FpsuException В случае ошибки сервера или ошибки связи.
     */
    public EncryptionKey loadEncryptionKey(int keyNumber) throws FpsuException {

        // Формирование отправляемого пакета данных
        byte[] sPacket = new byte[Connection.FPSU_PACKET_MAX_LENGTH];

        // The key number is never sent to the server. The whole GKUZ block is requested with an
        // empty payload and the key is cut out of it locally.
        ReceivedData answer = _FConnect.sendReceive(DSCommand.BICR_NET_COMMAND_LOAD_GKUZ, sPacket, 0);

        // 3) обработка кода возврата
        if (answer.getStatus() != RetCode.EC_OK.getValue()) {
            throw new FpsuException(answer.getStatus());
        }

        if (answer.getData().length != 780) {
            throw new FpsuException(RetCode.EC_BAD_LEN);
        }

        byte[] keyPacket = answer.getData();

        if (keyPacket.length < ENCRYPTION_KEY_LENGTH * keyNumber) {
            throw new FpsuException(RetCode.EC_BAD_LEN);
        }

        byte[] rawKey = new byte[ENCRYPTION_KEY_LENGTH];

        // Keys are numbered from 1, and key n takes bytes 32*(n-1) to 32*n-1 of the reply. For
        // example, keyNumber 3 copies bytes 64..95. With a 780-byte reply the length check passes
        // up to keyNumber 24, since 24*32 = 768.
        System.arraycopy(keyPacket, ENCRYPTION_KEY_LENGTH * (keyNumber - 1), rawKey, 0, ENCRYPTION_KEY_LENGTH);

        try {
            return new EncryptionKey(rawKey);
        } catch (BicryptException bcryEx) {
            throw new FpsuException(bcryEx.getError(), bcryEx);
        }
    }

    public byte[] createSesKey(PublicKeyParamSet paramSet, byte[] mac, byte[] encryptedKey, byte[] ephemeralPublicKey, byte[] ukm, short key_no) throws FpsuException {

        // Payload layout for CLOUD_KEY: the parameter-set letter, mac, encryptedKey,
        // ephemeralPublicKey, ukm, then 2 bytes of key number. For example, lengths 4, 32, 64 and
        // 8 give 1+4+32+64+8+2 = 111 bytes, with the key number at 109..110.
        byte[] inData = new byte[1 + mac.length + encryptedKey.length + ephemeralPublicKey.length + ukm.length + 2];

        inData[0] = paramSet.letter();

        System.arraycopy(mac, 0, inData, 1, mac.length);

        System.arraycopy(encryptedKey, 0, inData, 1 + mac.length, encryptedKey.length);

        System.arraycopy(ephemeralPublicKey, 0, inData, 1 + mac.length + encryptedKey.length, ephemeralPublicKey.length);

        System.arraycopy(ukm, 0, inData, 1 + mac.length + encryptedKey.length + ephemeralPublicKey.length, ukm.length);

        _FConnect.shortToBytes(key_no, inData, 1 + mac.length + encryptedKey.length + ephemeralPublicKey.length + ukm.length);

        ReceivedData rcData = _FConnect.sendReceive(DSCommand.CLOUD_KEY, inData, inData.length);

        if (rcData.getStatus() != RetCode.EC_OK.getValue()) {
            throw new FpsuException(rcData.getStatus());
        }

        return rcData.getData();
    }


}
