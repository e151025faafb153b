package ru.galtelin.crypto;

import ru.galtelin.crypto.auxiliary.BicryptInitializeStructure;
import ru.galtelin.crypto.auxiliary.BicryptResultInfo;
import ru.galtelin.crypto.auxiliary.SslEncryptionParameters;
import ru.galtelin.crypto.auxiliary.Tuple2Params;
import ru.galtelin.crypto.enums.DiversifyAlgSet;
import ru.galtelin.crypto.enums.EncryptionParamSet;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptException;

/**
 * Общий класс Бикрипта
 */
public class BicryptContext {

    private Bicrypt BicryptApi = new Bicrypt();
    /**
     * Native context handle used by every call that takes one. close resets it to 0.
     */
    private long _contextHandle = 0;

    /**
     * Конструктор
     * @param keyStorageType тип носителя
     * @throws BicryptException если что-то пошло не так
     */
    public BicryptContext(KeyStorageType keyStorageType) throws BicryptException {
        BicryptInitializeStructure bis = BicryptApi.initLibrary(keyStorageType);
        _contextHandle = bis.getBicryptHandle();
    }

    /**
     * Конструктор для работы с разделением ролей
     * @param keyStorageType тип носителя
     * @param gkPath путь к папке с Генголом
     * @param uzPath путь к папке с файлом учета
     * @throws BicryptException если что-то пошло не так
     */
    public BicryptContext(KeyStorageType keyStorageType, String gkPath, String uzPath) throws BicryptException {
        BicryptInitializeStructure bis = BicryptApi.initLibraryWGKUZ(keyStorageType, gkPath, uzPath);
        _contextHandle = bis.getBicryptHandle();
    }

    /**
     * Создание генгола
     * @param carrier - тип носителя (см. KeyStorageType)
     * @param password - пароль на генгол (если поддерживается на носителе)
     * @return объект, содержащий информацию о результате выполнения операции
     */
    public BicryptResultInfo createGk(KeyStorageType carrier, String password) {
        return BicryptApi.createGK(_contextHandle, carrier, password);
    }

    /**
     * Создание генгола
     * @param carrier - тип носителя (см. KeyStorageType)
     * @return объект, содержащий информацию о результате выполнения операции
     */
    public BicryptResultInfo createGk(KeyStorageType carrier) {
        // Uses an empty password.
        return createGk(carrier, "");
    }

    /**
     * Копирование генгола из файла в БД
     * @param gkBuffer - содержимое файла генгола
     * @return объект, содержащий информацию о результате выполнения операции
     */
    public BicryptResultInfo copyGk(byte[] gkBuffer) {
        return BicryptApi.copyGkToTm(_contextHandle, gkBuffer);
    }

    /**
     * Чтение генгола из БД
     * @return объект, содержащий информацию о результате выполнения операции
     */
    public BicryptResultInfo readGk() {
        return BicryptApi.readGkFromTm(_contextHandle);
    }

    /**
     * Генерация мастер-ключа
     * @return массив байт, содержащий в себе мастер-ключ
     * @throws BicryptException если что-то пошло не так
     */
    public byte[] generateMasterKey() throws BicryptException {
        // Called without this context's handle.
        return BicryptApi.createMasterKey();
    }

    /**
     * Инсталяция мастер-ключа
     * @param masterKey - мастер-ключ
     * @return - КТН (контрольное число основной ключевой информации для контроля успешного способа инсталляции ключа)
     * @throws BicryptException если что-то пошло не так
     */
    public byte[] installMasterKey(byte[] masterKey) throws BicryptException {
        return BicryptApi.installMasterKey(_contextHandle, masterKey);
    }

    /**
     * Генерация данных для распределения узлов
     * @param fileNetContainer - первый файл таблицы
     * @param fileNetMain - второй файл таблицы
     * @param currentNetNumber - номер корневой ноды
     * @param currentNetCount - номер текущей ноды
     * @throws BicryptException если что-то пошло не так
     */
    public void genNetKeyTable(String fileNetContainer,
                               String fileNetMain,
                               int currentNetNumber,
                               int currentNetCount) throws BicryptException {
        // Node numbers are passed to the library unchanged, with no range check here.
        BicryptApi.genNetKeyTable(_contextHandle, fileNetContainer, fileNetMain, currentNetNumber, currentNetCount);
    }

