package ru.galtelin.icetoken;

import java.io.File;

/**
 * Static JNI bindings to the native token library. Every ET_ function returns an error code and
 * passes results back through one-element arrays or a StringBuffer. One of the loadLibrary methods
 * must succeed first; otherwise these calls throw UnsatisfiedLinkError.
 */
public class IceToken {

    public static final String IceTokenName = "icetoken"; /// < название криптобиблиотеки для 32-битной платформы
    /**
     * These are base names only. System.loadLibrary adds the platform prefix and extension itself,
     * while loadLibrary(String) builds the file name by hand.
     */
    public static final String IceTokenName64 = "icetoken_64"; /// < название криптобиблиотеки для 64-битной платформы

    /**
     * Завершить системные настройки и закрыть токены
     *
     * @param hIceToken хэндл IceTokenContext
     * 
     * @return код ошибки
     */
    public static native int ET_uninit(long hIceToken);

    /**
     * Настройка высокоуровневой криптографии
     *
     * @param cLogFile имя лог файла
     * @param retHandle возвращаемое значение хэндла IceTokenContext
     *
     * @return код ошибки
     */
    public static native int ET_init(String cLogFile, long[] retHandle);
    
    /**
     * Электронная цифровая подпись. Указанный хэш подписывается указанным
     * ключом с данным идентификатором
     *
     * @param hIceToken хэндл IceTokenContext
     * @param hPrivateKey хэндл IceTokenPrivateKey
     * @param cHash буфер с хэшем
     * @param iHashSize длина буфера хэша
     * @param cSignatureBytes буфер, в который помещается подпись
     * @param iSignatureSize указатель на длину подписи
     *
     * @return код ошибки
     */
    public static native int ET_sign_hash(long hIceToken, long hPrivateKey, byte[] cHash, int iHashSize, byte[] cSignatureBytes, int[] iSignatureSize);
    
    /**
     * Электронная цифровая подпись. Указанный блок памяти подписывается
     * указанным ключом с данным идентификатором
     *
     * @param hIceToken хэндл IceTokenContext
     * @param hPrivateKey хэндл IceTokenPrivateKey
     * @param cBuf буфер данных
     * @param iBufandHeaderSize длина буфера данных
     * @param cSignatureBytes буфер, в который помещается подпись
     * @param iSignatureSize указатель на длину подписи
     *
     * @return код ошибки
     */
    public static native int ET_sign_buf(long hIceToken, long hPrivateKey, byte[] cBuf, int iBufandHeaderSize, byte[] cSignatureBytes, int[] iSignatureSize);
    
    /**
     * Закрыть контекст ключа
     *
     * @param hIceToken хэндл IceTokenContext
     * @param hPrivateKey хэндл IceTokenPrivateKey
     * @return код ошибки
     */
    public static native int ET_elgkey_close(long hIceToken, long hPrivateKey);

    /**
     * Загрузить идентификатор ключа по хэндлу
     *
     * @param hIceToken хэндл IceTokenContext
     * @param hPrivateKey хэндл IceTokenPrivateKey
     * @param cKeyIdentifier строка, в которую сохраняется идентификатор ключа
     * @return код ошибки
     */
    public static native int ET_elgkey_getid(long hIceToken, long hPrivateKey, StringBuffer cKeyIdentifier);

    /**
     * Сформировать пару (секретный/открытый) ключ
     *
     * @param hIceToken хэндл IceTokenContext
     * @param nPSet идентификатор параметров открытого ключа
     * @param Y значение, в которое сохраняется открытый ключ
     * @param YLen длина значения Y
     * @param KeyIdentifier идентификатор ключа
     * @param mode режим создания контейнера
     * @return код ошибки
     */
    public static native int ET_gen_elgkey(long hIceToken, int nPSet, byte[] Y, int[] YLen, String KeyIdentifier, int mode);

    /**
     * Загрузить секретный ключ из определенного контейнера
     *
     * @param hIceToken хэндл IceTokenContext
     * @param cKeyIdentifier идентификатор ключа
     * @param hPrivateKey ссылка на адрес секретного ключа в памяти
     * @param mode режим доступа
     * @return код ошибки
     */
    public static native int ET_load_elgkey(long hIceToken, StringBuffer cKeyIdentifier, long[] hPrivateKey, int mode);
    
    /**
     * Смена пароля в контейнере на токене
     *
     * @param hIceToken хэндл IceTokenContext
     *
     * @return код ошибки
     */
    public static native int ET_change_elgkey(long hIceToken);

