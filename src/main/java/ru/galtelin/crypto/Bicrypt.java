package ru.galtelin.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import ru.galtelin.bicrypt.Bicr4;
import ru.galtelin.bicrypt.cms80;
import ru.galtelin.crypto.auxiliary.BicryptFileSignInfo;
import ru.galtelin.crypto.auxiliary.BicryptInitializeStructure;
import ru.galtelin.crypto.auxiliary.BicryptPrivateKeyInfo;
import ru.galtelin.crypto.auxiliary.BicryptResultInfo;
import ru.galtelin.crypto.auxiliary.BicryptSignInfo;
import ru.galtelin.crypto.auxiliary.KeyPairMKParams;
import ru.galtelin.crypto.auxiliary.KeyPairParams;
import ru.galtelin.crypto.auxiliary.PublicKeyInfo;
import ru.galtelin.crypto.auxiliary.SessionKey;
import ru.galtelin.crypto.auxiliary.SslEncryptionParameters;
import ru.galtelin.crypto.auxiliary.Tuple2Params;
import ru.galtelin.crypto.enums.DigestParamSet;
import ru.galtelin.crypto.enums.DiversifyAlgSet;
import ru.galtelin.crypto.enums.EncryptionParamSet;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.crypto.interfaces.PublicKey;

import static ru.galtelin.bicrypt.cms80.*;
import static ru.galtelin.crypto.HelperFuncs.*;
import static ru.galtelin.crypto.exception.BicryptError.*;

/**
 * Высокоуровневый Java API для криптобиблиотеки Bicrypt.
 *
 * <P>Класс {@code Bicrypt} предоставляет удобный интерфейс для работы с
 * шифрованием данных и управлением ключами.</P>
 *
 * <p><b>Меры предосторожности:</b>
 *   <ul>
 *   <li>Всегда освобождать дескрипторы после завершения использования объектов</li>
 *   </ul>
 * </p>
 *
 */
public final class Bicrypt {

    /** Максимальная длина в байтах, выделяемая для хранения маркеров ТМ. */
    public static final int MAX_TM_NUMBER_LENGTH = 100;

    /** Размер в байтах идентификатора ключа в представлении Биркрипт. */
    public static final int MAX_KEY_IDENT_LENGTH = 32;

    /** Размер открытого ключа Биркрипт в байтах. */
    public static final int BCRY_PUBKEY_LENGTH = 256;

    /** Размер записи в справочнике открытых ключей Биркрипт в байтах. */
    public static final int BOK_RECORD_LENGTH = 288;

    /** Длина строки даты в записи в справочнике открытых ключей Биркрипт в байтах. */
    public static final int BOK_DATE_LENGTH = 16;

    /** Размер электронной подписи длиной 128 байт. */
    public static final int LONG_SIGN_LENGTH = 128;

    /** Размер электронной подписи длиной 64 байта. */
    public static final int SHORT_SIGN_LENGTH = 64;

    /** Размер хэша короткой длины в байтах. */
    public static final int SHORT_HASH_LENGTH = 32;

    /** Размер короткого открытого ключа в байтах. */
    public static final int SHORT_PUBKEY_LENGTH = 64;

    /** Размер длинного открытого ключа в байтах. */
    public static final int LONG_PUBKEY_LENGTH = 128;

    /** Размер генераторного ключа базового ключа. */
    public static final int GK_SIZE = 262;

    /** Размер УЗ базового ключа. */
    public static final int UZ_SIZE = 518;

    /** Признак целостности для файла с короткой подписью. */
    public static final String SignTag = "BICS";

    /** Признак целостности для файла с длинной подписью. */
    public static final String SignTagLong = "BICZ";

    /** Длина признака целостности подписи в байтах. */
    public static final int SignTagLength = 4;

    public static String getCryptoLibVersion() throws IOException {
        // Reads cryptolib.prop through the class loader of BicryptContext. A missing resource
        // gives a null stream, which Properties.load rejects with NullPointerException. A missing
        // key returns null.
        Properties prop = new Properties();
        InputStream in = null;
        try {
            in = BicryptContext.class.getClassLoader().getResourceAsStream("cryptolib.prop");
            prop.load(in);
            return prop.getProperty("library.version");
        } finally {
            // Closed in finally so the stream is released even when loading fails.
            if(in != null) {
                in.close();
            }
        }
    }

    /**
     * Возвращает версию Биркрипта.
     */
    public String getBicryptVersion() throws BicryptException {
        StringBuffer versionBuffer = new StringBuffer();
        int result = cr_get_version_info(versionBuffer);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
        return versionBuffer.toString();
    }

    /**
     * Загружает нативную библиотеку.
     *
     * @param filePath
     *            Полный путь к файлу библиотеки или пустая строка для пути по умолчанию.
     */
    public void loadLibrary(String filePath) throws Exception {
        // A null or empty path loads the library from its default location.
        if (filePath == null || filePath.equals("")) {
            cms80.loadLibrary();
        } else {
            cms80.loadLibrary(filePath);
        }
    }

    /**
     * Устанавливает значение соли для датчика избыточной энтропии.
     *
     * @param prndFilename
     *            Файл для информации о соли для инициализации датчика избыточной энтропии.
     */
    public void setPrndSalt(String prndFilename) throws BicryptException {
        // Out-parameters of the native calls are one-element arrays. A zero-length marker buffer
        // is enough here because no marker is read.
        int[] tmNumberLength = new int[]{0};
        byte[] tmNumber = new byte[tmNumberLength[0]];
        int[] initMode = new int[]{0};
        long[] libHandle = new long[]{0};
        try {
            int result;
            // A temporary session is opened only for cr_init_prnd, using the mode value that
            // initLibrary uses for FileSystem.
            result = cr_init(0, "", "", "", tmNumber, tmNumberLength, initMode, libHandle);
            if (result != ERR_OK.value()) {
                throw new BicryptException(result);
            }

            // A success code that comes with a zero handle still counts as a failed start.
            if (libHandle[0] == 0) {
                throw new BicryptException(ERR_INIT);
            }

            result = cr_init_prnd(libHandle[0], prndFilename, 0);
            if (result != ERR_OK.value()) {
                throw new BicryptException(result);
            }
        } finally {
            // Runs on every path. uninitLibrary ignores a zero handle, so a failed cr_init leaves
            // nothing to close.
            uninitLibrary(libHandle[0]);
        }
    }