    /**
     * Генерация данных для распределения узлов
     * @param currentNetNumber - номер корневой ноды
     * @param currentNetObject - номер текущей ноды
     * @param rTable - первая таблица
     * @param kTable - вторая таблица
     * @param pathForGenKey - путь к созданному ключу
     * @throws BicryptException если что-то пошло не так
     */
    public void genEncKey (int currentNetNumber,
                           int currentNetObject,
                           byte[] rTable,
                           byte[] kTable,
                           String pathForGenKey) throws BicryptException {
        BicryptApi.genEncKey(_contextHandle,
                currentNetNumber,
                currentNetObject,
                rTable,
                kTable,
                pathForGenKey);
    }

    /**
     * инсталляция сетевого ключа в распределенную структуру Некст(Бикрипт-с)
     * @param pathForKeyFile - путь к файлу с ключом
     * @param pathForNklFile - путь к файлу с контейнером
     * @param fileStorageKey - путь, куда установить но не обязательный
     * @throws BicryptException если что-то пошло не так
     */
    public void installNetKey (String pathForKeyFile,
                               String pathForNklFile,
                               String fileStorageKey) throws BicryptException {
        BicryptApi.installNetKey(_contextHandle, pathForKeyFile, pathForNklFile, fileStorageKey);
    }

    /**
     * Удаление главного ключа RUT из контекста (при смене ключей)
     * @throws BicryptException если что-то пошло не так
     */
    public void clearMainKey() throws BicryptException {
        // Called without this context's handle.
        BicryptApi.clearMainKey();
    }

    /**
     * Зашифровать данные загруженным в Бикрипт мастер-ключом
     * @param data - данные для шифрования
     * @param fileStorageKey - файл, откуда взять ключ
     * @return - зашифрованные данные
     * @throws BicryptException если что-то пошло не так
     */
    public byte[] encryptBufferByStorageKey(byte[] data, String fileStorageKey) throws BicryptException {
        // netKey stays 0 if loading throws, and the finally block then closes handle 0. The key
        // handle is released even when encryption fails.
        long netKey = 0;
        try {
            netKey = BicryptApi.loadNetKey(_contextHandle, fileStorageKey);
            return BicryptApi.encryptBuffer(netKey, data);
        } finally {
            BicryptApi.closeSecretKey(netKey);
        }
    }

    /**
     * Зашифровать данные загруженным в Бикрипт мастер-ключом
     * @param data - данные для шифрования
     * @param bufferStorageKey - ключ в буфере
     * @return - зашифрованные данные
     * @throws BicryptException если что-то пошло не так
     */
    public byte[] encryptBufferByStorageKeyInBuffer(byte[] data, byte[] bufferStorageKey) throws BicryptException {
        // Same load, use and release pattern, with the key taken from a buffer.
        long netKey = 0;
        try {
            netKey = BicryptApi.loadNetBuf(_contextHandle, bufferStorageKey);
            return BicryptApi.encryptBuffer(netKey, data);
        } finally {
            BicryptApi.closeSecretKey(netKey);
        }
    }

    /**
     * Расшифровать данные загруженным мастер-ключом
     * @param data - шифрованные данные
     * @return - расшифрованные данные
     * @throws BicryptException если что-то пошло не так
     */
    public byte[] decryptBufferByStorageKey(byte[] data, String fileStorageKey) throws BicryptException {
        // Same load, use and release pattern as for encryption.
        long netKey = 0;
        try {
            netKey = BicryptApi.loadNetKey(_contextHandle, fileStorageKey);
            return BicryptApi.decryptBuffer(netKey, data);
        } finally {
            BicryptApi.closeSecretKey(netKey);
        }
    }

    /**
     * Расшифровать данные загруженным мастер-ключом
     * @param data - шифрованные данные
     * @param bufferStorageKey - ключ в буфере
     * @return - расшифрованные данные
     * @throws BicryptException если что-то пошло не так
     */
    public byte[] decryptBufferByStorageKeyInBuffer(byte[] data, byte[] bufferStorageKey) throws BicryptException {
        // Same load, use and release pattern, with the key taken from a buffer.
        long netKey = 0;
        try {
            netKey = BicryptApi.loadNetBuf(_contextHandle, bufferStorageKey);
            return BicryptApi.decryptBuffer(netKey, data);
        } finally {
            BicryptApi.closeSecretKey(netKey);
        }
    }

