/*
 * Declares the Java entry points of the bicr5 and cms80 native cryptographic libraries and loads
 * those libraries for the running OS and JVM architecture. Every cr_* method is a static native
 * whose body lives in the loaded libraries, so one of the two loadLibrary overloads must succeed
 * before any of them is called; otherwise the JVM throws UnsatisfiedLinkError. Both loaders choose
 * file names from os.name and os.arch, load the libraries one after another, and end by calling
 * cr_init_multithread. The path-taking overload also passes the directory to cr_load_bicr_dll and
 * turns a nonzero status into BicryptException. Most natives return an int status and hand further
 * results back through array and StringBuffer arguments.
 */
package ru.galtelin.bicrypt;

import java.io.File;

import ru.galtelin.crypto.exception.BicryptException;

/**
 * Нативные методы библиотек bicr5 и cms80 и загрузка этих библиотек под текущую ОС.
 * Методы описаны аналогично C++ версии, изменения только в сигнатуре для метода Java.
 */
public class cms80 {

	public final String aaa = "14/12/2018";

	/**
	 * Base names passed to System.loadLibrary, which maps them to the platform file name. For
	 * example, cms80_64 becomes cms80_64.dll on Windows and libcms80_64.so on Linux.
	 * loadLibrary(String) hard-codes those mapped names as literals, so renaming a library means
	 * changing both the constant and the literal.
	 */
	public static final String CryptoExtLibraryName = "cms80";
	public static final String CryptoExtLibraryName64 = "cms80_64";

	/**
	 * The names with the _64 suffix are used when os.arch names a 64-bit JVM, and on macOS
	 * regardless of os.arch. The unsuffixed names are used otherwise.
	 */
	public static final String CryptoLibraryName = "bicr5";
	public static final String CryptoLibraryName64 = "bicr5_64";

	/**
	 * Grn is loaded only on Windows, and it is the first of the three libraries there in both
	 * loaders.
	 */
	public static final String GrnLibraryName = "Grn";
	public static final String GrnLibraryName64 = "Grn64";

	public static final String CryptoX509LibraryName = "cryptox509";
	public static final String CryptoX509LibraryName64 = "cryptox509_64";