    /**
     * Получить значение некоторого параметра
     *
     * @param hIceToken хэндл IceTokenContext
     * @param pType тип параметра
     * @param pParam указывается на параметр типа int, который будет
     * инициализирован размером полученных данных
     *
     * @return код ошибки
     */
    public static native int ET_get_param(long hIceToken, int pType, int[] pParam);

    /**
     * record_certificate Quickly load certificate onto the token
     *
     * @param hIceToken - ictoken's context handle
     * @param cCertificate - DER encoded certificate
     * @param len - length of recieved certificate
     *
     * @return error code
     */
    public static native int ET_write_cert(long hIceToken, byte[] cCertificate, int len);
    
    /**
     * Функция, загружающая встроенную библиотеку по имени
     * в зависимости от ОС и архитектуры.
     *
     */
    public static void loadLibrary() throws Exception {

        String os = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");

        // The choice follows the JVM's own architecture, not the machine's. A 32-bit JVM on 64-bit
        // Windows reports x86 and so gets the 32-bit library.
        if (os.contains("Win")) {

            // On Windows only the exact value amd64 selects the 64-bit library. Any other value
            // falls back to the 32-bit name.
            if (osArch.equalsIgnoreCase("amd64")) {
                try {
                    System.loadLibrary(IceTokenName64);
                } catch (final Throwable e) {
                    // Throwable is caught because load failures arrive as UnsatisfiedLinkError or
                    // SecurityException, which are not Exceptions. Only the message is kept,
                    // behind a platform tag; the cause is not attached.
                    throw new Exception("Win_amd64 " + "error load final libraries: " + e.getMessage()); //NOI18N
                }
            } else {
                try {
                    System.loadLibrary(IceTokenName);

                } catch (final Throwable e) {
                    throw new Exception("Win_x86 " + "error load final libraries: " + e.getMessage()); //NOI18N
                }
            }

        } else {
            try {
                // Outside Windows the match is by substring, so a value such as ppc64le also
                // selects the 64-bit library. Every other value gets the 32-bit name.
                if (osArch.contains("amd64") || (osArch.contains("ppc64")) || (osArch.contains("sparcv9"))) {

                    System.loadLibrary(IceTokenName64);
                } else {
                    System.loadLibrary(IceTokenName);
                }
            } catch (final Throwable e) {
                throw new Exception("*nix " + "error load final libraries: " + e.getMessage()); //NOI18N

            }
        }
    }
    
    /**
     * Функция, загружающая встроенную библиотеку из указанного каталога
     * в зависимости от ОС и архитектуры.
     *
     * @param filePath путь к каталогу с криптобиблиотекой
     *
     */
    public static void loadLibrary(String filePath) throws Exception {

        String os = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        if (os.contains("Win")) {

            if (osArch.equalsIgnoreCase("amd64")) {

                // System.load requires an absolute path, so the file name is resolved against
                // filePath. A relative filePath is taken from the working directory.
                String cryptoLibraryName64 = new File(filePath, IceTokenName64 + ".dll").getAbsolutePath();

                try {
                    System.load(cryptoLibraryName64);
                } catch (final Throwable e) {
                    throw new Exception("Win_amd64 " + "error load final libraries: " + e.getMessage()); //NOI18N
                }
            } else {
                String cryptoLibraryName = new File(filePath, IceTokenName + ".dll").getAbsolutePath();

                try {
                    System.load(cryptoLibraryName);

                } catch (final Throwable e) {
                    throw new Exception("Win_x86 " + "error load final libraries: " + e.getMessage()); //NOI18N
                }
            }

        } else {

            try {
                String cryptoLibraryName;
                if (osArch.contains("amd64") || (osArch.contains("ppc64")) || (osArch.contains("sparcv9"))) {
                    // The lib prefix and .so suffix are added here. For example, directory dir
                    // gives the absolute form of dir/libicetoken_64.so.
                    cryptoLibraryName = new File(filePath, "lib" + IceTokenName64 + ".so").getAbsolutePath();
                } else {
                    cryptoLibraryName = new File(filePath, "lib" + IceTokenName + ".so").getAbsolutePath();
                }

                System.load(cryptoLibraryName);

            } catch (final Throwable e) {
                throw new Exception("*nix " + "error load final libraries: " + e.getMessage()); //NOI18N

            }
        }
    }
}