    /**
     * Зашифровать данные при помощи протокола SSL
     * @param data - данные для зашифрования
     * @return - зашифрованные данные + зашифрованный ключ шифрования + вектор инициализации
     * @throws BicryptException если что-то пошло не так
     */
    public Tuple2Params encryptBufferBySslMethod(byte[] data) throws BicryptException {
        // Uses no context handle. The session key and IV come back in the tuple.
        return BicryptApi.encryptSslBuffer(data);
    }

    /**
     * Зашифровать данные при помощи протокола SSL (режим ГОСТ 28147-94 или ГОСТ Р 34.12-2015)
     * @param data - данные для зашифрования
     * @param encryptionParamSet - режим шифрования данных
     * @return - зашифрованные данные + зашифрованный ключ шифрования + вектор инициализации
     * @throws BicryptException если что-то пошло не так
     */
    public Tuple2Params encryptBufferBySslMethod2(byte[] data, EncryptionParamSet encryptionParamSet) throws BicryptException {
        return BicryptApi.encryptSslBuffer2(data, encryptionParamSet);
    }

    /**
     * Расшифровать данные при помощи протокола SSL
     * @param privateKey - секретный ключ получателя
     * @param encryptedData - зашифрованные данные
     * @param params - зашифрованный ключ шифрования и вектор инициализации
     * @return - расшифрованные данные
     * @throws BicryptException если что-то пошло не так
     */
    public byte[] decryptBufferBySslMethod(BicryptPrivateKey privateKey,
                                           byte [] encryptedData,
                                           SslEncryptionParameters params,
                                           byte [] iv,
                                           byte [] encryptedSessionKey) throws BicryptException {
        // privateKey must not be null. iv and encryptedSessionKey are passed alongside params.
        return BicryptApi.decryptSslBuffer(privateKey.getPrivateKeyHandle(), encryptedData, params, iv, encryptedSessionKey);
    }

    /**
     * Расшифровать данные при помощи протокола SSL (режим ГОСТ 28147-94 или ГОСТ Р 34.12-2015)
     * @param privateKey - секретный ключ получателя
     * @param encryptedData - зашифрованные данные
     * @param params - зашифрованный ключ шифрования и вектор инициализации
     * @param encryptionParamSet - режим шифрования данных
     * @return - расшифрованные данные
     * @throws BicryptException если что-то пошло не так
     */
    public byte[] decryptBufferBySslMethod2(BicryptPrivateKey privateKey,
                                            byte [] encryptedData,
                                            SslEncryptionParameters params,
                                            byte [] iv,
                                            byte [] encryptedSessionKey,
                                            EncryptionParamSet encryptionParamSet) throws BicryptException {
        return BicryptApi.decryptSslBuffer2(privateKey.getPrivateKeyHandle(), encryptedData, params, iv, encryptedSessionKey, encryptionParamSet);
    }

    /**
     * Расшифровать данные при помощи протокола SSL в режиме Облака Бикрипт (протокол ГОСТ 28147-94)
     * @param encryptedData - зашифрованные данные
     * @param iv - вектор инициализации для расшифрования данных
     * @param encryptedSessionKey - сессионный ключ облака (в зашифрованном виде)
     * @return - расшифрованные данные
     * @throws BicryptException если что-то пошло не так
     */
    public byte[] decryptBufferByCloudSslMethod(byte[] encryptedData, byte[] iv, byte[] encryptedSessionKey) throws BicryptException {
        // Cloud mode takes no private key, and the encrypted session key is passed as given.
        return BicryptApi.decryptCloudSslBuffer(encryptedData, iv, encryptedSessionKey);
    }

    /**
     * Расшифровать данные при помощи протокола SSL в режиме Облака Бикрипт (поддержка протоколов
     * ГОСТ 28147-94 и ГОСТ Р 34.12-2015)
     * @param encryptedData - зашифрованные данные
     * @param iv - вектор инициализации для расшифрования данных
     * @param encryptedSessionKey - сессионный ключ облака (в зашифрованном виде)
     * @param encryptionParamSet - режим шифрования данных
     * @return - расшифрованные данные
     * @throws BicryptException если что-то пошло не так
     */
    public byte[] decryptBufferByCloudSslMethod2(byte[] encryptedData, byte[] iv,
                                            byte[] encryptedSessionKey, EncryptionParamSet encryptionParamSet) throws BicryptException {
        return BicryptApi.decryptCloudSslBuffer2(encryptedData, iv, encryptedSessionKey, encryptionParamSet);
    }