	/**
	 * Both loaders call this as their last step. Being native, it can only run once the libraries
	 * of the current branch have loaded.
	 */
	public static native int cr_init_multithread();
	/**
	 * Java passes int and long by value, so the int[] and long[] parameters such as OutCount,
	 * Handle and bTestMode are the only way this call can give values back besides its int result.
	 * The String parameters are input only, because String is immutable.
	 */
	public static native int cr_init_bicr4(String disp, int cdisp, String Ovner, String OrgName, String Library, byte[] PathToFiles, int[] cPathToFiles, int[] OutCount, long[] Handle, String LicenseName, int cLicenseName, int[] bTestMode);
	/**
	 * Only loadLibrary(String) calls this, passing the same directory string it was given. It
	 * treats 0 as success and throws BicryptException with any other value. The no-argument loader
	 * never calls it.
	 */
	public static native int cr_load_bicr_dll(String szDllPath);
	public static native int cr_init_prnd(long prnd, String Buffer, int cBuffer);
	public static native int cr_write_prnd(long prnd, String cNet);
	public static native int cr_gen_tmp_keypair(long prnd, long[] PublicKey, long[] PrivateKey, String cNet);
	/**
	 * StringBuffer is mutable, so Elg is a parameter whose text the native side can change for the
	 * caller to read afterwards. A String parameter, like cNet, cannot be changed that way.
	 */
	public static native int cr_gen_keypair(long prnd, StringBuffer Elg, String cNet, long[] hKey, String Name);
	/**
	 * cr_init and cr_init_buf both deliver their result through a long[] Handle. cr_init_buf takes
	 * certificates and CRLs as byte arrays with separate int lengths. The length argument, not the
	 * array's own length, is what reaches the native side as the byte count.
	 */
	public static native int cr_init(int CRYPT_X, String OrgName, String Guard, String Library, byte[] PathToFiles, int[] cPathToFiles, int[] OutCount, long[] Handle);
	public static native int cr_init_buf(int CRYPT_X, byte[] _Certificates, int c_Certificates, byte[] _CRLs, int c_CRLs, String Library, byte[] PathToFiles, int[] cPathToFiles, int[] OutCount, long[] Handle);
	/**
	 * Takes the handle as a plain long, the same type the init calls write into their long[]
	 * Handle.
	 */
	public static native int cr_uninit(long handle);
	/**
	 * cr_hash_open is the only hash call taking a long[]. cr_hash_calc, cr_hash_return and
	 * cr_hash_close take a plain long ctx instead, so the value written into the array is what
	 * links the four calls together.
	 */
	public static native int cr_hash_open(long[] ret);
	public static native int cr_hash_calc(long ctx, byte[] Buffer, int cBuffer);
	public static native int cr_hash_return(long ctx, byte[] Buffer, int[] cBuffer);
	public static native int cr_hash_close(long ctx);
	public static native int cr_gen_elgkey(long ctx, StringBuffer Elg, byte[] akey, int[] cakey, long[] hKey, String ArchivePath, byte[] PassPhrase, int[] cPassPhrase);
	public static native int cr_gen_elgkey_mk(long ctx, byte[] MasterKey, int cMasterKey, byte[] akey, int[] cakey, long[] hKey, String ArchivePath, byte[] PassPhrase, int[] cPassPhrase);
	public static native int cr_gen_masterkey(long hContext, byte[] key, int[] ckey);
	public static native int cr_install_masterkey(long hContext, byte[] key, int ckey, byte[] phrase, int[] cphrase);
	public static native int cr_load_elgkey(long ctx, String Elg, byte[] akey, int cakey, byte[] PassPhrase, int[] cPassPhrase, StringBuffer Certs, long[] hKey);
	public static native int cr_load_elgkey_ext(long ctx, String Elg, byte[] akey, int cakey, byte[] PassPhrase, int[] cPassPhrase, StringBuffer Certs, int Ext, long[] hKey);
	public static native int cr_load_elgkey_mk(long ctx, byte[] MasterKey, int cMasterKey, byte[] akey, int cakey, byte[] PassPhrase, int[] cPassPhrase, StringBuffer Certs, long[] hKey);
	public static native int cr_read_skey(long ctx, String Elg, String KeyContainer, StringBuffer Certs, long[] hKey);
	public static native int cr_load_elgkey_mk_ext(long ctx, byte[] MasterKey, int cMasterKey, byte[] akey, int cakey, byte[] PassPhrase, int[] cPassPhrase, StringBuffer Certs, int Ext, long[] hKey);
	public static native int cr_elgkey_close(long ctx, long hKey);
	public static native int cr_sign_buf(long ctx, long hKey, byte[] Data, int cData, byte[] hash, int[] chash);
	public static native int cr_check_buf(long ctx, long hPubKey, byte[] Data, int cData, byte[] info, int cinfo);
	public static native int cr_sign_hash(long ctx, long hKey, byte[] hash, int chash, byte[] info, int[] cinfo);
	public static native int cr_check_hash(long ctx, long hPubKey, byte[] hash, int chash, byte[] info, int cinfo);
	public static native int cr_get_tm_number(long ctx, byte[] tm, int[] ctm);
	public static native int cr_elgkey_getid(long ctx, long hKey, StringBuffer Id);
	/**
	 * The three ways to obtain a key base, from a memory buffer, through a context, or from a
	 * file, each write hBase into a long[]. The find, add, remove, save and close calls below take
	 * hBase as a plain long.
	 */
	public static native int cr_pkbase_open_membuf(byte[] Buffer, int cBuffer, int Mode, long[] hBase);
	public static native int cr_pkbase_load(long ctx, String fbin, int Mode, int Open, long[] hBase);
	public static native int cr_pkbase_open(String fbin, int Mode, int Open, long[] hBase);
	public static native int cr_pkbase_close(long hBase);
	public static native int cr_pkey_close(long hKey);
	public static native int cr_pkbase_find(long hBase, String Id, byte[] p, int[] cp, long[] hKey);
	public static native int cr_pkbase_add(long hBase, long hKey, byte[] pbPubKeyBuf, int cpbPubKeyBuf);
	public static native int cr_pkbase_remove(long hBase, String Id);
	public static native int cr_pkbase_save(long hBase, String filename);
	public static native int cr_install_netkey(long ctx, String net, String Role, String Host);
	public static native int cr_read_three_tm_page(long ctx, byte[] ppage);
	public static native int cr_pkey_load(long ctx, byte[] p, int cp, String ID, byte SignType, long[] hKey);
	public static native int cr_pkey_put(byte[] cert, byte[] trustchain, long[] hKey);
	public static native int cr_pkey_getid(long hKey, StringBuffer Id);
	public static native int cr_check_file(long ctx, long hPubKey, String File, int Mode, int bFileFormat, StringBuffer Info);
	public static native int cr_sign_file(long ctx, long hKey, String InputFile);
	public static native int cr_init_random(long ctx);
	public static native int cr_file_get_sign_struct(long ctx, String InputFile, int dSSType, byte[] OutFile, int[] cOutFile, StringBuffer OutCerts, int[] OutCount);
	public static native int cr_file_put_sign_struct(long ctx, String InputFile, byte[] OutFile, int cOutFile, String Certs);
	public static native int cr_buf_get_sign_struct(long ctx, byte[] InBuf, int cInBuf, int Flag, byte[] Out, int[] cOut, StringBuffer Certs, int[] CountCert);
	public static native int cr_buf_put_sign_struct(long ctx, byte[] In1, int cIn1, int[] cIn2, byte[] In2, int cIn2B, String Certs);
	public static native int cr_read_tm(byte[] pTmBlock, int[] pcTmBlock);
	public static native int cr_write_tm(byte[] pTmBlock, int cTmBlock);
	public static native int cr_pkey_getinfo(long hKey, StringBuffer Info, byte[] cert, int[] cCert);
	/**
	 * cr_pkbase_findfirst and cr_pkbase_findnext share one signature. Each call writes a key
	 * handle through hKey, and the public key bytes through pbPubKeyBuf with their length in
	 * cpbPubKeyBuf.
	 */
	public static native int cr_pkbase_findfirst(long hBase, long[] hKey, byte[] pbPubKeyBuf, int[] cpbPubKeyBuf);
	public static native int cr_pkbase_findnext(long hBase, long[] hKey, byte[] pbPubKeyBuf, int[] cpbPubKeyBuf);
	public static native int cr_get_version_info(StringBuffer OutVersion);
	public static native int cr_read_tmkey(byte[] pTmBlock, int[] pdwTmCount);
	public static native int cr_write_tmkey(byte[] pTmBlock, int pcTmBlock);
	public static native int cr_netfile_load(long ctx, String FileName, int Flag, long[] out_ctx);
	public static native int cr_netbuf_load(long ctx, byte[] InBuf, int cInBuf, int Flag, long[] out_ctx);
	/**
	 * In these buffer calls, InBuf travels with its length as a plain int. The output size is an
	 * int[], so the native side can report how many bytes of Out it filled.
	 */
	public static native int cr_buf_encode(long ctx, int Flag, byte[] InBuf, int cInBuf, byte[] Out, int[] cOut);
	public static native int cr_buf_decode(long ctx, byte[] InBuf, int cInBuf, byte[] Out, int[] cOut);
	public static native int cr_netkey_close(long ctx);
	public static native int cr_file_encode(long ctx, int Flags, String In, String Out);
	public static native int cr_file_decode(long ctx, String In, String Out);
	public static native int cr_load_pcrypt_key(long ctx, long hKey, long hRecipientKey, int Flags, long[] ctxNet);
	/**
	 * Compression has a start call and a per-block call for each direction, both on the same ctx.
	 * It also has whole-file variants that take input and output paths.
	 */
	public static native int cr_start_compress(long ctx);
	public static native int cr_compress_block(long ctx, byte[] InBuf, int cInBuf, byte[] OutBuf, int[] cOutBuf);
	public static native int cr_start_uncompress(long ctx);
	public static native int cr_uncompress_block(long ctx, byte[] InBuf, int cInBuf, byte[] OutBuf, int[] cOutBuf);
	public static native int cr_file_compress(long ctx, String In, String Out);
	public static native int cr_file_uncompress(long ctx, String In, String Out);
	public static native int cr_gen_gk(long ctx, String Elg, byte[] pGenParam, int[] cbGenParamLength, byte[] paGenParamBlock, int[] cGenParamBlock);
	public static native int cr_gk_copy_tm(long ctx, byte[] paTmMain, int cTmMain, byte[] paTmCopy, int[] cTmCopy);
	public static native int cr_gk_read_tm(long ctx, byte[] pTmBlock, int[] pdwTmCount, byte[] pGenParam, int[] cbGenParamLength, byte[] pGenParBlock, int[] cGenParBlockLength);
	public static native int cr_gen_elgkey_mk_ext(long ctx, String Elg, byte[] MasterKey, int cMasterKey, byte[] pGenParam, int[] cbGenParamLength, int Flags, long[] hKey, byte[] paGenParamBlock, int[] pcGenParBlockLength);
	public static native int cr_gen_netkey_table(long ctx, int Open, int Height, String Net, String Name);
	public static native int cr_gen_enckey(long ctx, int Flags, int Mode, byte[] Keys, int cKeys, byte[] Certs, int cCerts, String KeyContainer);
	public static native int cr_change_netkey(long ctx, String Net, String KeyFile, String OldPass, String NewPass, String Path);
	public static native int cr_change_elgkey(long ctx, byte[] paGenParamBlock, int[] pcGenParBlockLength);
	public static native int cr_gen_elgkey_ext(long ctx, String Elg, StringBuffer ElgID, byte[] akey, int[] cakey, int SignType, long[] hKey, byte[] paGenParamBlock, int[] pcGenParBlockLength);
	public static native int cr_get32_random(long ctx, byte[] ARand);
	/**
	 * cr_cbc_crypt_open takes the key and IV and writes the CBC handle into hCBC. cr_cbc_crypt
	 * takes a long ctx and an int flag for direction. cr_cbc_crypt_close gets the handle back
	 * together with a pLast buffer.
	 */
	public static native int cr_cbc_crypt_open(byte[] Key, byte[] IV, long[] hCBC);
	public static native int cr_cbc_crypt(long ctx, int bEncrypt, byte[] pOut, byte[] pIn, int Count, byte[] Pad);
	public static native int cr_cbc_crypt_close(byte[] pLast, long hCBC);
	/**
	 * The MAC calls follow the same open, calc, return, close shape as the hash calls. cr_mac_open
	 * writes the context into Ctx[0]'s array slot, and the remaining calls take it as a long.
	 */
	public static native int cr_mac_open(byte[] Key, long[] Ctx);
	public static native int cr_mac_calc(long Ctx, byte[] Data, int dwSize);
	public static native int cr_mac_return(long Ctx, byte[] Mac);
	public static native int cr_mac_close(long Ctx);
	public static native int cr_hash_set(long Ctx, byte[] Hh);
	public static native int cr_hash_dup(long Ctx, long[] pCtx);
	public static native int cr_extend_netkey_table(long ctx, String Key, String OldPass, int NewHeight, int[] Counter);
	public static native int cr_read_skey_mk(long ctx, byte[] MasterKey, int cMasterKey, String KeyContainer, StringBuffer Certs, long[] hKey);
	public static native int cr_gen_keypair_mk(long ctx, byte[] MasterKey, int cMasterKey, String KeyContainer, long[] hKey, String Name);
	public static native int cr_set_param(long ctx, int Param, int Value);
	public static native int cr_get_param(long ctx, int Param, int[] Value);
	public static native int cr_ssl_encrypt_data(long ctx, byte[] pKey, int Count, byte[] pIV, byte[] pPad);
	public static native int cr_ssl_encrypt_key(long ctx, byte[] pKey, byte[] pKeyOut, byte[] pMac, byte[] pIV, byte[] pPad, byte Flags, byte[] pPadOut);
	public static native int cr_ssl_encrypt_data2(long ctx, byte[] pData, int Count, int NullCount, byte[] pOut, int[] pcOut, byte[] pPad, int[] pcPad, byte[] pMac, int[] pcMac);
	public static native int cr_ssl_encrypt_key2(long ctx, byte[] pKey, int cKey, byte[] pKeyDiv, int cKeyDiv, int Count, int Flags, byte[] pKeyOut, int[] pcKeyOut, byte[] pMac, int[] pcMac, byte[] pIV, int[] pcIV, byte[] pPadOut, int[] pcPadOut);
	public static native int cr_ssl_decrypt_data(long ctx, byte[] pData, byte[] pIV, byte[] pMac, byte[] pPad, byte[] pPadOut, byte[] pKeyDiv, int Flags);
	public static native int cr_ssl_decrypt_data2(long ctx, byte[] pData, int cData, byte[] pIV, int cIV, byte[] pMac, int cMac, byte[] pPad, int cPad, byte[] pKeyToken, int cKeyToken, byte[] pKeyDiv, int cKeyDiv, int MaxLen, int Flags, byte[] pOut, int[] cOut);
	public static native int cr_ssl_cloud_decrypt_data(byte[] result, byte[] clientKey, byte[] session, int flags);
	public static native int cr_ssl_cloud_decrypt_data2(byte[] pResult, int cResult, byte[] pClientKey, int cClient, byte[] pSession, int cSession, int Flags, byte[] pKeyEnc, int[] pcKeyEnc);
	public static native int cr_gen_pubkey(long hKey, long pCert, long[] ppPublic);
	public static native int cr_get_cert_usage_info(long ctx, byte[] OutBuffer, int cOutBuffer, StringBuffer OutCert, StringBuffer OutPrivateKey, StringBuffer OutInfo);
	/**
	 * Each W-suffixed method has exactly the same Java signature as its counterpart without the
	 * suffix. On the Java side both receive a String path, so any difference between them lies in
	 * the native code.
	 */
	public static native int cr_file_compressW(long ctx, String In, String Out);
	public static native int cr_file_uncompressW(long ctx, String In, String Out);
	public static native int cr_file_get_sign_structW(long ctx, String InputFile, int dSSType, byte[] OutFile, int[] cOutFile, StringBuffer OutCerts, int[] OutCount);
	public static native int cr_file_put_sign_structW(long ctx, String InputFile, byte[] OutFile, int cOutFile, String Certs);
	public static native int cr_check_fileW(long ctx,  long hPubKey, String wInputFile, int Mode, int bFileFormat, StringBuffer Info);
	public static native int cr_sign_fileW(long ctx,  long hKey, String pwInputFile);
	public static native int cr_file_encodeW(long ctx, int Flags, String In, String Out);
	public static native int cr_file_decodeW(long ctx, String In, String Out);
	/**
	 * Java method names are case-sensitive, so cr_finalize here and cr_Finalize further down are
	 * two separate natives bound to two separate native symbols.
	 */
	public static native int cr_finalize();
	/**
	 * This native and the two storage walkers below return a long rather than an int status.
	 * GetLastFileError also reports a count through the int[] cFile.
	 */
	public static native long GetLastFileError(int[] cFile);
	public static native long cr_GetNextByStorage(long hSt, long item);
	public static native long cr_GetRootByStorage(long hSt, long item);
	public static native int cr_AddCertificate(long ctx, String Certs, byte[] crl, int cCrl, long[] hSt);
	public static native int cr_AddCertificateAndCrlByPath(long ctx, String Certs, String Crl, int[] pOffCerts, int[] pOffCrl, int[] pLenCerts, int[] pLenCrl);
	public static native int cr_AddCertificateGUI(long ctx, String Certs, byte[] crl, int cCrl, long[] hSt);
	public static native int cr_AddCrl(long ctx, String Crl, byte[] crl, int cCrl, long[] hSt);
	/**
	 * The cr_Check* family works on a long ctxEl. cr_CheckInit writes a storage handle into
	 * hStorage. The Put calls feed CMS, data or a hash handle into the check, and cr_CheckClose
	 * takes the context back.
	 */
	public static native int cr_Check(long ctxEl, int[] lErrorCode, int[] lChainDepth, long[] hStorage);
	public static native int cr_CheckBuffer2(long ctx, String Certs, String Crl, byte[] in, int cIn, byte[] pathToCert, int cError, int[] lErrorCode, int[] lPathToCert, long[] hStorage, long[] hCtxSignerUnique);
	public static native int cr_CheckBuffer(long ctx, String Certs, String Crl, byte[] in, int cIn, byte[] pathToCert, int cError, int[] lErrorCode, int[] lErrorChainCode, long[] hStorage);
	public static native int cr_CheckCertificate(long ctxEl, byte[] InCertificate, int cInCertificate, long[] hStorage);
	public static native int cr_CheckCertificateByStorage(long ctxEl, long hCertificateStorage, long[] hStorage);
	public static native int cr_CheckClose(long ctx);
	public static native int cr_CheckCrl(long ctxEl, byte[] InCrl, int cInCrl, long[] hStorage);
	public static native int cr_CheckFile2(long ctxEl, String In, String Certs, String Crl, String pathToCert, int[] lErrorCode, int[] lErrorChainCode, long[] hCtxSignerUnique, long[] hStorage);
	public static native int cr_CheckFile(long ctxEl, String In, String Certs, String Crl, String pathToCert, int[] lErrorCode, int[] lErrorChainCode, long[] hStorage);
	public static native int cr_CheckHash(long ctx, String Certs, String Crl, long phHash, byte[] pic, int cpic, int[] lErrorCode, int[] lErrorChainCode, long[] hStorage);
	public static native int cr_CheckInit(long ctxEl, long[] hStorage);
	public static native int cr_CheckPKCS10(long ctxEl, byte[] pRequestBase64, int pRequestBase64Length);
	public static native int cr_CheckPutCms(long ctxEl, byte[] Cms, int cCms);
	public static native int cr_CheckPutData(long ctxEl, byte[] pbData, int cbData);
	public static native int cr_CheckPutHash(long ctxEl, long phHash);
	public static native int cr_CopyTime(long pTimDst, long pTimSrc);
	public static native int cr_CreateCarrierGUI(long ctx, int[] pType);
	public static native int cr_CreateContext(long hProv, long[] pCtx);
	public static native int CreateKeyPairFromBicrKey(long ctx, long hKey, String pwName, byte[] pbData, int cbData, int SignType, long[] pKeyPair);
	public static native int cr_CreateTime(long[] pTim);
	/**
	 * Decryption is split into stages: cr_DecryptInit writes phDecrypt, cr_DecryptPutEnvelopedCms
	 * supplies input, and cr_Decrypt fills OutPut with its size in lOutPutSize. cr_DecryptBuffer
	 * does the same job in a single call from a key-pair handle.
	 */
	public static native int cr_Decrypt(long ctxEl, byte[] OutPut, int[] lOutPutSize);
	public static native int cr_DecryptBuffer(long ctx, long pKeyPair, byte[] InPut, int lInPutSize, byte[] OutPut, int[] lOutPutSize);
	public static native int cr_DecryptClose(long ctxEl);
	public static native int cr_DecryptInit(long ctxEl, long pKeyPair, long[] phDecrypt);
	public static native int cr_DecryptPutEnvelopedCms(long ctxEl, byte[] InEnvelopedCms, int lInEnvelopedCmsSize);
	public static native int cr_DeleteSignBuffer(long ctx, int dSignedType, byte[] pbSigned, int cbSigned, byte[] pbContent, int[] cbContent);
	/**
	 * cr_DigestBuffer is the single-call digest and takes no context, only a digest number. The
	 * Init, Update, Final and Close calls below form the staged variant on ctxEl.
	 */
	public static native int cr_DigestBuffer(int DigestNumber, byte[] InPut, int lInPutSize, byte[] OutPut, int[] lOutPutSize);
	public static native int cr_DigestClose(long ctxEl);
	public static native int cr_DigestFinal(long ctxEl, byte[] OutPut, int[] lOutPutSize);
	public static native int cr_DigestInit(long ctxEl, long[] phDigest);
	public static native int cr_DigestUpdate(long ctxEl, byte[] InPut, int lInPutSize);
	public static native int cr_DupContext(long ctx, long[] pCtx);
	/**
	 * Encryption has the same staged shape. cr_EncryptInit writes pEncrypt and can return a
	 * certificate through OutCert. cr_EncryptPutData supplies the input, cr_Encrypt produces the
	 * output, and cr_EncryptClose ends the sequence. cr_EncryptBuffer combines all of these in one
	 * call.
	 */
	public static native int cr_Encrypt(long ctxEl, byte[] OutPut, int[] lOutPutSize);
	public static native int cr_EncryptBuffer(long ctx, byte[] InPut, int lInPutSize, int Encrypted, byte[] OutPut, int[] lOutPutSize, byte[] OutCms, int[] lOutCmsSize);
	public static native int cr_EncryptClose(long ctxEl);
	public static native int cr_EncryptInit(long ctxEl, int Encrypted, byte[] OutCert, int[] lOutCertSize, long[] pEncrypt);
	public static native int cr_EncryptPutData(long pCtxEl, byte[] InPut, int lInPutSize);
	public static native int cr_Finalize();
	public static native int cr_FindKeyPair(long ctx, byte[] pquIDv, int cpquIDv, int[] lIsBicrypt);
	public static native int cr_FindKeyPairGUI(long ctx, byte[] HashGost341194, int cHashGost341194, long ppKeyPair);
	public static native int cr_FreeCarrier(int pType);
	public static native int cr_FreeContext(long pCtx);
	public static native int cr_FreeKeyPair(long pKeyPair);
	public static native int cr_FreeTime(long pTim);
	public static native int cr_GenerateKeyPair(long ctx, byte[] pNet, int cNet, byte[] InitalPassword, int cInitalPassword, String pwName, byte ForceChange, byte bICA, int Size, int SignType, byte[] pLogin, int cLogin, StringBuffer keyID, byte[] pCsr, int[] cCsr);
	/**
	 * Apart from the int Cdp, every parameter before lSize is a String input. The results come
	 * back through the StringBuffer quIDv and through OutPut with its length in lOutPutSize.
	 */
	public static native int cr_GenerateKeyPairByQualNames(int Cdp, String TPM, String SBLogon, String MyNet, String MyLogin, String MyUserName, String MyPassword, String MyFormerPassword, String Email, String Company, String Signer, String Filial, String Position, String AddrLine1, String AddrLine2, String AddrLine3, byte lSize, byte lSignType, int ForceChange, int Administrator, byte[] InCert, int cInCert, StringBuffer quIDv, byte[] OutPut, int[] lOutPutSize);
	public static native int cr_GenerateKeyPairGUI(long ctx);
	public static native int cr_GetBufferByStorage(long hStorage, long hCertificate, byte[] pbCert, int[] cbCert);
	public static native int cr_GetCertificateTimeCn(long handle, byte[] InPut, int cInPut, long StartTime, long EndTime, StringBuffer quIDv);
	public static native int cr_GetCertificateTimeCnByStorage(long hStorage, long hCertificate, long StartTime, long EndTime, StringBuffer quIDv);
	public static native int cr_GetCertificateUsageInfo(long Handle, byte[] Data, int lData, StringBuffer OutCertPas, StringBuffer OutCertPas1, StringBuffer OutCertPas2);
	public static native int cr_GetChainSizeByStorage(long hSt, long item);
	public static native int cr_GetCmsData(long ctx, byte[] pCMS, int cCMS, byte[] OutPut, int[] lOutPutSize, int[] nidContent, int[] lOutPosCert, int[] lLenCert, int[] lOutPosCMS, int[] lLenCMS);
	public static native int cr_GetCmsFileTimeCn(long handle, int SignType, String In, long TimeFind, StringBuffer quIDv);
	public static native int cr_GetCmsTimeCn(long handle, int SignType, byte[] pCMS, int cCMS, long TimeFind, StringBuffer quIDv);
	public static native int cr_GetCrlTimeCn(long handle, byte[] InPut, int cInPut, long StartTime, long EndTime, StringBuffer quIDv);
	public static native int cr_GetDigestParam(long ctxEl, int[] nidDigest);
	public static native int cr_GetFileData(long ctx, String InputFile, byte[] InPut, int[] lInPutSize, int[] OutPosContent, int[] lSizeContent, int[] lOutPosCert, int[] lSizeCert, int[] lOutPosCrl);
	public static native int cr_GetFilenameByStorage(long hSt, long hCertificate, StringBuffer quIDv);
	public static native int cr_GetKeyPairInfo(long ctx, int Another, StringBuffer quIDv, int[] Index, StringBuffer quIDvCertPas, byte[] pbData, int[] cbData, int[] Size);
	public static native int cr_GetNumOfKeyPair(long ctx, int[] Another);
	public static native int cr_GetPrndCarrier(long ctx, int[] pType);
	public static native int cr_GetStatusByStorage(long hStorage, long hCertificate, int[] lOutStatus);
	public static native int cr_GetStorageInfo(long hStorage, int[] cCntCert, int[] cCntCrl);
	/**
	 * The six int[] parameters each return one date or time field from TimeSource. Each array must
	 * therefore have room for at least one element.
	 */
	public static native int cr_GetTime(long TimeSource, int[] year, int[] month, int[] date, int[] hour, int[] min, int[] sec);
	public static native int cr_LoadKeyPair(long ctx, int Another, String quIDv, long[] ppKeyPair);
	public static native int cr_LoadKeyPairGUI(long ctx, long[] ppKeyPair);
	public static native int cr_LoadPrnd(long ctx, int InputPassword);
	public static native int cr_LoadPrndGUI(long ctx);
	public static native int cr_SetCurrentTime(long pTim);
	public static native int cr_SetDigestParam(long ctxEl, byte nidDigest);
	public static native int cr_SetDigestParamByKeyPair(long ctxEl, long pKeyPair);
	public static native int cr_SetTime(long pTim, int year, int month, int lDay, int hour, int minute, int sec);
	/**
	 * Signing is staged on ctxEl: cr_SignInit writes phSign, the Put calls add CMS, data or a hash
	 * handle, cr_Sign emits the result, and cr_SignClose ends the sequence. cr_SignBuffer,
	 * cr_SignFile and cr_SignHash are the single-call forms.
	 */
	public static native int cr_Sign(long ctxEl, byte[] OutPut, int[] lOutPutSize);
	public static native int cr_SignBuffer(long ctx, long pKeyPair, byte[] InPut, int lInPutSize, byte[] InCerts, int lInCertsSize, int SignType, byte[] OutPut, int lOutPutSize, byte[] OutPutSign, int lOutPutSignSize, byte[] OutPutHash, int[] lOutPutHashSize);
	public static native int cr_SignClose(long ctxEl);
	public static native int cr_SignFile(long ctx, long pKeyPair, byte[] InCert, int lInCertSize, byte[] InCrl, int lInInCrlSize, int SignType, String InPut, String OutPut, String HashFile);
	public static native int cr_SignHash(long ctx, long pKeyPair, byte[] InPut, int lInPutSize, byte[] InCert, int lInCertSize, long TimeGMT, byte[] OutPut, int lOutPutSize, byte[] OutPutSign, int[] lOutPutSignSize);
	public static native int cr_SignInit(long ctx, long pKeyPair, byte[] InCert, int lInCertSize, byte[] InCrl, int lInCrlSize, int SignType, long[] phSign);
	public static native int cr_SignPutCms(long ctxEl, byte[] InPut, int lInPutSize);
	public static native int cr_SignPutData(long ctxEl, byte[] InPut, int lInPutSize);
	public static native int cr_SignPutHash(long ctxEl, long phHash);
	/**
	 * cr_TLSInit on the client side and cr_TLSServerInit on the server side write phContext.
	 * Handshake, read, write, reset and remote-certificate calls take it back as a long. Each of
	 * them moves bytes from pInBuffer into pOutBuffer and reports the output size in cOutBuffer.
	 */
	public static native int cr_TLSGetRemoteCert(long phContext, byte[] pbData, int[] cbData);
	public static native int cr_TLSHandshake(long phContext, byte[] pInBuffer, int cInBuffer, byte[] pOutBuffer, int[] cOutBuffer);
	public static native int cr_TLSInit(long ctx, String pwServerName, long pKeyPair, long[] phContext);
	public static native int cr_TLSRead(long phContext, byte[] pInBuffer, int cInBuffer, byte[] pOutBuffer, int[] cOutBuffer);
	public static native int cr_TLSReset(long phContext);
	public static native int cr_TLSServerInit(long ctx, String pwServerName, int fRequestCert, long pKeyPair, long[] phContext);
	public static native int cr_TLSWrite(long phContext, byte[] pInBuffer, int cInBuffer, byte[] pOutBuffer, int[] cOutBuffer);