    /**
     * Инициализация библиотеки для использования с множеством потоков.
     */
    public void initializeMultithreadContext() throws BicryptException {
        int result = cr_init_multithread();
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Инициализация Биркрипт.
     *
     * @param keyStorageType
     *            Тип носителя ключа, на котором хранится ключ.
     */
    public BicryptInitializeStructure initLibrary(KeyStorageType keyStorageType) throws BicryptException {
        int result;
        int[] tmNumberLength = new int[]{0};
        byte[] tmNumber = new byte[tmNumberLength[0]];
        int[] initMode = new int[]{0};
        long[] libHandle = new long[]{0};

        // Storage types map to mode values 0, 1 and 4. Only Tm passes a marker buffer, and that
        // buffer has length zero.
        switch (keyStorageType) {
            case FileSystem:
                result = cr_init(0, "", "", "", null, null, initMode, libHandle);
                break;
            case Tm:
                result = cr_init(1, "", "", "", tmNumber, tmNumberLength, initMode, libHandle);
                break;
            case SmartCard:
                result = cr_init(4, "", "", "", null, null, initMode, libHandle);
                break;
            // Any other type throws UnsupportedOperationException rather than BicryptException.
            default:
                throw new UnsupportedOperationException("Невозможно инициализировать Бикрипт с указанным типом " +
                        "носителя ключа: " + keyStorageType);
        }
        
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        // A success code with a zero handle is reported as ERR_INIT.
        if (libHandle[0] == 0) {
            throw new BicryptException(ERR_INIT);
        }

        // The caller owns the returned handle and releases it with uninitLibrary.
        return new BicryptInitializeStructure(libHandle[0], initMode[0], result);
    }

    /**
     * Инициализация Биркрипт.
     *
     * @param keyStorageType
     *            Тип носителя ключа, на котором хранится ключ.
     */
    public BicryptInitializeStructure initLibraryWGKUZ(KeyStorageType keyStorageType,
                                                       String gkPath,
                                                       String uzPath) throws BicryptException {
        int result;
        int[] tmNumberLength = new int[]{0};
        byte[] tmNumber = new byte[tmNumberLength[0]];
        int[] initMode = new int[]{0};
        long[] libHandle = new long[]{0};

        // Same mode values as initLibrary, but SmartCard is not accepted. Both cases pass gkPath
        // and uzPath with an empty marker buffer.
        switch (keyStorageType) {
            case FileSystem:
                result = cr_init(0, gkPath, uzPath, "", tmNumber, tmNumberLength, initMode, libHandle);
                break;
            case Tm:
                result = cr_init(1, gkPath, uzPath, "", tmNumber, tmNumberLength, initMode, libHandle);
                break;
            default:
                throw new UnsupportedOperationException("Невозможно инициализировать Бикрипт с указанным типом " +
                        "носителя ключа: " + keyStorageType);
        }

        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        // A success code with a zero handle is reported as ERR_INIT.
        if (libHandle[0] == 0) {
            throw new BicryptException(ERR_INIT);
        }

        return new BicryptInitializeStructure(libHandle[0], initMode[0], result);
    }

    /**
     * Освобождение криптографической библиотеки.
     *
     * @param libHandle
     *            Дескриптор открытого сеанса.
     */
    public void uninitLibrary(long libHandle) throws BicryptException {
        // Zero is a no-op, so this can run in a finally block even when initialization never
        // produced a handle.
        if (libHandle == 0) {
            return;
        }

        int result;
        result = cr_uninit(libHandle);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Открытие ключа пользователя в памяти.
     *
     * @param libHandle
     *            Дескриптор открытого сеанса.
     * @param mode
     *            Режим загрузки ключа с ТМ.
     * @param confidentFileName
     *            Полное имя файла с ключом пользователя или {@code null},
     *            если для загрузки используется ТМ.
     */
    public BicryptPrivateKeyInfo loadPrivateKey(long libHandle, int mode, String password, String confidentFileName) {
        // Library failures are not thrown; they come back as the result code in the returned info,
        // with whatever handle the library left.
        long[] secrKeyHandle = new long[]{0};
        int[] tmNumberLength = new int[]{0};
        StringBuffer userIdent = new StringBuffer();
        int result;

        // Файловое хранилище
        if (confidentFileName != null && !"".equals(confidentFileName)) {
            result = cr_read_skey(libHandle, password, confidentFileName, userIdent, secrKeyHandle);
            return new BicryptPrivateKeyInfo(secrKeyHandle[0], userIdent.toString(), null, password, confidentFileName,
                    result);
        }
        // ТМ
        else {
            // The marker buffer starts at MAX_TM_NUMBER_LENGTH (100) bytes and is trimmed to the
            // length the library reports.
            tmNumberLength[0] = MAX_TM_NUMBER_LENGTH;
            byte[] tmNumber = new byte[tmNumberLength[0]];
            result = cr_load_elgkey_ext(libHandle, password, null, 0, tmNumber, tmNumberLength, userIdent, mode, secrKeyHandle);
            byte[] tmNumRet = copyArray(tmNumber, tmNumberLength[0]);
            return new BicryptPrivateKeyInfo(secrKeyHandle[0], userIdent.toString(), tmNumRet, "", "", result);
        }
    }

    /**
     * Открытие ключа пользователя в памяти с использованием мастер ключа.
     *
     * @param masterKey
     *            Мастер ключ, полученный при помощи метода {@link #installMasterKey(long, byte[])}.
     *
     * @throws {@link NullPointerException}
     *             Если одного из параметров нет.
     */
    public BicryptPrivateKeyInfo loadPrivateKeyMK(long libHandle, byte[] masterKey, String confidentFilename) {
        // masterKey must not be null, because its length is read before any library call. Library
        // failures come back as a result code, not an exception.
        long[] secrKeyHandle = new long[]{0};
        int[] tmNumberLength = new int[]{MAX_TM_NUMBER_LENGTH};
        StringBuffer userIdent = new StringBuffer();
        byte[] tmNumberRet = null;
        int result;
        byte[] tmNumber = new byte[tmNumberLength[0]];

        // Файловое хранилище
        if (confidentFilename != null && confidentFilename.compareTo("") != 0) {
            result = cr_read_skey_mk(libHandle, masterKey, masterKey.length, confidentFilename, userIdent, secrKeyHandle);
        }
        // Токен Мастер ключ
        else {
            result = cr_load_elgkey_mk_ext(libHandle, masterKey, masterKey.length, null, 0, tmNumber, tmNumberLength, userIdent, 0, secrKeyHandle);
        }

        // A reported marker length below the capacity trims the marker. A length equal to the
        // capacity returns the buffer itself.
        if (result == ERR_OK.value()) {
            if (tmNumberLength[0] < MAX_TM_NUMBER_LENGTH) {
                tmNumberRet = copyArray(tmNumber, tmNumberLength[0]);
            } else {
                tmNumberRet = tmNumber;
            }
            return new BicryptPrivateKeyInfo(secrKeyHandle[0], userIdent.toString(), tmNumberRet, "", confidentFilename, result);
        } else {
            // On failure the returned info has a zero handle, an empty identifier and no marker.
            return new BicryptPrivateKeyInfo(0, "", null, "", "", result);
        }
    }

    /**
     * Извлечение идентификатора пользователя из секретного ключа.
     *
     * @param secrKey
     *            Дескриптор секретного ключа.
     */
    public String getPrivateKeyIdent(long secrKey) throws BicryptException {
        int result;
        StringBuffer userIdent = new StringBuffer();
        result = cr_elgkey_getid(0, secrKey, userIdent);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
        return userIdent.toString();
    }

    /**
     * Закрытие дескриптора секретного ключа пользователя.
     *
     * @param privKey
     *            Дескриптор секретного ключа пользователя.
     */
    public void closePrivateKey(long privKey) throws BicryptException {
        // Zero is a no-op, so an unopened key can be passed here.
        if (privKey == 0) {
            return;
        }

        int result;
        result = cr_elgkey_close(0, privKey);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Закрытие дескриптора секретного ключа.
     *
     * @param secrKey
     *            Дескриптор секретного ключа.
     */
    public void closeSecretKey(long secrKey) throws BicryptException {
        // Zero is a no-op, so an unopened key can be passed here.
        if (secrKey == 0)
            return;

        int result;
        result = cr_netkey_close(secrKey);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Создает электронную подпись для переданного буфера.
     *
     * @param secrKeyHandle
     *            Дескриптор секретного ключа, полученный от вызова одного из следующих методов:
     *            {@link #loadPrivateKey(long, int, String, String)}, {@link #loadNetKey(long, String)}, {@link #loadNetBuf(long, byte[])}.
     * @param buffer
     *            Блок памяти для вычисления подписи.
     *
     * @return Массив байт с подписью.
     */
    public byte[] signBuffer(long secrKeyHandle, byte[] buffer) throws BicryptException {
        byte[] signBuffer;
        // The first attempt assumes a SHORT_SIGN_LENGTH (64) signature. On ERR_MORE_DATA the
        // library has put the needed size in signBufferLength, and one retry is made with that
        // size. A second ERR_MORE_DATA is thrown.
        int[] signBufferLength = new int[]{SHORT_SIGN_LENGTH};
        signBuffer = new byte[signBufferLength[0]];

        int result;
        result = cr_sign_buf(0, secrKeyHandle, buffer, buffer.length, signBuffer, signBufferLength);
        if (result == ERR_MORE_DATA.value()) {
            signBuffer = new byte[signBufferLength[0]];
            result = cr_sign_buf(0, secrKeyHandle, buffer, buffer.length, signBuffer, signBufferLength);
        }

        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        return signBuffer;
    }

    /**
     * Добавление ЭЦП к файлу.
     *
     * @param secrKeyHandle
     *            Дескриптор секретного ключа, полученный от вызова одного из следующих методов:
     *            {@link #loadPrivateKey(long, int, String, String)}, {@link #loadNetKey(long, String)}, {@link #loadNetBuf(long, byte[])}.
     * @param file_name
     *            Полное имя файла.
     */
    public void signFile(long secrKeyHandle, String file_name) throws BicryptException {
        int result;
        result = cr_sign_file(0, secrKeyHandle, file_name);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Создает электронную подпись для переданного хэша.
     * <p>Если результат функции отличен от ERR_OK, выбрасывается исключение {@link BicryptException} с
     * кодом ошибки.</p>
     *
     * @param secrKeyHandle
     *            Дескриптор секретного ключа, полученный от вызова одного из следующих методов:
     *            {@link #loadPrivateKey(long, int, String, String)}, {@link #loadNetKey(long, String)}, {@link #loadNetBuf(long, byte[])}.
     * @param hash
     *            Хэш.
     *
     * @return Массив байт с подписью.
     */
    public byte[] signHash(long secrKeyHandle, byte[] hash) throws BicryptException {
        byte[] signBuffer;
        // Same sizing as signBuffer: 64 bytes first, then one retry with the size the library
        // reports.
        int[] signBufferLength = new int[]{SHORT_SIGN_LENGTH};
        signBuffer = new byte[signBufferLength[0]];

        int result;
        result = cr_sign_hash(0, secrKeyHandle, hash, hash.length, signBuffer, signBufferLength);
        if (result == ERR_MORE_DATA.value()) {
            signBuffer = new byte[signBufferLength[0]];
            result = cr_sign_hash(0, secrKeyHandle, hash, hash.length, signBuffer, signBufferLength);
        }

        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        return signBuffer;
    }

    /**
     * Проверка подписи данных.
     *
     * @param pubKeyHandle
     *            Дескриптор открытого ключа, полученный от вызова одного из следующих методов:
     *            {@link #getBicrPubKeyHandle(byte[], String)}, {@link #getX509PubKeyHandle(byte[], String, PublicKeyParamSet)}.
     * @param buffer
     *            Данные.
     * @param sign
     *            Подпись данных.
     * @return {@code true}, если проверка пройдена, {@code false} в противном случае.
     */
    public boolean checkBuffer(long pubKeyHandle, byte[] buffer, byte[] sign) throws BicryptException {
        // Verification runs against a temporary handle rebuilt from the key's info and parameter
        // set. The handle passed in is only read and stays open.
        PublicKeyInfo pkeyInfo = pubKeyInfo(pubKeyHandle);

        int result;
        long[] pNewKeyHandle = new long[]{0};
        PublicKeyParamSet paramSet = getPublicKeyParamSet(pubKeyHandle);

        byte[] x509Key;
        switch (paramSet) {
            case Test:
            case A:
            case B:
            case C:
            case XchA:
            case XchB:
            case KSB_S_B:
            case A_TK26_256:
            case B_TK26_256:
            case C_TK26_256:
            case D_TK26_256:
            case A_2001_TK26_256:
            case B_2001_TK26_256:
            case C_2001_TK26_256:
            case X_2001_TK26_256:
            case Y_2001_TK26_256:
                x509Key = new byte[SHORT_PUBKEY_LENGTH];
                // For the 256-bit sets the value from pubKeyInfo keeps the two key halves apart.
                // Bytes 0 to 31 and bytes 64 to 95 are joined into one 64-byte key: with
                // SHORT_PUBKEY_LENGTH of 64, each copy moves 32 bytes and the second half lands at
                // offset 32.
                System.arraycopy(pkeyInfo.getValue(), 0, x509Key, 0, (SHORT_PUBKEY_LENGTH / 2));
                System.arraycopy(pkeyInfo.getValue(), SHORT_PUBKEY_LENGTH, x509Key, (SHORT_PUBKEY_LENGTH / 2), (SHORT_PUBKEY_LENGTH / 2));
                break;
            case A_TK26_512:
            case B_TK26_512:
            case C_TK26_512:
            case TEST_2012:
                // The 512-bit sets take the first LONG_PUBKEY_LENGTH (128) bytes of the value as
                // one contiguous block.
                x509Key = new byte[LONG_PUBKEY_LENGTH];
                System.arraycopy(pkeyInfo.getValue(), 0, x509Key, 0, LONG_PUBKEY_LENGTH);
                break;
            // Any parameter set not listed above cannot be rebuilt into a key here, so it is
            // reported as ERR_BAD_PARAM before the library is called.
            default:
                throw new BicryptException(ERR_BAD_PARAM);
        }

        result = cr_pkey_load(0, x509Key, x509Key.length, pkeyInfo.getKeyIdent(), paramSet.letter(), pNewKeyHandle);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        // преобразовали ключ в библиотечный формат
        result = cr_check_buf(0, pNewKeyHandle[0], buffer, buffer.length, sign, sign.length);
        // The temporary handle is closed before the result is examined, so it is released whether
        // the method returns true, returns false or throws.
        cr_pkey_close(pNewKeyHandle[0]);
        // ERR_BAD_SIGN means the signature did not match and becomes false. Every other failure
        // code is an error and is thrown.
        if (result == ERR_OK.value()) {
            return true;
        } else
            if (result == ERR_BAD_SIGN.value()) {
                return false;
            } else {
                throw new BicryptException(result);
            }
    }

    /**
     * Проверка подписи данных.
     *
     * @param pubKey
     *            Открытый ключ.
     * @param buffer
     *            Данные.
     * @param sign
     *            Подпись данных.
     * @return {@code true}, если проверка пройдена, {@code false} в противном случае.
     */
    public boolean checkBuffer(BicryptPublicKey pubKey, byte[] buffer, byte[] sign) throws BicryptException {
        return checkBuffer(pubKey.getPublicKeyHandle(), buffer, sign);
    }

    /**
     * Проверка подписи хэша.
     *
     * @param pubKeyHandle
     *            Дескриптор открытого ключа, полученный от вызова одного из следующих методов:
     *            {@link #getBicrPubKeyHandle(byte[], String)}, {@link #getX509PubKeyHandle(byte[], String, PublicKeyParamSet)}.
     * @param hash
     *            Хэш.
     * @param sign
     *            Подпись хэша.
     *
     * @return {@code true}, если проверка пройдена, {@code false} в противном случае.
     */
    public boolean checkHash(long pubKeyHandle, byte[] hash, byte[] sign) throws BicryptException {
        // Same rebuild as checkBuffer: a temporary handle is made from the key's info and
        // parameter set, and the caller's handle stays open.
        PublicKeyInfo pkeyInfo = pubKeyInfo(pubKeyHandle);

        int result;
        long[] pNewKeyHandle = new long[]{0};
        PublicKeyParamSet paramSet = getPublicKeyParamSet(pubKeyHandle);

        byte[] x509Key;
        switch (paramSet) {
            case Test:
            case A:
            case B:
            case C:
            case XchA:
            case XchB:
            case KSB_S_B:
            case A_TK26_256:
            case B_TK26_256:
            case C_TK26_256:
            case D_TK26_256:
            case A_2001_TK26_256:
            case B_2001_TK26_256:
            case C_2001_TK26_256:
            case X_2001_TK26_256:
            case Y_2001_TK26_256:
                x509Key = new byte[SHORT_PUBKEY_LENGTH];
                // Same split layout as in checkBuffer: bytes 0 to 31 and 64 to 95 form the 64-byte
                // key.
                System.arraycopy(pkeyInfo.getValue(), 0, x509Key, 0, (SHORT_PUBKEY_LENGTH / 2));
                System.arraycopy(pkeyInfo.getValue(), SHORT_PUBKEY_LENGTH, x509Key, (SHORT_PUBKEY_LENGTH / 2), (SHORT_PUBKEY_LENGTH / 2));
                break;
            case A_TK26_512:
            case B_TK26_512:
            case C_TK26_512:
            case TEST_2012:
                x509Key = new byte[LONG_PUBKEY_LENGTH];
                System.arraycopy(pkeyInfo.getValue(), 0, x509Key, 0, LONG_PUBKEY_LENGTH);
                break;
            default:
                throw new BicryptException(ERR_BAD_PARAM);
        }

        result = cr_pkey_load(0, x509Key, x509Key.length, pkeyInfo.getKeyIdent(), paramSet.letter(), pNewKeyHandle);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        result = cr_check_hash(0, pNewKeyHandle[0], hash, hash.length, sign, sign.length);
        // Closed before the result is examined, so the temporary handle is released on all three
        // outcomes.
        cr_pkey_close(pNewKeyHandle[0]);
        // A mismatched signature gives false; any other failure code is thrown.
        if (result == ERR_OK.value()) {
            return true;
        } else
            if (result == ERR_BAD_SIGN.value()) {
                return false;
            } else {
                throw new BicryptException(result);
            }
    }

    /**
     * Проверка подписи хэша.
     *
     * @param pubKey
     *            Открытый ключ.
     * @param hash
     *            Хэш.
     * @param sign
     *            Подпись хэша.
     *
     * @return {@code true}, если проверка пройдена, {@code false} в противном случае.
     */
    public boolean checkHash(BicryptPublicKey pubKey, byte[] hash, byte[] sign) throws BicryptException {
        return checkHash(pubKey.getPublicKeyHandle(), hash, sign);
    }

    /**
     * Проверка подписи файла.
     * @param libHandle
     *            Дескриптор открытого сеанса.
     * @param hBok
     *            Дескриптор справочника открытых ключей.
     * @param fileName
     *            Имя файла, подпись которого проверяется.
     * @param signNumber
     *            Номер подписи.
     * @param userIdent
     *            Идентификатор пользователя, поставившего подпись под файлом.
     * @param deleteSign
     *            Если равно {@code true}, то подпись удаляется из файла.
     * @return Код результата.
     */
    public int checkFile(long libHandle, long hBok, String fileName, int signNumber, StringBuffer userIdent, boolean deleteSign) {
        // Returns the raw result code instead of throwing. deleteSign is passed as 1 or 0.
        return cr_check_file(libHandle, hBok, fileName, signNumber, (deleteSign) ? 1 : 0, userIdent);
    }

    /**
     * Генерация ключа пользователя.
     *
     * @param libHandle
     *            Дескриптор открытого сеанса.
     * @param userIdent
     *            Идентификатор пользователя.
     * @param keyStorageType
     *            Тип хранилища ключа (файловая система или ТМ).
     * @param mode
     *            Режим генерации ключа.
     * @param confidentFilename
     *            Полное имя файла с ключом пользователя.
     */
    public KeyPairParams genKeys(long libHandle, String userIdent, KeyStorageType keyStorageType, int mode, String confidentFilename) {
        int result;
        long[] pubKeyHandle = new long[]{0};
        int[] tmNumberLength = new int[]{MAX_TM_NUMBER_LENGTH};
        byte[] tmNumber = new byte[tmNumberLength[0]];
        // The password buffer is handed to the library, and whatever it holds afterwards is
        // returned with the key.
        StringBuffer password = new StringBuffer();

        switch (keyStorageType) {
            case FileSystem:
                result = cr_gen_keypair(libHandle, password, confidentFilename, pubKeyHandle, userIdent);
                break;
            case Tm:
            // Tm and SmartCard share the token call. The marker it writes is not returned.
            case SmartCard:
                result = cr_gen_elgkey_ext(libHandle, userIdent, new StringBuffer(), null, new int[]{0}, mode,
                                           pubKeyHandle, tmNumber, tmNumberLength);
                break;
            default:
                throw new IllegalArgumentException("Неизвестный тип ключевого носителя: " + keyStorageType);
        }

        // Library failures are returned in the result code, not thrown.
        return new KeyPairParams(pubKeyHandle[0], password.toString(), confidentFilename, result);
    }

    /**
     * Генерация ключей пользователя для схемы КСБ-С.
     *
     * @param libHandle
     *            Дескриптор открытого сеанса.
     * @param userIdent
     *            Идентификатор пользователя.
     * @param onTm
     *            Ключевой носитель ТМ?
     * @param mode
     *            Режим генерации ключа.
     * @param confidentFilename
     *            Полное имя файла с ключом пользователя.
     */
    public KeyPairParams genKeys_Ksb_S(long libHandle, String userIdent,
                                       boolean onTm, int mode, String confidentFilename) {
        int result;
        long[] pubKeyHandle = new long[]{0};
        int[] tmNumberLength = new int[]{MAX_TM_NUMBER_LENGTH};
        byte[] tmNumber = new byte[tmNumberLength[0]];
        // The private key buffer starts at 66 bytes. The bytes the library reports are written to
        // confidentFilename.
        int[] privateKeyBufLength = new int[]{66};
        byte[] privateKeyBuf = new byte[privateKeyBufLength[0]];
        StringBuffer password = new StringBuffer();
        byte[] privateKeyBufRet;

        if (onTm) {
            result = cr_gen_elgkey_ext(libHandle, userIdent, new StringBuffer(), null, new int[]{0}, mode,
                                       pubKeyHandle, tmNumber, tmNumberLength);
        } else {
            result = cr_gen_elgkey(libHandle, password, privateKeyBuf, privateKeyBufLength, pubKeyHandle,
                                   userIdent, null, null);
            // The key file is written only when generation succeeded.
            if (result == ERR_OK.value()) {
                privateKeyBufRet = copyArray(privateKeyBuf, privateKeyBufLength[0]);
                writeFile(privateKeyBufRet, confidentFilename);
            }
        }

        return new KeyPairParams(pubKeyHandle[0], password.toString(), confidentFilename, result);
    }

    /**
     * Активация запасного ключа.
     *
     * @param libHandle
     *            Дескриптор открытого сеанса.
     */
    public BicryptResultInfo activateReserveKey(long libHandle) {
        int result;
        int[] tmNumberLength = new int[]{MAX_TM_NUMBER_LENGTH};
        byte[] tmNumber = new byte[tmNumberLength[0]];
        result = cr_change_elgkey(libHandle, tmNumber, tmNumberLength);
        // Trimmed to the reported length whatever the result code is.
        byte[] tmNumberRet = copyArray(tmNumber, tmNumberLength[0]);

        return new BicryptResultInfo(result, tmNumberRet);
    }

    /**
     * Генерация ключа пользователя на основе мастер ключа.
     * @param libHandle Дескриптор открытого сеанса.
     * @param userIdent Идентификатор пользователя.
     * @param masterKey Мастер ключ, полученный при помощи метода {@link #installMasterKey(long, byte[])}.
     * @param confidentFilename Полное имя файла с ключом пользователя.
     * @param mode Режим генерации ключа.
     * @param onTm С использованием токена ТМ или в файл.
     * @throws BicryptException
     */
    public KeyPairMKParams genKeysMK(long libHandle, String userIdent,
                                     byte[] masterKey, String confidentFilename,
                                     int mode, boolean onTm) throws BicryptException {
        int result;
        long[] pubKeyHandle = new long[]{0};
        // masterKey must not be null, since its length is read in both branches.
        int[] tmNumberBufLength = new int[]{MAX_TM_NUMBER_LENGTH};
        byte[] tmNumberBuf = new byte[tmNumberBufLength[0]];
        String tmNumber = "";

        if (onTm) {
            result = cr_gen_elgkey_mk_ext(libHandle, userIdent, masterKey, masterKey.length, null, null, mode,
                                          pubKeyHandle, tmNumberBuf, tmNumberBufLength);
            try {
                // The marker is decoded as CP866 from the length the library reports.
                tmNumber = new String(tmNumberBuf, 0, tmNumberBufLength[0], "CP866");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("CP866 unsupported encoding");
                throw new BicryptException(ERR_BAD_PARAM, "CP866 unsupported encoding");
            }
        } else {
            result = cr_gen_keypair_mk(libHandle, masterKey, masterKey.length, confidentFilename, pubKeyHandle,
                                       userIdent);
        }

        // On failure the returned params carry a zero handle and an empty marker.
        if (result == ERR_OK.value()) {
            return new KeyPairMKParams(pubKeyHandle[0], tmNumber, result);
        } else {
            return new KeyPairMKParams(0, "", result);
        }
    }

    /**
     * Генерация ключей пользователя на основе мастер ключа для схемы КСБ-С.
     * @param libHandle Дескриптор открытого сеанса.
     * @param userIdent Идентификатор пользователя.
     * @param masterKey Мастер ключ, полученный при помощи метода {@link #installMasterKey(long, byte[])}.
     * @param confidentFilename Полное имя файла с ключом пользователя.
     * @param mode Режим генерации ключа.
     * @param onTm С использованием токена ТМ или в файл.
     * @throws BicryptException
     */
    public KeyPairMKParams genKeysMK_Ksb_S(long libHandle, String userIdent,
                                           byte[] masterKey, String confidentFilename,
                                           int mode, boolean onTm) throws BicryptException {
        int result;
        long[] pubKeyHandle = new long[]{0};
        int[] tmNumberBufLength = new int[]{MAX_TM_NUMBER_LENGTH};
        byte[] tmNumberBuf = new byte[tmNumberBufLength[0]];
        int[] privateKeyBufLength = new int[]{66};
        byte[] privateKeyBuf = new byte[privateKeyBufLength[0]];
        String tmNumber = "";

        if (onTm) {
            result = cr_gen_elgkey_mk_ext(libHandle, userIdent, masterKey, masterKey.length, null, null, mode,
                                          pubKeyHandle, tmNumberBuf, tmNumberBufLength);
            try {
                tmNumber = new String(tmNumberBuf, 0, tmNumberBufLength[0], "CP866");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("CP866 unsupported encoding");
                throw new BicryptException(ERR_BAD_PARAM, "CP866 unsupported encoding");
            }
        } else {
            result = cr_gen_elgkey_mk(libHandle, masterKey, masterKey.length, privateKeyBuf, privateKeyBufLength,
                                      pubKeyHandle, userIdent, null, null);
            // The key file is written only when generation succeeded.
            if (result == ERR_OK.value()) {
                byte[] privateKeyBufRet = copyArray(privateKeyBuf, privateKeyBufLength[0]);
                writeFile(privateKeyBufRet, confidentFilename);
            }
        }

        if (result == ERR_OK.value()) {
            return new KeyPairMKParams(pubKeyHandle[0], tmNumber, result);
        } else {
            return new KeyPairMKParams(0, "", result);
        }
    }

    /**
     * Получение информации из открытого ключа.
     *
     * @param pubKeyHandle
     *            Дескриптор открытого ключа.
     */
    public PublicKeyInfo pubKeyInfo(long pubKeyHandle) throws BicryptException {
        StringBuffer userIdent = new StringBuffer();
        // The full 256-byte buffer is returned whatever length is reported. checkBuffer and
        // checkHash read the key halves at fixed offsets inside it.
        int[] pubKeyBufLength = new int[]{BCRY_PUBKEY_LENGTH};
        byte[] pubKeyBuf = new byte[pubKeyBufLength[0]];

        int result;
        result = cr_pkey_getinfo(pubKeyHandle, userIdent, pubKeyBuf, pubKeyBufLength);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        return new PublicKeyInfo(userIdent.toString(), pubKeyBuf);
    }

    /**
     * Получение дескриптора открытого ключа Биркрипт.
     *
     * @param bicrPubKey
     *            Массив байт открытого ключа Биркрипт.
     * @param userIdent
     *            Идентификатор пользователя.
     *
     * @return Дескриптор открытого ключа Биркрипт.
     */
    public long getBicrPubKeyHandle(byte[] bicrPubKey, String userIdent) throws BicryptException {
        // Only raw keys of exactly BCRY_PUBKEY_LENGTH (256) bytes are accepted. Anything else
        // fails before the library is called.
        if (bicrPubKey == null) {
            throw new IllegalArgumentException("pubKey = null");
        } else
            if (bicrPubKey.length != BCRY_PUBKEY_LENGTH) {
                throw new IllegalArgumentException("pubKey wrong param size");
            }

        byte[] userIdentBuf;
        try {
            // A null userIdent throws NullPointerException here, before any library call.
            byte[] stringBytes = userIdent.getBytes("CP866");
            // The extra byte stays zero and ends the identifier for the library. A three-character
            // identifier becomes its three CP866 bytes followed by 0.
            userIdentBuf = new byte[stringBytes.length + 1];
            System.arraycopy(stringBytes, 0, userIdentBuf, 0, stringBytes.length);
        } catch (UnsupportedEncodingException ex) {
            System.out.println("CP866 unsupported encoding");
            throw new BicryptException(ERR_BAD_PARAM, "CP866 unsupported encoding");
        }

        long[] pkeyHandle = new long[]{0};
        int result;
        result = cr_pkey_put(bicrPubKey, userIdentBuf, pkeyHandle);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        return pkeyHandle[0];
    }

    /**
     * Получение дескриптора открытого ключа.
     *
     * @param x509PubKey
     *            Массив байт открытого ключа.
     * @param userIdent
     *            Идентификатор пользователя.
     * @param paramSet
     *            Параметры открытого ключа.
     *
     * @return Дескриптор открытого ключа.
     */
    public long getX509PubKeyHandle(byte[] x509PubKey, String userIdent, PublicKeyParamSet paramSet) throws BicryptException {
        if (x509PubKey == null) {
            throw new IllegalArgumentException("pubKey = null");
        }

        // Unlike getBicrPubKeyHandle, the length is not checked here. The whole array and its
        // length go to the library together with the letter of the set.
        long[] pkeyHandle = new long[]{0};
        int result;
        result = cr_pkey_load(0, x509PubKey, x509PubKey.length, userIdent, paramSet.letter(), pkeyHandle);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
        return pkeyHandle[0];
    }

    /**
     * Освобождение дескриптора открытого ключа.
     * @param pubKeyHandle Дескриптор открытого ключа.
     * @throws BicryptException
     */
    public void freePubKeyHandle(long pubKeyHandle) throws BicryptException {
        // A zero handle is rejected with an exception, unlike the close methods in this class,
        // which return quietly on zero.
        if (pubKeyHandle == 0) {
            throw new IllegalArgumentException("pubKeyHandle = null");
        }

        int result;
        result = cr_pkey_close(pubKeyHandle);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Инициализирует вычисление хэша.
     *
     * @return Хэндл структуры, содержащей промежуточное значение хэша.
     */
    public long openHash() throws BicryptException {
        long[] hash_struct = new long[]{0};
        int result;
        result = cr_hash_open(hash_struct);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
        return hash_struct[0];
    }

    /**
     * Продолжает вычисление хэша.
     *
     * @param hashStruct Дескриптор структуры, содержащей промежуточное значение хэша.
     * @param buffer     Исходный блок данных.
     * @param length     Длина блока.
     */
    public void calcHash(long hashStruct, byte[] buffer, int length) throws BicryptException {
        int result = cr_hash_calc(hashStruct, buffer, length);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Возвращает хэш.
     *
     */
    public byte[] returnHash(long hashStruct) throws BicryptException {
        byte[] hash;
        // The first attempt assumes a SHORT_HASH_LENGTH (32) digest, with one retry at the size
        // reported on ERR_MORE_DATA.
        int[] hashLength = new int[]{SHORT_HASH_LENGTH};
        hash = new byte[hashLength[0]];
        int result;
        result = cr_hash_return(hashStruct, hash, hashLength);
        if (result == ERR_MORE_DATA.value()) {
            hash = new byte[hashLength[0]];
            result = cr_hash_return(hashStruct, hash, hashLength);
        }

        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        return hash;
    }

    /**
     * Освобождает выделенные ресурсы.
     *
     * @param hashStruct Дескриптор структуры, содержащей промежуточное значение хэша.
     */
    public void closeHash(long hashStruct) throws BicryptException {
        int result = cr_hash_close(hashStruct);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Возвращает хэш переданного буфера данных.
     *
     * @param buffer Блок памяти.
     * @param length Размер блока памяти для вычисления хэша.
     * @param paramSet Задает часть параметров алгоритма хэширования.
     *
     * @return Хэш.
     */
    private byte[] getHash(byte[] buffer, int length, DigestParamSet paramSet) throws BicryptException {
        byte[] hash;
        // length may not exceed buffer.length; both checks run before a hash structure is opened.
        if (buffer == null) {
            throw new IllegalArgumentException("buffer = null");
        } else
            if (buffer.length < length) {
                throw new IllegalArgumentException("buffer.length < length");
            }

        long hash_struct = openHash();
        try {
            // The parameter set is applied after open and before any data is fed in.
            setDigestParamSet(hash_struct, paramSet);
            calcHash(hash_struct, buffer, length);
            hash = returnHash(hash_struct);
        } finally {
            closeHash(hash_struct);
        }

        return hash;
    }

    /**
     * Возвращает хэш переданного буфера данных.
     *
     * @param buffer Блок памяти.
     * @param paramSet Задает часть параметров алгоритма хэширования.
     *
     * @return Хэш.
     */
    public byte[] getHash(byte[] buffer, DigestParamSet paramSet) throws BicryptException {
        return getHash(buffer, buffer.length, paramSet);
    }

    /**
     * Получение маркера токена.
     *
     * @param libHandle
     *            Дескриптор открытого сеанса.
     *
     */
    public BicryptResultInfo getTmNumber(long libHandle) throws BicryptException {
        int result;
        String value = null;
        int[] tmn_blen = new int[]{MAX_TM_NUMBER_LENGTH};
        byte[] tm_number = new byte[tmn_blen[0]];

        result = cr_get_tm_number(libHandle, tm_number, tmn_blen);
        // The marker is returned as a hex string. On failure the value is null and only the result
        // code is set.
        if (result == ERR_OK.value()) {
            byte[] tm_number_ret = copyArray(tm_number, tmn_blen[0]);
            value = byteArrayToHexString(tm_number_ret, true, false);
        }
        return new BicryptResultInfo(result, value);
    }

    /**
     * Генерирует базовый ключ и записывает на выбранный носитель.
     *
     * @param libHandle
     *            Дескриптор открытого сеанса.
     * @param carrier
     *            Тип хранилища ключа.
     * @param password
     *            Пароль для записи базового ключа.
     */
    public BicryptResultInfo createGK(long libHandle, KeyStorageType carrier, String password) {
        byte[] gkBuf;
        int[] gkBufLen;
        byte[] tmNumber;
        int[] tmNumberLen;

        // FileSystem receives the key in a 300-byte buffer and gets no marker. Tm gets a 100-byte
        // marker and no key buffer.
        switch (carrier) {
            case FileSystem:
                gkBuf = new byte[300];
                gkBufLen = new int[]{300};
                tmNumber = null;
                tmNumberLen = new int[]{0};
                break;
            case Tm:
                gkBuf = null;
                gkBufLen = new int[]{0};
                tmNumber = new byte[MAX_TM_NUMBER_LENGTH];
                tmNumberLen = new int[]{MAX_TM_NUMBER_LENGTH};
                break;
            // Any other storage type returns ERR_BAD_PARAM without calling the library.
            default:
                return new BicryptResultInfo(ERR_BAD_PARAM.value(), null);
        }

        int result;
        result = cms80.cr_gen_gk(libHandle, password, gkBuf, gkBufLen, tmNumber, tmNumberLen);

        byte[] value = null;
        // The output is trimmed to the reported length. On failure the value is null.
        if (result == ERR_OK.value()) {
            switch (carrier) {
                case FileSystem:
                    value = copyArray(gkBuf, gkBufLen[0]);
                    break;
                case Tm:
                    value = copyArray(tmNumber, tmNumberLen[0]);
                    break;
                case SmartCard:
                    value = null;
                    break;
            }
        }
        return new BicryptResultInfo(result, value);
    }

    /**
     * Копирует заданный ДСЧ базового ключа на ТМ.
     *
     * @param gkBuffer
     *            Генераторный ключ.
     */
    public BicryptResultInfo copyGkToTm(long libHandle, byte[] gkBuffer) {
        int result;
        int[] tmNumberLength = new int[]{MAX_TM_NUMBER_LENGTH};
        byte[] tmNumber = new byte[tmNumberLength[0]];
        // A null gkBuffer throws NullPointerException here. On failure the returned value is null.
        result = cr_gk_copy_tm(libHandle, gkBuffer, gkBuffer.length, tmNumber, tmNumberLength);
        byte[] value = null;
        if (result == ERR_OK.value()) {
            value = copyArray(tmNumber, tmNumberLength[0]);
        }
        return new BicryptResultInfo(result, value);
    }

    /**
     * Читает заданные ДСЧ и УЗ базового ключа с ТМ.
     *
     * @param libHandle
     *            Дескриптор открытого сеанса.
     */
    public BicryptResultInfo readGkFromTm(long libHandle) {
        int result;
        int[] tmNumberLength = new int[]{MAX_TM_NUMBER_LENGTH};
        byte[] tmNumber = new byte[tmNumberLength[0]];
        // The buffers are sized GK_SIZE (262) and UZ_SIZE (518), and both are trimmed to the
        // reported lengths.
        int[] gkLength = new int[]{GK_SIZE};
        byte[] gk = new byte[gkLength[0]];
        int[] uzLength = new int[]{UZ_SIZE};
        byte[] uz = new byte[uzLength[0]];

        result = cr_gk_read_tm(libHandle, gk, gkLength, uz, uzLength, tmNumber, tmNumberLength);
        Tuple2Params tuple = null;
        // On failure the tuple stays null and only the result code is set.
        if (result == ERR_OK.value()) {
            tuple = new Tuple2Params(copyArray(gk, gkLength[0]), copyArray(uz, uzLength[0]));
        }

        return new BicryptResultInfo(result, tuple);
    }

    /**
     * Генерация мастер ключа.
     */
    public byte[] createMasterKey() throws BicryptException {
        byte[] masterKey;
        int result;
        // The first attempt uses a 108-byte buffer. One retry follows on ERR_MORE_DATA, and the
        // result is trimmed to the reported length.
        int[] masterKeyLength = new int[]{108};
        masterKey = new byte[masterKeyLength[0]];

        result = cr_gen_masterkey(0, masterKey, masterKeyLength);
        if (result == ERR_MORE_DATA.value()) {
            masterKey = new byte[masterKeyLength[0]];
            result = cr_gen_masterkey(0, masterKey, masterKeyLength);
        }

        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        return copyArray(masterKey, masterKeyLength[0]);
    }

    /**
     * Установка мастер ключа.
     * @param masterKey Мастер ключ.
     * @return Установленный мастер ключ.
     * @throws BicryptException
     */
    public byte[] installMasterKey(long libHandle, byte[] masterKey) throws BicryptException {
        byte[] installedMasterKey;
        int result;
        // The first attempt uses a 150-byte buffer. One retry follows on ERR_MORE_DATA. The
        // trimmed result is the form that the MK methods take as masterKey.
        int[] installedMasterKeyLength = new int[]{150};
        installedMasterKey = new byte[installedMasterKeyLength[0]];

        result = cr_install_masterkey(libHandle, masterKey, masterKey.length, installedMasterKey, installedMasterKeyLength);
        if (result == ERR_MORE_DATA.value()) {
            installedMasterKey = new byte[installedMasterKeyLength[0]];
            result = cr_install_masterkey(libHandle, masterKey, masterKey.length, installedMasterKey, installedMasterKeyLength);
        }

        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        return copyArray(installedMasterKey, installedMasterKeyLength[0]);
    }

    /**
     * Вычисление общего секретного ключа Диффи-Хеллмана по секретному ключу отправителя и открытому ключу
     * получателя.
     *
     * @param libHandle
     *            Дескриптор открытого сеанса.
     * @param privateKeyHandle
     *            Дескриптор секретного ключа пользователя.
     * @param publicKeyHandle
     *            Дескриптор открытого ключа.
     */
    public long createDiffieHellmanKey(long libHandle, long privateKeyHandle, long publicKeyHandle) throws BicryptException {
        int result;
        long[] secretKeyHandle = new long[]{0};
        result = cr_load_pcrypt_key(libHandle, privateKeyHandle, publicKeyHandle, 0, secretKeyHandle);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
        return secretKeyHandle[0];
    }

    /**
     * Шифрование данных на секретном ключе.
     *
     * @param secretKeyHandle
     *            Дескриптор секретного ключа.
     * @param data
     *            Открытые данные.
     */
    public byte[] encryptBuffer(long secretKeyHandle, byte[] data) throws BicryptException {
        byte[] encrBuffer;
        // The first attempt assumes the ciphertext is at most ten bytes longer than the data, for
        // example 110 bytes for 100 bytes of input.
        int[] encrBufferLength = new int[]{data.length + 10};
        encrBuffer = new byte[encrBufferLength[0]];

        // The loop always runs at least once, so this initial value is never the one that gets
        // thrown.
        int result = ERR_BAD_PARAM.value();
        // Each ERR_MORE_DATA reallocates to the size the library reports and retries, up to 50
        // attempts. If the last attempt still asks for more, ERR_MORE_DATA is thrown. Any other
        // code stops the loop at once.
        for (int i = 0; i < 50; i++) {
            result = cr_buf_encode(secretKeyHandle, 1, data, data.length, encrBuffer, encrBufferLength);
            if (result == ERR_OK.value()) {
                break;
            } else
                if (result == ERR_MORE_DATA.value()) {
                    encrBuffer = new byte[encrBufferLength[0]];
                } else {
                    break;
                }
        }

        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        // Trimmed to the length the library reports, so the result carries no unused tail.
        return copyArray(encrBuffer, encrBufferLength[0]);
    }

    /**
     * Расшифрование данных.
     *
     * @param secretKeyHandle
     *            Дескриптор секретного ключа.
     * @param encrData
     *            Зашифрованные данные.
     *
     * @return Открытые данные.
     */
    public byte[] decryptBuffer(long secretKeyHandle, byte[] encrData) throws BicryptException {
        byte[] buffer;
        // The plaintext is first assumed to fit in as many bytes as the ciphertext. A single
        // ERR_MORE_DATA retry then uses the size the library reports.
        int[] bufferLength = new int[]{encrData.length};
        buffer = new byte[bufferLength[0]];

        int result;
        result = cr_buf_decode(secretKeyHandle, encrData, encrData.length, buffer, bufferLength);
        if (result == ERR_MORE_DATA.value()) {
            buffer = new byte[bufferLength[0]];
            result = cr_buf_decode(secretKeyHandle, encrData, encrData.length, buffer, bufferLength);
        }

        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        // Trimmed to the reported plaintext length.
        return copyArray(buffer, bufferLength[0]);
    }

    /**
     * Шифрование данных в режиме SSL на сессионном ключе.
     *
     * @param data
     *            Блок памяти на шифрование.
     *
     * @return Структура SessionKey, содержащая сессионный ключ и синхропосылку, а также зашифрованные данные.
     */
    public Tuple2Params encryptSslBuffer(byte[] data) throws BicryptException {
        // The library encrypts in place, so it works on a copy and the caller's data is left
        // unchanged.
        byte[] encBuffer = new byte[data.length];
        System.arraycopy(data, 0, encBuffer, 0, data.length);
        // The library fills the 8-byte IV and the 32-byte session key, and both are returned with
        // the ciphertext.
        byte[] iv = new byte[8];
        byte[] sessionKey = new byte[32];
        int result;

        result = cr_ssl_encrypt_data(0, encBuffer, encBuffer.length, iv, sessionKey);
        // Each ERR_MORE_DATA grows the buffer by ten bytes and copies the plaintext in again. The
        // loop has no upper bound on retries.
        while (result == ERR_MORE_DATA.value()) {
            encBuffer = new byte[encBuffer.length + 10];
            System.arraycopy(data, 0, encBuffer, 0, data.length);
            result = cr_ssl_encrypt_data(0, encBuffer, encBuffer.length, iv, sessionKey);
        }
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        // The whole buffer is returned. After one retry on 100 bytes of input, the returned array
        // is 110 bytes long.
        return new Tuple2Params(new SessionKey(sessionKey, iv), copyArray(encBuffer, encBuffer.length));
    }

    /**
     * Шифрование данных в режиме SSL на сессионном ключе.
     *
     * @param data
     *          Блок памяти на шифрование.
     * @param encryptionParamSet
     *          Набор параметров для функций SSL шифрования.
     *
     * @return Структура SessionKey, содержащая сессионный ключ и синхропосылку, а также зашифрованные данные.
     */
    public Tuple2Params encryptSslBuffer2(byte[] data, EncryptionParamSet encryptionParamSet) throws BicryptException {
        // Encryption happens in place on this copy, so the caller's array is unchanged and the
        // returned ciphertext is exactly as long as the input.
        byte[] encBuffer = new byte[data.length];
        System.arraycopy(data, 0, encBuffer, 0, data.length);
        byte[] iv = new byte[8];
        byte[] sessionKey = new byte[32];
        int[] ivLength = new int[]{iv.length};
        int[] sessionLength = new int[]{sessionKey.length};
        // The context buffer and the length arrays are passed for the library to fill. Only the
        // IV, the session key and the encrypted buffer are returned.
        byte[] ctx = new byte[100];
        int[] ctxLength = new int[]{100};

        int result = cr_ssl_encrypt_data2(0, encBuffer, encBuffer.length, encryptionParamSet.value(),
                                          iv, ivLength, sessionKey, sessionLength, ctx, ctxLength);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        return new Tuple2Params(new SessionKey(sessionKey, iv), copyArray(encBuffer, encBuffer.length));
    }

    /**
     * Шифрование сессионного ключа по открытому ключу получателя.
     *
     * @param sessionKey
     *            Сессионный ключ.
     * @param recipientPubKey
     *            Открытый ключ получателя.
     * @param publicKeyParamSet
     *            Набор параметров открытого ключа.
     *
     * @return Первое значение возвращаемого кортежа - структура SslEncryptionParameters, содержащая MAC,
     * UKM и открытый ключ отправителя,
     * второе значение кортежа - зашифрованный сессионный ключ.
     */
    public Tuple2Params encryptSslKey(byte[] sessionKey, byte[] recipientPubKey, PublicKeyParamSet publicKeyParamSet) throws BicryptException {
        // All output sizes are fixed here: a 32-byte wrapped key, a 4-byte MAC, an 8-byte UKM and
        // a 64-byte ephemeral key.
        byte[] encryptedKey = new byte[32];
        byte[] mac = new byte[4];
        byte[] ukm = new byte[8];
        byte[] ephemeralPubKey = new byte[SHORT_PUBKEY_LENGTH];

        int result;
        result = cr_ssl_encrypt_key(0, encryptedKey, mac, sessionKey, ukm, recipientPubKey, publicKeyParamSet.letter(),
                                    ephemeralPubKey);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
        return new Tuple2Params(new SslEncryptionParameters(mac, ukm, ephemeralPubKey), encryptedKey);
    }

    /**
     * Шифрование сессионного ключа по открытому ключу получателя.
     *
     * @param sessionKey
     *            Сессионный ключ.
     * @param recipientPubKey
     *            Открытый ключ получателя.
     * @param publicKeyParamSet
     *            Набор параметров открытого ключа.
     * @param diversifyAlgSet
     *            Набор параметров алгоритма диверсификации.
     *
     * @return Первое значение возвращаемого кортежа - структура SslEncryptionParameters, содержащая MAC,
     * UKM и открытый ключ отправителя,
     * второе значение кортежа - зашифрованный сессионный ключ.
     */
    public Tuple2Params encryptSslKey2(byte[] sessionKey, byte[] recipientPubKey,
        PublicKeyParamSet publicKeyParamSet, DiversifyAlgSet diversifyAlgSet) throws BicryptException {

        byte[] encryptedKey = new byte[32];
        int[] encryptedKeyLength = new int[]{32};
        byte[] mac = new byte[4];
        int[] macLength = new int[]{4};
        byte[] ukm = new byte[8];
        int[] ukmLength = new int[]{8};
        // The ephemeral key buffer is sized for the longest form and cut down below once the
        // parameter set is known.
        byte[] ephemeralPubKey = new byte[LONG_PUBKEY_LENGTH];
        int[] ephemeralPubKeyLength = new int[]{LONG_PUBKEY_LENGTH};

        int result = cr_ssl_encrypt_key2(0, sessionKey, sessionKey.length, recipientPubKey, -1, publicKeyParamSet.letter(),
                        diversifyAlgSet.value(), mac, macLength, ukm, ukmLength, ephemeralPubKey, ephemeralPubKeyLength,
                        encryptedKey, encryptedKeyLength);

        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        // The 256-bit sets keep the first SHORT_PUBKEY_LENGTH (64) bytes of the ephemeral key.
        // Every other set keeps all 128.
        int realEphemeralPubKeyLength = LONG_PUBKEY_LENGTH;
        switch (publicKeyParamSet) {
            case Test:
            case A:
            case B:
            case C:
            case XchA:
            case XchB:
            case KSB_S_B:
            case A_TK26_256:
            case B_TK26_256:
            case C_TK26_256:
            case D_TK26_256:
            case A_2001_TK26_256:
            case B_2001_TK26_256:
            case C_2001_TK26_256:
            case X_2001_TK26_256:
            case Y_2001_TK26_256:
                realEphemeralPubKeyLength = SHORT_PUBKEY_LENGTH;
                break;
            default:
                break;
        }
        byte[] realEphemeralPubKey = new byte[realEphemeralPubKeyLength];
        System.arraycopy(ephemeralPubKey, 0, realEphemeralPubKey, 0, realEphemeralPubKeyLength);
        return new Tuple2Params(new SslEncryptionParameters(mac, ukm, realEphemeralPubKey), encryptedKey);
    }

    /**
     * Расшифрование данных в режиме SSL.
     *
     * @param privateKeyHandle
     *            Дескриптор секретного ключа получателя.
     * @param encryptedData
     *            Зашифрованные данные.
     * @param params
     *            Набор параметров SSL шифрования.
     * @param iv
     *            Синхропосылка сессионного ключа.
     * @param encryptedSessionKey
     *            Зашифрованный сессионный ключ.
     */
    public byte[] decryptSslBuffer(long privateKeyHandle, byte[] encryptedData, SslEncryptionParameters params, byte[] iv, byte[] encryptedSessionKey)
        throws BicryptException {
        // Decryption happens in place on a copy, so encryptedData is unchanged and the plaintext
        // has the same length as the ciphertext.
        byte[] decryptedBuffer = new byte[encryptedData.length];
        System.arraycopy(encryptedData, 0, decryptedBuffer, 0, encryptedData.length);

        int result;
        result = cr_ssl_decrypt_data(privateKeyHandle, params.getMac(), encryptedSessionKey, params.getEphemeralPubKey(),
                                     params.getUkm(), iv, decryptedBuffer, decryptedBuffer.length);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
        return decryptedBuffer;
    }

    /**
     * Расшифрование данных в режиме SSL.
     *
     * @param privateKeyHandle
     *            Дескриптор секретного ключа получателя.
     * @param encryptedData
     *            Зашифрованные данные.
     * @param params
     *            Набор параметров SSL шифрования.
     * @param iv
     *            Синхропосылка сессионного ключа.
     * @param encryptedSessionKey
     *            Зашифрованный сессионный ключ.
     * @param encryptionParamSet
     *            Набор параметров для функций SSL шифрования.
     * @return Расшифрованные данные.
     * @throws BicryptException
     */
    public byte[] decryptSslBuffer2(long privateKeyHandle, byte[] encryptedData, SslEncryptionParameters params,
                                   byte[] iv, byte[] encryptedSessionKey, EncryptionParamSet encryptionParamSet) throws BicryptException {
        int ctxLength[] = new int[]{100};
        byte[] ctx = new byte[ctxLength[0]];
        // Decrypted in place on a copy, as in decryptSslBuffer, so encryptedData is unchanged.
        byte[] decryptedBuffer = new byte[encryptedData.length];
        System.arraycopy(encryptedData, 0, decryptedBuffer, 0, encryptedData.length);
        int result = cr_ssl_decrypt_data2(privateKeyHandle, params.getMac(), params.getMac().length, encryptedSessionKey,
                       encryptedSessionKey.length, params.getEphemeralPubKey(), params.getEphemeralPubKey().length,
                       params.getUkm(), params.getUkm().length, iv, iv.length, decryptedBuffer, decryptedBuffer.length,
                       2, encryptionParamSet.value(), ctx, ctxLength);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        return decryptedBuffer;
    }

    /**
     * Расшифрование данных в режиме SSL.
     *
     * @param encryptedData
     *            Зашифрованные данные.
     * @param iv
     *            Синхропосылка сессионного ключа.
     * @param encryptedSessionKey
     *            Зашифрованный сессионный ключ.
     *
     * @return Расшифрованные данные.
     */
    public byte[] decryptCloudSslBuffer(byte[] encryptedData, byte[] iv, byte[] encryptedSessionKey) throws BicryptException {
        // Decrypted in place on a copy; the input array is left as it was and the output has the
        // same length.
        byte[] decryptedBuffer = new byte[encryptedData.length];
        System.arraycopy(encryptedData, 0, decryptedBuffer, 0, encryptedData.length);

        int result = cr_ssl_cloud_decrypt_data(encryptedSessionKey, iv, decryptedBuffer, decryptedBuffer.length);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
        return decryptedBuffer;
    }

    /**
     * Расшифрование данных в режиме SSL.
     *
     * @param encryptedData
     *            Зашифрованные данные.
     * @param iv
     *            Синхропосылка сессионного ключа.
     * @param encryptedSessionKey
     *            Зашифрованный сессионный ключ.
     * @param encryptionParamSet
     *            Набор параметров для функций SSL шифрования.
     *
     * @return Расшифрованные данные.
     */
    public byte[] decryptCloudSslBuffer2(byte[] encryptedData, byte[] iv,
                            byte[] encryptedSessionKey, EncryptionParamSet encryptionParamSet) throws BicryptException {
        // The copy below is decrypted in place. The 100-byte context buffer is only filled by the
        // library and is not returned.
        byte[] decryptedBuffer = new byte[encryptedData.length];
        byte[] ctx = new byte[100];
        int[] ctxLength = new int[]{100};

        System.arraycopy(encryptedData, 0, decryptedBuffer, 0, encryptedData.length);
        int result = cr_ssl_cloud_decrypt_data2(encryptedSessionKey, encryptedSessionKey.length, iv, iv.length,
                decryptedBuffer, decryptedBuffer.length, encryptionParamSet.value(), ctx, ctxLength);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
        return decryptedBuffer;
    }

    /**
     * Создание нового сеанса работы со справочником.
     *
     * @param baseName       Полное имя файла с базой открытых ключей.
     * @param commentLen     Длина комментария.
     * @param modify         Признак доступа к базе данных (true - для чтения и записи, false - только для чтения).
     * @param createNewIfOpenError
     *                       Если базу открыть не удалось, создать новый справочник?
     *
     * @return Дескриптор открытого справочника.
     */
    public long pkBaseOpen(String baseName, int commentLen, boolean modify, boolean createNewIfOpenError) throws BicryptException {
        long[] pkBaseHandle = new long[]{0};

        int result = cr_pkbase_open(baseName, commentLen, (modify) ? (1) : (0), pkBaseHandle);
        // Only ERR_OPEN_PUB triggers the fallback, and only when it is requested. The retry passes
        // no file name, comment length zero and write access, so the new directory is not tied to
        // baseName and pkBaseSave needs an explicit file name.
        if (result == ERR_OPEN_PUB.value() && createNewIfOpenError) {
            result = cr_pkbase_open(null, 0, 1, pkBaseHandle);
        }

        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        return pkBaseHandle[0];
    }

    /**
     * Создание нового сеанса работы со справочником.
     *
     * @param baseName       Полное имя файла с базой открытых ключей.
     * @param commentLen     Длина комментария.
     * @param modify         Признак доступа к базе данных (true - для чтения и записи, false - только для чтения).
     *
     * @return Дескриптор открытого справочника.
     */
    public long pkBaseOpen(String baseName, int commentLen, boolean modify) throws BicryptException {
        return pkBaseOpen(baseName, commentLen, modify, false);
    }

    /**
     * Сохраняет изменения в файле базы данных.
     *
     * @param pkBaseHandle
     *            Дескриптор открытого справочника.
     * @param fileName
     *            Имя файла справочника.
     */
    public void pkBaseSave(long pkBaseHandle, String fileName) throws BicryptException {
        // Both checks fail before the library is called.
        if (pkBaseHandle == 0) {
            throw new IllegalArgumentException("pkBaseHandle = 0");
        }

        if (fileName == null || "".equals(fileName)) {
            throw new IllegalArgumentException("fileName is empty");
        }

        int result;
        result = cr_pkbase_save(pkBaseHandle, fileName);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Добавляет открытый ключ pubKeyHandle в справочник pkBaseHandle.
     *
     * @param pkBaseHandle
     *              Дескриптор открытого справочника.
     * @param pubKeyHandle
     *              Дескриптор открытого ключа, полученный от вызова метода {@link #getX509PubKeyHandle(byte[], String, PublicKeyParamSet)}
     * @param comment
     *              Комментарий о добавляемом ключе.
     */
    public void pkBaseAdd(long pkBaseHandle, long pubKeyHandle, byte[] comment) throws BicryptException {
        int commentLength;

        // A null comment is passed on as null with length zero.
        if (comment != null) {
            commentLength = comment.length;
        } else {
            commentLength = 0;
        }

        int result = cr_pkbase_add(pkBaseHandle, pubKeyHandle, comment, commentLength);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Добавляет открытый ключ pubKey в справочник pkBaseHandle.
     *
     * @param pkBaseHandle
     *              Дескриптор открытого справочника.
     * @param pubKeyIdent
     *              Идентификатор владельца открытого ключа.
     * @param pubKey
     *              Массив байт открытого ключа.
     * @param comment
     *              Комментарий о добавляемом ключе.
     */
    public void pkBaseAdd(long pkBaseHandle, String pubKeyIdent, byte[] pubKey, byte[] comment) throws BicryptException {
        // getBicrPubKeyHandle throws on failure. This check therefore only skips a zero handle
        // returned with success, which freePubKeyHandle would reject.
        long pubKeyHandle = getBicrPubKeyHandle(pubKey, pubKeyIdent);
        if (pubKeyHandle != 0) {
            try {
                pkBaseAdd(pkBaseHandle, pubKeyHandle, comment);
            } finally {
                // Freed in finally, so the temporary handle is released even when the add throws.
                freePubKeyHandle(pubKeyHandle);
            }
        }
    }

    /**
     * Поиск в базе справочника.
     *
     * Ищет открытый ключ пользователя с идентификатором pubKeyIdent в базе pkBaseHandle.
     *
     * @param pkBaseHandle
     *              Дескриптор открытого справочника.
     * @param pubKeyIdent
     *              Идентификатор владельца открытого ключа.
     * @param comment
     *              Строка для хранения информации об открытом ключе.
     *
     * @return Дескриптор соответствующего публичного ключа.
     */
    public long pkBaseFind(long pkBaseHandle, String pubKeyIdent, StringBuffer comment) throws BicryptException {
        String strCom;
        int result;
        // The comment buffer holds up to 200 bytes; only the length reported by the library is
        // decoded.
        int[] comLength = new int[]{200};
        byte[] commentBuf = new byte[comLength[0]];
        long[] pubKeyHandle = new long[]{0};

        result = cr_pkbase_find(pkBaseHandle, pubKeyIdent, commentBuf, comLength, pubKeyHandle);
        // ERR_SIGN_NO_REG means the identifier is not in the directory. The comment is cleared and
        // 0 is returned instead of an exception.
        if (result == ERR_SIGN_NO_REG.value()) {
            comment.delete(0, comment.length());
            return 0;
        } else
            if (result != ERR_OK.value()) {
                throw new BicryptException(result);
            }

        try {
            strCom = new String(commentBuf, 0, comLength[0], "CP866");
        } catch (UnsupportedEncodingException ex) {
            System.out.println("CP866 unsupported encoding");
            throw new BicryptException(ERR_BAD_PARAM, "CP866 unsupported encoding");
        }
        // The text is appended rather than replacing the buffer's contents, so anything already in
        // the caller's buffer stays in front of it.
        comment.append(strCom);

        return pubKeyHandle[0];
    }

    /**
     * Первый поиск в базе справочника.
     *
     * @param pkBaseHandle
     *              Дескриптор открытого справочника.
     * @param comment
     *              Строка для хранения информации об открытом ключе.
     *
     * @return Дескриптор соответствующего публичного ключа.
     */
    public long pkBaseFindFirst(long pkBaseHandle, StringBuffer comment) throws BicryptException {
        String strCom;
        int result;
        // Same 200-byte comment capacity as pkBaseFind.
        int[] comLength = new int[]{200};
        byte[] commentBuf = new byte[comLength[0]];
        long[] pubKeyHandle = new long[]{0};

        result = cr_pkbase_findfirst(pkBaseHandle, pubKeyHandle, commentBuf, comLength);
        // Treated as no key found, as in pkBaseFind: the comment is cleared and 0 is returned.
        if (result == ERR_SIGN_NO_REG.value()) {
            comment.delete(0, comment.length());
            return 0;
        } else
            if (result != ERR_OK.value()) {
                throw new BicryptException(result);
            }

        try {
            strCom = new String(commentBuf, 0, comLength[0], "CP866");
        } catch (UnsupportedEncodingException ex) {
            System.out.println("CP866 unsupported encoding");
            throw new BicryptException(ERR_BAD_PARAM, "CP866 unsupported encoding");
        }
        // Appended, so the caller's buffer keeps any earlier contents.
        comment.append(strCom);

        return pubKeyHandle[0];
    }

    /**
     * Последующий поиск в базе справочника.
     *
     * Возвращает информацию об очередном ключе справочника.
     *
     * @param pkBaseHandle
     *              Дескриптор открытого справочника.
     * @param comment
     *              Буфер для хранения информации об открытом ключе.
     *
     * @return Дескриптор соответствующего открытого ключа.
     */
    public long pkBaseFindNext(long pkBaseHandle, StringBuffer comment) throws BicryptException {
        String strCom;
        int result;
        // 288 is the same value as BOK_RECORD_LENGTH.
        int[] comLength = new int[]{288};
        byte[] commentBuf = new byte[comLength[0]];
        long[] pubKeyHandle = new long[]{0};

        result = cr_pkbase_findnext(pkBaseHandle, pubKeyHandle, commentBuf, comLength);
        // Unlike pkBaseFind, the end of the directory (ERR_SIGN_NO_REG) is thrown like any other
        // error: BicryptBOK ends its enumeration on it.
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        try {
            strCom = new String(commentBuf, 0, comLength[0], "CP866");
        } catch (UnsupportedEncodingException ex) {
            System.out.println("CP866 unsupported encoding");
            throw new BicryptException(ERR_BAD_PARAM, "CP866 unsupported encoding");
        }
        // Appended, so the caller's buffer keeps any earlier contents.
        comment.append(strCom);

        return pubKeyHandle[0];
    }

    /**
     * Закрывает базу данных справочника.
     *
     * @param pkBaseHandle
     *              Дескриптор открытого справочника.
     */
    public void pkBaseClose(long pkBaseHandle) throws BicryptException {
        // Zero is a no-op, so this can be called for a directory that never opened.
        if (pkBaseHandle == 0) {
            return;
        }

        int result;
        result = cr_pkbase_close(pkBaseHandle);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Возвращает случайный блок данных длиной 32 байта.
     *
     * @return Массив байт, содержащий случайные данные.
     */
    public byte[] get32Random() throws BicryptException {
        // The library fills exactly 32 bytes.
        byte[] buffer = new byte[32];
        int result;
        result = cr_get32_random(0, buffer);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
        return buffer;
    }

    /**
     * Создает генераторную часть ключа сети.
     *
     * @param libHandle
     *            Дескриптор открытого сеанса.
     * @param fileKTable
     *            Имя файла, содержащего генераторный ключ новой сети.
     * @param fileNTable
     *            Имя файла, содержащего информацию о модулях новой сети.
     * @param currentNetNumber
     *            Новый код сети.
     * @param currentNetCount
     *            Количество нод в новой сети.
     */
    public void genNetKeyTable(long libHandle, String fileKTable, String fileNTable,
                               int currentNetNumber, int currentNetCount) throws BicryptException {
        int result;
        // The library takes the net number and count before the two file names.
        result = cr_gen_netkey_table(libHandle, currentNetNumber, currentNetCount, fileKTable, fileNTable);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Генерация промежуточного ключа ноды.
     *
     * @param libHandle
     *            Дескриптор открытого сеанса.
     * @param currentNetNumber
     *            Код сети.
     * @param currentNetObject
     *            Код ноды для вновь генерируемого ключа.
     * @param kTable
     *            Буфер с генераторным ключом.
     * @param nTable
     *            Буфер с таблицей нод.
     * @param pathForGenKey
     *            Путь к хранилищу ключа
     */
    public void genEncKey(long libHandle, int currentNetNumber, int currentNetObject, byte[] kTable,
                          byte[] nTable, String pathForGenKey) throws BicryptException {
        int result;
        result = cr_gen_enckey(libHandle, currentNetNumber, currentNetObject, kTable, kTable.length, nTable, nTable.length, pathForGenKey);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Установка сетевого ключа.
     *
     * @param libHandle
     *            Дескриптор открытого сеанса.
     * @param pathForKeyFile
     *            Имя файла сетевого ключа.
     * @param pathForNklFile
     *            Имя файла с таблицей нод.
     * @param fileStorageKey
     *            Имя файла хранилища ключа.
     */
    public void installNetKey(long libHandle, String pathForKeyFile, String pathForNklFile, String fileStorageKey) throws BicryptException {
        int result;
        result = cr_install_netkey(libHandle, pathForKeyFile, pathForNklFile, fileStorageKey);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Загрузка ключа ноды сети Биркрипт.
     *
     * @param libHandle
     *            Дескриптор открытого сеанса.
     * @param fileStorageKey
     *            Имя файла ключа ноды.
     */
    public long loadNetKey(long libHandle, String fileStorageKey) throws BicryptException {
        int result;
        long[] secretKeyHandle = new long[]{0};

        result = cr_netfile_load(libHandle, fileStorageKey, 0, secretKeyHandle);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        return secretKeyHandle[0];
    }

    /**
     * Загрузка секретного ключа сети Биркрипт.
     *
     * @param libHandle
     *            Дескриптор открытого сеанса.
     * @param data
     *            Загруженные данные.
     */
    public long loadNetBuf(long libHandle, byte[] data) throws BicryptException {
        long[] secretKeyHandle = new long[]{0};
        int result;
        result = cr_netbuf_load(libHandle, data, data.length, 0, secretKeyHandle);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        return secretKeyHandle[0];
    }

    /**
     * Очистить мастер ключ, записанный в ТМ.
     */
    public void clearMainKey() throws BicryptException {
        byte[] emptyArray = new byte[64];
        int result = cr_write_tmkey(emptyArray, emptyArray.length);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Считать мастер ключ с ТМ.
     * @return Считанный мастер ключ.
     */
    public byte[] readTmKey() throws BicryptException {
        int[] tmKeyLength = new int[]{160};
        byte[] tmKey = new byte[tmKeyLength[0]];

        int result = cr_read_tmkey(tmKey, tmKeyLength);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }

        return copyArray(tmKey, tmKeyLength[0]);
    }

    /**
     * Записать мастер ключ в ТМ.
     */
    public void writeTmKey(byte[] data) throws BicryptException {
        int result = cr_write_tmkey(data, data.length);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Установка набора параметров для асимметричной криптографии.
     *
     * @param handle
     *            Базовый ключ или открытый ключ.
     * @param paramSet
     *            Набор параметров.
     */
    public void setParamSet(long handle, PublicKeyParamSet paramSet) throws BicryptException {
        int result;
        // The same parameter id 1 is used by all three setters; only the handle and the letter
        // differ.
        result = cr_set_param(handle, 1, paramSet.letter());
        if (result != ERR_OK.value())
            throw new BicryptException(result);
    }

    /**
     * Извлекает набор параметров для асимметричной криптографии.
     *
     * @param handle
     *            Дескриптор базового ключа или открытого ключа.
     *
     * @return Набор параметров для основного ключа.
     */
    public PublicKeyParamSet getParamSet(long handle) throws BicryptException {
        int result;
        int[] param = new int[]{0};
        result = cr_get_param(handle, 1, param);
        if (result != ERR_OK.value())
            throw new BicryptException(result);
        // The int is narrowed to its low byte before lookup, so 0x141 would be looked up as 0x41.
        return PublicKeyParamSet.lookup((byte)param[0]);
    }

    /**
     * Установка набора параметров для алгоритма хэширования.
     *
     * @param handle
     *            Базовый ключ, открытый ключ или хэндл хэша.
     * @param paramSet
     *            Набор параметров.
     */
    public void setDigestParamSet(long handle, DigestParamSet paramSet) throws BicryptException {
        int result;
        result = cr_set_param(handle, 1, paramSet.letter());
        if (result != ERR_OK.value())
            throw new BicryptException(result);
    }

    /**
     * Извлекает набор параметров для алгоритма хэширования.
     *
     * @param handle
     *            Базовый ключ, открытый ключ или хэндл хэша.
     *
     * @return Набор параметров алгоритма хэширования.
     */
    public DigestParamSet getDigestParamSet(long handle) throws BicryptException {
        int result;
        int[] param = new int[]{0};
        result = cr_get_param(handle, 1, param);
        if (result != ERR_OK.value())
            throw new BicryptException(result);
        // Narrowed to the low byte before lookup, as in getParamSet.
        return DigestParamSet.lookup((byte)param[0]);
    }

    /**
     * Установка набора параметров для асимметричной криптографии открытого ключа.
     *
     * @param pubKeyHandle
     *            Дескриптор открытого ключа.
     * @param paramSet
     *            Набор параметров.
     */
    public void setPublicKeyParamSet(long pubKeyHandle, PublicKeyParamSet paramSet) throws BicryptException {
        int result;
        result = cr_set_param(pubKeyHandle, 1, paramSet.letter());
        if (result != ERR_OK.value())
            throw new BicryptException(result);
    }

    /**
     * Извлекает набор параметров для асимметричной криптографии открытого ключа.
     *
     * @param pubKeyHandle
     *            Дескриптор открытого ключа.
     *
     * @return Набор параметров.
     */
    public PublicKeyParamSet getPublicKeyParamSet(long pubKeyHandle) throws BicryptException {
        int result;
        int[] param = new int[]{0};
        result = cr_get_param(pubKeyHandle, 1, param);
        if (result != ERR_OK.value())
            throw new BicryptException(result);
        // Narrowed to the low byte before lookup, as in getParamSet.
        return PublicKeyParamSet.lookup((byte)param[0]);
    }

    /**
     * Генерация открытого ключа.
     *
     * @param privateKeyHandle
     * 			Дескриптор секретного ключа, полученный от вызова одного из следующих методов:
     *              {@link #loadPrivateKey(long, int, String, String)}, {@link #loadNetKey(long, String)}, {@link #loadNetBuf(long, byte[])}.
     */
    public long derivePublicKey(long privateKeyHandle) throws BicryptException {
        long[] pubKeyHandle = new long[]{0};
        int result;
        result = cr_gen_pubkey(0, privateKeyHandle, pubKeyHandle);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
        return pubKeyHandle[0];
    }

    /**
     * Закрытие глобальных ресурсов.
     */
    public int finalizeHandles() {
        // Returns the result code instead of throwing.
        return cr_finalize();
    }

    /**
     * Извлекает из буфера несколько подписей и проверяет их по справочнику.
     *
     * @param libHandle
     *             Дескриптор открытого сеанса
     * @param dataNSign
     *             Данные и подпись(и)
     * @param pkb
     *              Реестр с открытыми ключами
     *
     * @return список структур, содержащих: номер подписи, код результата,
     *         результат проверки подписи (true/false), подписанные подписью данные
     */
    public List<BicryptSignInfo> checkMultiplySignes(long libHandle, byte[] dataNSign, BicryptBOK pkb) throws BicryptException {
        // Signature structures are peeled off the end of dataNSign one at a time. At most 99 are
        // examined because signNumber runs from 1 to 99.
        int sign_pos = 0;
        int[] lenmysign = new int[]{1024};
        byte[] mysign = new byte[lenmysign[0]];
        int result, signNumber;
        int[] structLen = new int[]{0};
        StringBuffer userIdent = new StringBuffer();
        List<BicryptSignInfo> signInfos = new ArrayList<BicryptSignInfo>();

        for (signNumber = 1; signNumber < 100; signNumber++) {
            // The capacity is reset on every pass because the library overwrites lenmysign with
            // the length of the signature it returned.
            lenmysign[0] = 1024;
            result = cr_buf_get_sign_struct(libHandle, dataNSign, dataNSign.length, sign_pos, mysign, lenmysign, userIdent, structLen);
            // break or exception
            if (result == ERR_NO_SIGN.value()) {
                // ERR_NO_SIGN ends the scan normally, so a buffer without signatures yields an
                // empty list. Any other failure aborts the whole call with an exception.
                break;
            } else
                if (result != ERR_OK.value())
                    throw new BicryptException(result);

            // sign_pos is the total length of all structures read so far, and it is passed back as
            // the offset for the next read.
            sign_pos += structLen[0];

            // extract next data block
            byte[] signedData = new byte[dataNSign.length - sign_pos];
            System.arraycopy(dataNSign, 0, signedData, 0, dataNSign.length - sign_pos);

            // find public key
            PublicKey pkey = pkb.findPublicKey(userIdent.toString());
            // A signer missing from the directory is recorded as ERR_SIGN_NO_REG with a failed
            // check instead of stopping the scan.
            if (pkey == null) {
                result = ERR_SIGN_NO_REG.value();
                signInfos.add(new BicryptSignInfo(signNumber, result, false, signedData));
            } else {
                // compute digest for signed data
                byte[] digestVal = (new BicryptDigest(pkey.getDigestParamSet())).getDigest(signedData);

                // check digest
                boolean checkResult = ((BicryptPublicKey) pkey).checkDigest(digestVal, copyArray(mysign, lenmysign[0]));
                // result is ERR_OK on this branch; the outcome of the verification is carried by
                // checkResult.
                signInfos.add(new BicryptSignInfo(signNumber, result, checkResult, signedData));
            }
        }

        return signInfos;
    }

    /**
     * Добавляет ЭЦП к файлу.
     *
     * @param rawSign
     *            Необработанная ЭЦП
     * @param keyIdent
     *            Идентификатор ключа
     * @throws BicryptException
     */
    public void addSignToFile(String fileName, byte[] rawSign, String keyIdent) throws BicryptException {
        int result;
        result = cr_file_put_sign_struct(0, fileName, rawSign, rawSign.length, keyIdent);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
    }

    /**
     * Извлекает из буфера несколько подписей.
     *
     * @param dataNSign
     *             Данные и подпись(и)
     * @return список структур, содержащих: ЭЦП и ИД владельца подписи
     */
    public List<BicryptFileSignInfo> getSignes(byte[] dataNSign) throws BicryptException {
        // Same scan as checkMultiplySignes, but with no session handle and no verification. Each
        // entry keeps the signed prefix, the signature trimmed to its reported length, and the
        // signer's identifier.
        int sign_pos = 0;
        int[] lenmysign = new int[]{1024};
        int result, signNumber;
        byte[] mysign = new byte[lenmysign[0]];
        int[] structLen = new int[]{0};
        StringBuffer userIdent = new StringBuffer();
        List<BicryptFileSignInfo> signInfos = new ArrayList<BicryptFileSignInfo>();

        for (signNumber = 1; signNumber < 100; signNumber++) {
            // Reset because the library shrinks the length to the signature it returned.
            lenmysign[0] = 1024;
            result = cr_buf_get_sign_struct(0, dataNSign, dataNSign.length, sign_pos, mysign, lenmysign, userIdent, structLen);
            // break or exception
            if (result == ERR_NO_SIGN.value()) {
                break;
            } else
                if (result != ERR_OK.value())
                    throw new BicryptException(result);

            sign_pos += structLen[0];

            // extract next data block
            byte[] signedData = new byte[dataNSign.length - sign_pos];
            System.arraycopy(dataNSign, 0, signedData, 0, dataNSign.length - sign_pos);
            signInfos.add(new BicryptFileSignInfo(signedData, copyArray(mysign, lenmysign[0]),
                                                  lenmysign[0], userIdent.toString()));
        }

        return signInfos;
    }

    /**
     * Рассчитывает имитовставку.
     *
     * @param data
     *            Данные, по которым рассчитывается имитовставка.
     * @param hKey
     *            Дескриптор ключа.
     * @param paramSet
     *            Параметры алгоритма хэширования.
     *
     * @return Имитовставка.
     * @throws BicryptException
     */
    public byte[] calcHMAC(byte[] data, long hKey, DigestParamSet paramSet) throws BicryptException {
        byte [] hmac;
        int[] hmac_len;
        int result;
        // The output size follows the digest: 32 bytes for the two 256-bit sets and 64 for the
        // 512-bit one. Any other set is rejected before the library is called.
        switch (paramSet) {
            case HASH_GOST3411_1994_256:
            case HASH_GOST3411_2012_256:
                hmac_len = new int[]{ 32 };
                hmac = new byte[hmac_len[0]];
                break;
            case HASH_GOST3411_2012_512:
                hmac_len = new int[]{ 64 };
                hmac = new byte[hmac_len[0]];
                break;
            default:
                throw new BicryptException(BicryptError.ERR_BAD_PARAM, "Неподдерживаемый параметр хеша.");
        }

        result = Bicr4.cr_core_hmac_calc(0, hKey, data, data.length, paramSet.letter(), hmac, hmac_len);
        if (result != ERR_OK.value()) {
            throw new BicryptException(result);
        }
        return hmac;
    }
}