    /**
     * Зашифровать сессионный ключ открытым ключом получателя
     * @param sessionKey - сессионный ключ
     * @param recipientPubKey - открытый ключ получателя
     * @param recipientPublicKeyParamSet - Параметры получателя
     * @return - зашифрованный сессионный ключ + вектор инициализации
     * @throws BicryptException если что-то пошло не так
     */
    public Tuple2Params encryptSessionKey(byte[] sessionKey, byte[] recipientPubKey,
                                          PublicKeyParamSet recipientPublicKeyParamSet) throws BicryptException {
        return BicryptApi.encryptSslKey(sessionKey, recipientPubKey, recipientPublicKeyParamSet);
    }

    /**
     * Зашифровать сессионный ключ открытым ключом получателя
     * @param sessionKey - сессионный ключ
     * @param recipientPubKey - открытый ключ получателя
     * @param recipientPublicKeyParamSet - Параметры получателя
     * @param divAlgSet	- алгоритм диверсификации
     * @return - зашифрованный сессионный ключ + вектор инициализации
     * @throws BicryptException если что-то пошло не так
     */
    public Tuple2Params encryptSessionKey2(byte[] sessionKey, byte[] recipientPubKey,
                                           PublicKeyParamSet recipientPublicKeyParamSet,
                                           DiversifyAlgSet divAlgSet) throws BicryptException {
        return BicryptApi.encryptSslKey2(sessionKey, recipientPubKey, recipientPublicKeyParamSet, divAlgSet);
    }

    /**
     * Зашифровать сессионный ключ открытым ключом получателя (алгоритм диверсификации CryptoPro)
     * @param sessionKey - сессионный ключ
     * @param recipientPubKey - открытый ключ получателя
     * @param recipientPublicKeyParamSet - Параметры получателя
     * @return - зашифрованный сессионный ключ + вектор инициализации
     * @throws BicryptException если что-то пошло не так
     */
    public Tuple2Params encryptSessionKey2(byte[] sessionKey, byte[] recipientPubKey,
                                           PublicKeyParamSet recipientPublicKeyParamSet) throws BicryptException {
        // Defaults the diversification algorithm to CryptoPro.
        return BicryptApi.encryptSslKey2(sessionKey, recipientPubKey, recipientPublicKeyParamSet,
                                         DiversifyAlgSet.CryptoPro);
    }

    /**
     * Активация резервного ключа
     */
    public BicryptResultInfo activateReserveKey() {
        return BicryptApi.activateReserveKey(_contextHandle);
    }

    /**
     * Чтение значения ключа для контроля его изменений
     */
    public byte[] readTmKey() throws BicryptException {
        // readTmKey and writeTmKey do not take the context handle.
        return BicryptApi.readTmKey();
    }

    /**
     * Запись некоторого значения ключа в БД с тем, чтобы потом можно было по КТН проконтролировать далиний обмен
     * @param data - данные для записи
     * @throws BicryptException если что-то пошло не так
     */
    public void writeTmKey(byte[] data) throws BicryptException {
        BicryptApi.writeTmKey(data);
    }

    /*
    * Чтение номера генгола
    * @return объект, содержащий информацию о результате выполнения операции
    * результат операции содержится в поле res
    * номер генгола находится в поле predefined в формате hex-строки
    */
    public BicryptResultInfo getTmNumber() throws BicryptException {
        return BicryptApi.getTmNumber(_contextHandle);
    }

    /**
     * Установка параметров шифрования
     * @param paramSet - параметры (класс) шифрования (Bic6Oid256B/Bic6Oid512B/E521_35)
     * @throws BicryptException если что-то пошло не так
     */
    public void setParamSet(PublicKeyParamSet paramSet) throws BicryptException {
        // Applied through this context's handle.
        BicryptApi.setParamSet(_contextHandle, paramSet);
    }

    /**
     * Закрытие контекста
     * @throws BicryptException
     */
    public void close() throws BicryptException {
        // A second close does nothing. Later calls on this object pass handle 0.
        if (_contextHandle != 0) {
            BicryptApi.uninitLibrary(_contextHandle);
            _contextHandle = 0;
        }
    }
}