	/**
	 * Метод позволяющий автоматически подключить нужные и необходимые библиотеки под текущую ОС.
	 * @throws Exception
	 */
	public static void loadLibrary() throws Exception {

		// Each property is read once per call. os.arch reports the JVM's architecture, so a 32-bit
		// JVM on 64-bit Windows sees x86 and gets the unsuffixed libraries. The Windows test is
		// case-sensitive on "Win", which "Windows 10" matches. The macOS test lowercases first, so
		// "Mac OS X" matches "mac". Any other name, such as "Linux" or "SunOS", falls to the last
		// branch.
		String os = System.getProperty("os.name");
		String archBit = System.getProperty("os.arch");

		// for Win OS
		if (os.contains("Win")) {
			// The comparison is an exact match that ignores case. "amd64" and "AMD64" select the
			// suffixed names, and any other value, for example "x86", selects the unsuffixed ones.
			if (archBit.equalsIgnoreCase("amd64")) {
				try {
					// The loads run in order Grn, bicr5, cms80 and stop at the first failure.
					// Libraries loaded before the failure stay loaded in the JVM. A later retry
					// that asks for them again from the same class loader is ignored for those and
					// continues with the rest.
					System.loadLibrary(GrnLibraryName64);
					System.loadLibrary(CryptoLibraryName64);
					System.loadLibrary(CryptoExtLibraryName64);

				}
				catch (Throwable e) {
					// Throwable is caught because a failed load raises UnsatisfiedLinkError, which
					// is an Error and not an Exception. It is rethrown as a checked Exception
					// whose message names the branch, followed by the cause's message.
					throw new Exception("Win_amd64 error load final libraries: " + e.getMessage());
				}
			}
			else {
				try {
					System.loadLibrary(GrnLibraryName);
					System.loadLibrary(CryptoLibraryName);
					System.loadLibrary(CryptoExtLibraryName);
				}
				catch (Throwable e) {
					throw new Exception("Win_x86 error load final libraries: " + e.getMessage());
				}
			}
		}
		else if (os.toLowerCase().contains("mac")){
			// macOS: only 64-bit libraries
			try {
				// The macOS branch loads no Grn library and always uses the _64 names, whatever
				// os.arch reports.
				System.loadLibrary(CryptoLibraryName64);
				System.loadLibrary(CryptoExtLibraryName64);
			}
			catch (Throwable e) {
				throw new Exception("Mac OS error load final libraries: " + e.getMessage());
			}
		}
		else {
			// Unix, Sparc, Aix
			try {
				// This is a substring test, so "ppc64le" matches "ppc64" and gets the _64 names.
				// Values such as "x86" or "i386" match none of the three patterns and get the
				// unsuffixed names.
				if (archBit.contains("amd64") || archBit.contains("ppc64") || archBit.contains("sparcv9")) {
					System.loadLibrary(CryptoLibraryName64);
					System.loadLibrary(CryptoExtLibraryName64);
				}
				else {
					System.loadLibrary(CryptoLibraryName);
					System.loadLibrary(CryptoExtLibraryName);
				}
			}
			catch (Throwable e) {
				throw new Exception("*nix error load final libraries: " + e.getMessage());
			}
		}
		// This line is reached only when every library of the chosen branch loaded, since any load
		// failure leaves the method through the throw above.
		cr_init_multithread(); // additional loading
	}

