package ru.galtelin.bicrypt;

/**
 * JNI bindings only: every method is static native and needs a loadLibrary overload to succeed
 * first. Each returns an int status. One-element int[] and long[] arguments are output slots the
 * native side fills, usually at index 0, since Java has no out parameters.
 */
public class Bicrypt {
    /**
     * Mutable: loadLibrary(String) overwrites this name. Plain System.loadLibrary resolves it
     * through java.library.path and adds the platform prefix and suffix.
     */
    private static String libraryName = "bicr_adm64";

    public static final String aaa = "17/04/2010";

    /**
     * Загружает библиотеку Бикрипта
     */
    public static void loadLibrary() {
        // Throwable is caught so an UnsatisfiedLinkError or SecurityException is only printed. The
        // method returns normally either way, so an unloaded library first surfaces as
        // UnsatisfiedLinkError on the first native call.
        try {
            System.loadLibrary(libraryName);
        } catch (Throwable e) {
            System.out.println("Загрузка библиотек не прошла. Возможная причина: " + e.getMessage());
        }
    }

    /**
     * System.load expects an absolute file path, unlike the no-argument overload, which takes a
     * bare library name.
     */
    public static void loadLibrary(String libName) {
        // Assigned before the load attempt, so the field keeps the new value even when loading
        // fails.
        libraryName = libName;
        try {
            System.load(libraryName);
        } catch (Throwable e) {
            System.out.println("Загрузка библиотек не прошла. Возможная причина: " + e.getMessage());
        }
    }

    public static native int cr_reg_FPSU(String libName, int h, int h2);

    /**
     * Initialize Bicrypt library from disk read-only database
     *
     * @param libHandle    место, куда поместется дескриптор библиотеки.  1
     * @param dllName      имя файла, содержащего ро базу.                2
     * @param clientNumber номер клиента.                                3
     * @param keyDevice    директория с диском рабочей системы.          4
     * @param bfrTM        шесть страниц ключевой дискеты.               5
     * @param bfrTMLen     длина ключевой дискеты.                       6
     * @param status       статус признака.                              7
     * @param hDBase       дескриптор базы id-ов.                        8
     * @return признак      статус возврата                              9
     */
    public static native int cr_init(int libHandle, String dllName, String clientNumber, String keyDevice, byte[] bfrTM,
                                     int[] bfrTMLen, int[] status, long[] hDBase);


    /**
     * Initialize Bicrypt library from memory buffer (previously saved database)
     *
     * @param libHandle    место, куда поместется дескриптор библиотеки.  1
     * @param bfrDBase     данные ключевой дискеты                       2
     * @param bfrDBaseLen  длина данных ключевой дискеты                 3
     * @param dllName      имя файла, содержащего ро базу.                4
     * @param clientNumber номер клиента.                                5
     * @param keyDevice    директория с диском рабочей системы.          6
     * @param bfrTM        шесть страниц ключевой дискеты.               7
     * @param bfrTMLen     длина ключевой дискеты.                       8
     * @param status       статус признака.                              9
     * @param hDBase       дескриптор базы id-ов.                        10
     * @return статус возврата
     */
    public static native int cr_init_buf(int libHandle, byte[] bfrDBase, int bfrDBaseLen, byte[] dllName, int clientNumber, String keyDevice,
                                     byte[] bfrTM, int[] bfrTMLen, int[] status, long[] hDBase);


    /**
     * Uninitialize Bicrypt library from memory buffer
     *
     * @param libHandle 1
     * @return статус возврата
     */
    public static native int cr_uninit(long libHandle);

    /**
     * Open hash context
     * @param hHash дескриптор открываемого контекста контрольной суммы
     * @return статус возврата
     */
    public static native int cr_hash_open(long[] hHash);

    /**
     * Add buffer to hash
     * @param hHash дескриптор контекста контрольной суммы
     * @param bfr_in буфер для вычисления контрольной суммы
     * @param bfrInLen длина байтов
     * @return статус возврата
     */
    public static native int cr_hash_calc(long hHash, byte[] bfr_in, int bfrInLen);