	/**
	 * Follows the same OS and architecture branches as the no-argument loader but loads files from
	 * pathToLibrary by absolute path. It then hands the directory to cr_load_bicr_dll and throws
	 * BicryptException on a nonzero status before calling cr_init_multithread.
	 */
	public static void loadLibrary(String pathToLibrary) throws Exception {
		String os = System.getProperty("os.name");
		String archBit = System.getProperty("os.arch");

		// for Win OS
		if (os.contains("Win")) {
			if (archBit.equalsIgnoreCase("amd64")) {
				// System.load requires an absolute path, so each file name is joined to the
				// directory and made absolute. A relative directory resolves against the working
				// directory: "lib" with working directory /opt/app gives /opt/app/lib/Grn64.dll. A
				// null directory makes File use the bare file name, which is then resolved the
				// same way.
				String pathToGrn = new File(pathToLibrary, "Grn64.dll").getAbsolutePath();
				String pathToCrypto = new File(pathToLibrary, "bicr5_64.dll").getAbsolutePath();
				String pathToCryptoExt = new File(pathToLibrary, "cms80_64.dll").getAbsolutePath();
				try {
					System.load(pathToGrn);
					System.load(pathToCrypto);
					System.load(pathToCryptoExt);
				}
				catch (Throwable e) {
					throw new Exception("Win_amd64 error load final libraries: " + e.getMessage());
				}
			}
			else {
				// These literals equal the unsuffixed constants with ".dll" appended, which is the
				// name System.loadLibrary would look for on Windows.
				String pathToGrn = new File(pathToLibrary, "Grn.dll").getAbsolutePath();
				String pathToCrypto = new File(pathToLibrary, "bicr5.dll").getAbsolutePath();
				String pathToCryptoExt = new File(pathToLibrary, "cms80.dll").getAbsolutePath();
				try {
					System.load(pathToGrn);
					System.load(pathToCrypto);
					System.load(pathToCryptoExt);
				}
				catch (Throwable e) {
					throw new Exception("Win_x86 error load final libraries: " + e.getMessage());
				}
			}
		}
		else if (os.toLowerCase().contains("mac")){
			// macOS: only 64-bit libraries
			try {
				// Here the paths are built inside the try, so any failure while building them is
				// wrapped with the same Mac OS prefix as a load failure.
				String pathToCrypto = new File(pathToLibrary, "libbicr5_64.dylib").getAbsolutePath();
				String pathToCryptoExt = new File(pathToLibrary, "libcms80_64.dylib").getAbsolutePath();
				System.load(pathToCrypto);
				System.load(pathToCryptoExt);
			}
			catch (Throwable e) {
				throw new Exception("Mac OS error load final libraries: " + e.getMessage());
			}
		}
		else {
			// Unix, Sparc, Aix
			try {
				String pathToCrypto;
				String pathToCryptoExt;
				// This is the same substring test as the no-argument loader, so both overloads
				// pick the same bitness for a given os.arch. The file names follow the
				// lib<name>.so form.
				if (archBit.contains("amd64") || archBit.contains("ppc64") || archBit.contains("sparcv9")) {
					pathToCrypto = new File(pathToLibrary, "libbicr5_64.so").getAbsolutePath();
					pathToCryptoExt = new File(pathToLibrary, "libcms80_64.so").getAbsolutePath();
				}
				else {
					pathToCrypto = new File(pathToLibrary, "libbicr5.so").getAbsolutePath();
					pathToCryptoExt = new File(pathToLibrary, "libcms80.so").getAbsolutePath();
				}
				System.load(pathToCrypto);
				System.load(pathToCryptoExt);
			}
			catch (Throwable e) {
				throw new Exception("*nix error load final libraries: " + e.getMessage());
			}
		}
		// This call can only run after the System.load calls above, because cr_load_bicr_dll is
		// itself one of the natives. It receives the caller's original string, not the absolute
		// paths built above. A status of 0 continues, and any other value becomes BicryptException
		// carrying that code.
		int res = cr_load_bicr_dll(pathToLibrary);
		if (res != 0) {
			throw new BicryptException(res);
		}
		// Reached only when all loads succeeded and cr_load_bicr_dll returned 0.
		cr_init_multithread(); // additional loading
	}
}