    /**
     * Return hash & close hash context
     * @param hHash дескируптор контекста контрольной суммы
     * @param hash_out возвращаемая контрольная сумма
     * @param hashLen длина контрольной суммы
     * @return статус возврата
     */
    public static native int cr_hash_return(long hHash, byte[] hash_out, int[] hashLen);

    /**
     * Close hash context
     * @param hHash дескиптор контекста контрольной суммы
     * @return статус возврата
     */
    public static native int cr_hash_close(long hHash);

    /**
     * Генерация ключа(-ей) абонента с АП
     * @param h дескриптор БикриптА
     * @param flags флаг
     * @param ki информация о ключе
     * @param bfrInfo информация
     * @param info_len длина информации
     * @param curr_key дескриптор на текущий ключ
     * @param bfrKeyInfo информация
     * @param keyInfoLen дополнительная информация
     * @return статус возврата
     */
    public static native int cr_gen_elgkey(long h, StringBuffer flags, byte[] ki, int[] info_len, long[] curr_key, String bfrInfo, byte[] bfrKeyInfo, int[] keyInfoLen);

    /**
     * Генерация ключа(-ей) абонента с МК
     */
    public static native int cr_gen_elgkey_mk(long h, byte[] masterKey, int masterKeyLen, byte[] ki, int[] info_len, long[] curr_key, String bfrInfo, byte[] bfrKeyInfo, int[] keyInfoLen);

    /**
     * 3-й алгоритм генерации МК
     */
    public static native int cr_gen_masterkey(long libHandle, byte[] keyInfo, int[] keyInfoLen);


    /**
     *генерация ключа абонента в ИОС по неповторяющейся доступной информации
     */
    public static native int cr_install_masterkey(long libHandle, byte[] keyInfo, int keyInfoLen, byte[] keyInfo2, int[] keyInfo2Len);

    /**
     * загрузка секретного ключа АП из файла в контекст БикриптА
     */
    public static native int cr_load_elgkey(long libHandle, String szSecretKeyInfo, byte[] pinCode, int pinCodeLen, byte[] ki_out, int[] ki_out_len, StringBuffer ki_in, long[] keyHandle);

    /**
     * Same as cr_load_elgkey plus an int flags before the output key handle.
     */
    public static native int cr_load_elgkey_ext(long libHandle, String szSecretKeyInfo, byte[] pinCode, int pinCodeLen, byte[] ki_out, int[] ki_out_len, StringBuffer ki_in, int flags, long[] keyHandle);


    /**
     * Takes the secret key info as a byte array with an explicit length instead of a String.
     */
    public static native int cr_load_elgkey_mk(long h, byte[] szSecretKeyInfo, int secretKeyInfoLen, byte[] pinCode, int pinCodeLen, byte[] ki_out, int[] ki_out_len, StringBuffer ki_in, long[] keyHandle);

    /**
     * Same as cr_load_elgkey_mk plus an int flags before the output key handle.
     */
    public static native int cr_load_elgkey_mk_ext(long h, byte[] szSecretKeyInfo, int secretKeyInfoLen, byte[] pinCode, int pinCodeLen, byte[] ki_out, int[] ki_out_len, StringBuffer ki_in, int flags, long[] keyHandle);


    /**
     * Releases a key handle produced in keyHandle[0] by one of the cr_load_elgkey variants.
     */
    public static native int cr_elgkey_close(long libHandle, long key);

    /**
     * bfrOutLen is an array so the native side can report the produced signature length.
     */
    public static native int cr_sign_buf(long libHandle, long key, byte[] bfrIn, int bfrInLen, byte[] bfrOut, int[] bfrOutLen);

    /**
     * The signature is input here, so its length is a plain int, unlike cr_sign_buf.
     */
    public static native int cr_check_buf(long libHandle, long key, byte[] bfrIn, int bfrInLen, byte[] bfrOut, int bfrOutLen);

    /**
     * Signs an already computed hash rather than the raw buffer; output length is reported the
     * same way as in cr_sign_buf.
     */
    public static native int cr_sign_hash(long libHandle, long key, byte[] bfrIn, int bfrInLen, byte[] bfrOut, int[] bfrOutLen);

    /**
     * Counterpart of cr_sign_hash; the signature length is passed by value.
     */
    public static native int cr_check_hash(long libHandle, long key, byte[] bfrIn, int bfrInLen, byte[] bfrOut, int bfrOutLen);

    public static native int cr_get_tm_number(long h, byte[] tmBfr, int[] paramInt);

    public static native int cr_elgkey_getid(long libHandle, long key, StringBuffer ki_out);

    /**
     * The opened base handle is returned in baseHandle[0] and is released with cr_pkbase_close.
     */
    public static native int cr_pkbase_open_membuf(byte[] strInfo, int bufferLen, int flags, long[] baseHandle);

    public static native int cr_pkbase_load(long libHandle, String tmBfr, int flags, int mode, long[] key);

    public static native int cr_pkbase_open(String storage, int commentLen, int flags, long[] baseHandle);

    public static native int cr_pkbase_close(long base);

    public static native int cr_pkey_close(long pubKey);

    /**
     * On success a public key handle goes to key[0], closed separately with cr_pkey_close.
     */
    public static native int cr_pkbase_find(long base, String id, byte[] comment, int[] commentLen, long[] key);

    public static native int cr_pkbase_add(long base, long pubKey, byte[] comment, int commentLen);

    public static native int cr_pkbase_remove(long base, String id);

    public static native int cr_pkbase_save(long base, String fileName);

    public static native int cr_install_netkey(long h, byte[] szSecretKeyInfo, byte[] pinCode, byte[] k_info_out);

    public static native int cr_read_three_tm_page(long h, byte[] tmBfr);

    public static native int cr_pkey_put(byte[] pubKey, byte[] id, long[] keyHandle);

    public static native int cr_pkey_getid(long keyHandle, StringBuffer keyid_out);

    public static native int cr_check_file(long key, long keyHandle, String inFile, int signNumber, int deleteSign, StringBuffer keyInfoOut);

    public static native int cr_sign_file(long libHandle, long key, String fileName);

    public static native int cr_init_random(long h);

    public static native int cr_file_get_sign_struct(long h, String szFileName, int operation, byte[] bfrBuffer, int[] eof, StringBuffer strCount, int[] integrity);


    public static native int cr_file_put_sign_struct(long h, String File, byte[] bfrSignInfo, int bfrSignInfoLen, String k_out);

    public static native int cr_buf_get_sign_struct(long h, byte[] bufferIn, int bufferInLen, int signPos, byte[] sign, int[] signLen, StringBuffer userIdent, int[] structLen);

    public static native int cr_buf_put_sign_struct(long h, byte[] buf, int inl, int[] out0, byte[] in0, int vector, String out1);

    public static native int cr_read_tm(byte[] buf, int[] len);

    public static native int cr_write_tm(byte[] buf, int len);

    public static native int cr_pkey_getinfo(long key, StringBuffer purpose, byte[] validity, int[] valid_len);

    /**
     * Starts iteration: iterator[0] receives the cursor and the first id is written into id with
     * its length in idLen[0].
     */
    public static native int cr_pkbase_findfirst(long base, long[] iterator, byte[] id, int[] idLen);

    /**
     * Pass the same iterator array filled by cr_pkbase_findfirst to move to the next id.
     */
    public static native int cr_pkbase_findnext(long base, long[] iterator, byte[] id, int[] idLen);

    public static native int cr_get_version_info(StringBuffer buf);

    public static native int cr_read_tmkey(byte[] buf, int[] len);

    public static native int cr_write_tmkey(byte[] buf, int len);



    public static native int cr_netfile_load(long key, String inKeyFile, int pinCode, long[] h);

    /**
     * The net key handle lands in netKeyHandle[0] and is released with cr_netkey_close.
     */
    public static native int cr_netbuf_load(long key, byte[] inBuffer, int pinCode, int flags, long[] netKeyHandle);

    public static native int cr_buf_encode(long key, int flags, byte[] inBuffer, int inLength, byte[] encBuf, int[] encBufLen);

    public static native int cr_buf_decode(long key, byte[] inBuf, int inBufLen, byte[] encBuf, int[] encBufLen);

    public static native int cr_netkey_close(long key);

    public static native int cr_file_encode(long key, int flags, String inPath, String outPath);

    public static native int cr_file_decode(long key, String inPath, String outPath);

    public static native int cr_load_pcrypt_key(long key, long privateKey, long publicKey, int flags, long[] out);

    /**
     * Compression state is tied to this key handle; start it before calling cr_compress_block.
     */
    public static native int cr_start_compress(long key);


    public static native int cr_compress_block(long key, byte[] msg, int msgLen, byte[] compBuf, int[] compBufLen);

    /**
     * Must precede cr_uncompress_block on the same key handle.
     */
    public static native int cr_start_uncompress(long key);

    public static native int cr_uncompress_block(long key, byte[] compBuf, int compBufLen, byte[] msg, int[] msgLen);

    public static native int cr_file_compress(long key, String inPath, String outPath);

    public static native int cr_file_uncompress(long key, String in, String out);

    public static native int cr_gen_gk(long key, String gkInfo, byte[] netKey, int[] netKeyLen, byte[] gkInfo1, int[] gkLen);

    public static native int cr_gk_copy_tm(long key, byte[] gk, int gkLen, byte[] tmNumber, int[] tmNumberLen);

    public static native int cr_gk_read_tm(long key, byte[] gk, int[] gkLen, byte[] uz, int[] uzLen, byte[] tmNumber, int[] tmNumberLen);

    public static native int cr_gen_elgkey_mk_ext(long key, String userIdent, byte[] masterKey, int masterKeyLen, byte[] encBuf, int[] encBufLen, int flags, long[] out, byte[] tmNumber, int[] tmNumberLen);
    public static native int cr_gen_netkey_table(long key, int netNumber, int netCount, String kTablePath, String nTablePath);
    public static native int cr_gen_enckey(long key, int netNumber, int netObject, byte[] kTable, int kTableLen, byte[] nTable, int nTableLen, String keyPath);

    public static native int cr_change_netkey(long key, String pkOut, String pkIn, String netKey, String gkInfo, String gkInfoOut);
    public static native int cr_change_elgkey(long key, byte[] keyInfo, int[] keyInfoLen);
    public static native int cr_gen_elgkey_ext(long key, String path, StringBuffer str_out, byte[] keyInfo, int[] keyInfoLen, int flags, long[] out, byte[] str_in, int[] len_in);

    public static native int cr_get32_random(long key, byte[] bfrRandom);
    /**
     * The CBC context handle goes to handle[0]; cr_cbc_crypt and cr_cbc_crypt_close take it as
     * key.
     */
    public static native int cr_cbc_crypt_open(byte[] cryptKey, byte[] initVector, long[] handle);
    public static native int cr_cbc_crypt(long key, int mode, byte[] in, byte[] out, int sz, byte[] pby_init_vect);
    public static native int cr_cbc_crypt_close(byte[] buffer, long key);
    /**
     * MAC sequence: open fills key[0], then calc any number of times, return, close.
     */
    public static native int cr_mac_open(byte[] macKey, long[] key);
    public static native int cr_mac_calc(long key, byte[] in, int sz);
    public static native int cr_mac_return(long key, byte[] in);
    public static native int cr_mac_close(long key);
    public static native int cr_hash_set(long key, byte[] buffer);
    /**
     * copy[0] receives a second hash handle, separate from key.
     */
    public static native int cr_hash_dup(long key, long[] copy);

    public static native int cr_extend_netkey_table (long key, String in, String out, int flags, int[] intArr);




}
