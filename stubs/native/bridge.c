/*
 * Заглушка (stand-in) нативных библиотек bicr5, cms80 и icetoken, которых здесь нет.
 *
 * JNI-мост: каждая нативная функция, которую вызывает код src/main, передает свои аргументы без
 * изменений статическому методу Java с тем же именем и сигнатурой в классе пакета stub
 * (stubs/java). Вся работа выполняется там.
 */
#include <jni.h>
#include <stdarg.h>

/* Вызывает статический метод класса cls, возвращающий int. */
static jint call_int(JNIEnv *env, const char *cls, const char *name, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL)
        return -1;
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (m == NULL)
        return -1;
    va_list ap;
    va_start(ap, sig);
    jint r = (*env)->CallStaticIntMethodV(env, c, m, ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

/* Вызывает статический метод класса cls, возвращающий long. */
static jlong call_long(JNIEnv *env, const char *cls, const char *name, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL)
        return 0;
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (m == NULL)
        return 0;
    va_list ap;
    va_start(ap, sig);
    jlong r = (*env)->CallStaticLongMethodV(env, c, m, ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

/* Криптобиблиотека: загрузка, сеансы, хэш, параметры, ДСЧ (stub.CryptoLib) */
#define CRYPTOLIB "stub/CryptoLib"
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1init_1multithread(JNIEnv *env, jclass cls)
{ return call_int(env, CRYPTOLIB, "cr_init_multithread", "()I"); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1load_1bicr_1dll(JNIEnv *env, jclass cls, jstring szDllPath)
{ return call_int(env, CRYPTOLIB, "cr_load_bicr_dll", "(Ljava/lang/String;)I", szDllPath); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1init_1prnd(JNIEnv *env, jclass cls, jlong prnd, jstring Buffer, jint cBuffer)
{ return call_int(env, CRYPTOLIB, "cr_init_prnd", "(JLjava/lang/String;I)I", prnd, Buffer, cBuffer); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1init(JNIEnv *env, jclass cls, jint CRYPT_X, jstring OrgName, jstring Guard, jstring Library, jbyteArray PathToFiles, jintArray cPathToFiles, jintArray OutCount, jlongArray Handle)
{ return call_int(env, CRYPTOLIB, "cr_init", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;[B[I[I[J)I", CRYPT_X, OrgName, Guard, Library, PathToFiles, cPathToFiles, OutCount, Handle); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1uninit(JNIEnv *env, jclass cls, jlong handle)
{ return call_int(env, CRYPTOLIB, "cr_uninit", "(J)I", handle); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1hash_1open(JNIEnv *env, jclass cls, jlongArray ret)
{ return call_int(env, CRYPTOLIB, "cr_hash_open", "([J)I", ret); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1hash_1calc(JNIEnv *env, jclass cls, jlong ctx, jbyteArray Buffer, jint cBuffer)
{ return call_int(env, CRYPTOLIB, "cr_hash_calc", "(J[BI)I", ctx, Buffer, cBuffer); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1hash_1return(JNIEnv *env, jclass cls, jlong ctx, jbyteArray Buffer, jintArray cBuffer)
{ return call_int(env, CRYPTOLIB, "cr_hash_return", "(J[B[I)I", ctx, Buffer, cBuffer); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1hash_1close(JNIEnv *env, jclass cls, jlong ctx)
{ return call_int(env, CRYPTOLIB, "cr_hash_close", "(J)I", ctx); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1get_1version_1info(JNIEnv *env, jclass cls, jobject OutVersion)
{ return call_int(env, CRYPTOLIB, "cr_get_version_info", "(Ljava/lang/StringBuffer;)I", OutVersion); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1get32_1random(JNIEnv *env, jclass cls, jlong ctx, jbyteArray ARand)
{ return call_int(env, CRYPTOLIB, "cr_get32_random", "(J[B)I", ctx, ARand); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1set_1param(JNIEnv *env, jclass cls, jlong ctx, jint Param, jint Value)
{ return call_int(env, CRYPTOLIB, "cr_set_param", "(JII)I", ctx, Param, Value); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1get_1param(JNIEnv *env, jclass cls, jlong ctx, jint Param, jintArray Value)
{ return call_int(env, CRYPTOLIB, "cr_get_param", "(JI[I)I", ctx, Param, Value); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1finalize(JNIEnv *env, jclass cls)
{ return call_int(env, CRYPTOLIB, "cr_finalize", "()I"); }

/* Криптобиблиотека: файловые ключи, подпись, открытые ключи, справочник, подписанные файлы (stub.KeyLib) */
#define KEYLIB "stub/KeyLib"
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1gen_1keypair(JNIEnv *env, jclass cls, jlong prnd, jobject Elg, jstring cNet, jlongArray hKey, jstring Name)
{ return call_int(env, KEYLIB, "cr_gen_keypair", "(JLjava/lang/StringBuffer;Ljava/lang/String;[JLjava/lang/String;)I", prnd, Elg, cNet, hKey, Name); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1read_1skey(JNIEnv *env, jclass cls, jlong ctx, jstring Elg, jstring KeyContainer, jobject Certs, jlongArray hKey)
{ return call_int(env, KEYLIB, "cr_read_skey", "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/StringBuffer;[J)I", ctx, Elg, KeyContainer, Certs, hKey); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1elgkey_1close(JNIEnv *env, jclass cls, jlong ctx, jlong hKey)
{ return call_int(env, KEYLIB, "cr_elgkey_close", "(JJ)I", ctx, hKey); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1sign_1buf(JNIEnv *env, jclass cls, jlong ctx, jlong hKey, jbyteArray Data, jint cData, jbyteArray hash, jintArray chash)
{ return call_int(env, KEYLIB, "cr_sign_buf", "(JJ[BI[B[I)I", ctx, hKey, Data, cData, hash, chash); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1check_1buf(JNIEnv *env, jclass cls, jlong ctx, jlong hPubKey, jbyteArray Data, jint cData, jbyteArray info, jint cinfo)
{ return call_int(env, KEYLIB, "cr_check_buf", "(JJ[BI[BI)I", ctx, hPubKey, Data, cData, info, cinfo); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1sign_1hash(JNIEnv *env, jclass cls, jlong ctx, jlong hKey, jbyteArray hash, jint chash, jbyteArray info, jintArray cinfo)
{ return call_int(env, KEYLIB, "cr_sign_hash", "(JJ[BI[B[I)I", ctx, hKey, hash, chash, info, cinfo); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1check_1hash(JNIEnv *env, jclass cls, jlong ctx, jlong hPubKey, jbyteArray hash, jint chash, jbyteArray info, jint cinfo)
{ return call_int(env, KEYLIB, "cr_check_hash", "(JJ[BI[BI)I", ctx, hPubKey, hash, chash, info, cinfo); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1elgkey_1getid(JNIEnv *env, jclass cls, jlong ctx, jlong hKey, jobject Id)
{ return call_int(env, KEYLIB, "cr_elgkey_getid", "(JJLjava/lang/StringBuffer;)I", ctx, hKey, Id); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1pkbase_1open(JNIEnv *env, jclass cls, jstring fbin, jint Mode, jint Open, jlongArray hBase)
{ return call_int(env, KEYLIB, "cr_pkbase_open", "(Ljava/lang/String;II[J)I", fbin, Mode, Open, hBase); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1pkbase_1close(JNIEnv *env, jclass cls, jlong hBase)
{ return call_int(env, KEYLIB, "cr_pkbase_close", "(J)I", hBase); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1pkey_1close(JNIEnv *env, jclass cls, jlong hKey)
{ return call_int(env, KEYLIB, "cr_pkey_close", "(J)I", hKey); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1pkbase_1find(JNIEnv *env, jclass cls, jlong hBase, jstring Id, jbyteArray p, jintArray cp, jlongArray hKey)
{ return call_int(env, KEYLIB, "cr_pkbase_find", "(JLjava/lang/String;[B[I[J)I", hBase, Id, p, cp, hKey); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1pkbase_1add(JNIEnv *env, jclass cls, jlong hBase, jlong hKey, jbyteArray pbPubKeyBuf, jint cpbPubKeyBuf)
{ return call_int(env, KEYLIB, "cr_pkbase_add", "(JJ[BI)I", hBase, hKey, pbPubKeyBuf, cpbPubKeyBuf); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1pkbase_1save(JNIEnv *env, jclass cls, jlong hBase, jstring filename)
{ return call_int(env, KEYLIB, "cr_pkbase_save", "(JLjava/lang/String;)I", hBase, filename); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1pkey_1load(JNIEnv *env, jclass cls, jlong ctx, jbyteArray p, jint cp, jstring ID, jbyte SignType, jlongArray hKey)
{ return call_int(env, KEYLIB, "cr_pkey_load", "(J[BILjava/lang/String;B[J)I", ctx, p, cp, ID, SignType, hKey); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1pkey_1put(JNIEnv *env, jclass cls, jbyteArray cert, jbyteArray trustchain, jlongArray hKey)
{ return call_int(env, KEYLIB, "cr_pkey_put", "([B[B[J)I", cert, trustchain, hKey); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1check_1file(JNIEnv *env, jclass cls, jlong ctx, jlong hPubKey, jstring File, jint Mode, jint bFileFormat, jobject Info)
{ return call_int(env, KEYLIB, "cr_check_file", "(JJLjava/lang/String;IILjava/lang/StringBuffer;)I", ctx, hPubKey, File, Mode, bFileFormat, Info); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1sign_1file(JNIEnv *env, jclass cls, jlong ctx, jlong hKey, jstring InputFile)
{ return call_int(env, KEYLIB, "cr_sign_file", "(JJLjava/lang/String;)I", ctx, hKey, InputFile); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1file_1put_1sign_1struct(JNIEnv *env, jclass cls, jlong ctx, jstring InputFile, jbyteArray OutFile, jint cOutFile, jstring Certs)
{ return call_int(env, KEYLIB, "cr_file_put_sign_struct", "(JLjava/lang/String;[BILjava/lang/String;)I", ctx, InputFile, OutFile, cOutFile, Certs); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1buf_1get_1sign_1struct(JNIEnv *env, jclass cls, jlong ctx, jbyteArray InBuf, jint cInBuf, jint Flag, jbyteArray Out, jintArray cOut, jobject Certs, jintArray CountCert)
{ return call_int(env, KEYLIB, "cr_buf_get_sign_struct", "(J[BII[B[ILjava/lang/StringBuffer;[I)I", ctx, InBuf, cInBuf, Flag, Out, cOut, Certs, CountCert); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1pkey_1getinfo(JNIEnv *env, jclass cls, jlong hKey, jobject Info, jbyteArray cert, jintArray cCert)
{ return call_int(env, KEYLIB, "cr_pkey_getinfo", "(JLjava/lang/StringBuffer;[B[I)I", hKey, Info, cert, cCert); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1pkbase_1findfirst(JNIEnv *env, jclass cls, jlong hBase, jlongArray hKey, jbyteArray pbPubKeyBuf, jintArray cpbPubKeyBuf)
{ return call_int(env, KEYLIB, "cr_pkbase_findfirst", "(J[J[B[I)I", hBase, hKey, pbPubKeyBuf, cpbPubKeyBuf); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1pkbase_1findnext(JNIEnv *env, jclass cls, jlong hBase, jlongArray hKey, jbyteArray pbPubKeyBuf, jintArray cpbPubKeyBuf)
{ return call_int(env, KEYLIB, "cr_pkbase_findnext", "(J[J[B[I)I", hBase, hKey, pbPubKeyBuf, cpbPubKeyBuf); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1gen_1pubkey(JNIEnv *env, jclass cls, jlong hKey, jlong pCert, jlongArray ppPublic)
{ return call_int(env, KEYLIB, "cr_gen_pubkey", "(JJ[J)I", hKey, pCert, ppPublic); }

/* Криптобиблиотека: ТМ и смарт-карта, генераторный ключ, мастер-ключ, КСБ-С (stub.DeviceLib) */
#define DEVICELIB "stub/DeviceLib"
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1gen_1elgkey(JNIEnv *env, jclass cls, jlong ctx, jobject Elg, jbyteArray akey, jintArray cakey, jlongArray hKey, jstring ArchivePath, jbyteArray PassPhrase, jintArray cPassPhrase)
{ return call_int(env, DEVICELIB, "cr_gen_elgkey", "(JLjava/lang/StringBuffer;[B[I[JLjava/lang/String;[B[I)I", ctx, Elg, akey, cakey, hKey, ArchivePath, PassPhrase, cPassPhrase); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1gen_1elgkey_1mk(JNIEnv *env, jclass cls, jlong ctx, jbyteArray MasterKey, jint cMasterKey, jbyteArray akey, jintArray cakey, jlongArray hKey, jstring ArchivePath, jbyteArray PassPhrase, jintArray cPassPhrase)
{ return call_int(env, DEVICELIB, "cr_gen_elgkey_mk", "(J[BI[B[I[JLjava/lang/String;[B[I)I", ctx, MasterKey, cMasterKey, akey, cakey, hKey, ArchivePath, PassPhrase, cPassPhrase); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1gen_1masterkey(JNIEnv *env, jclass cls, jlong hContext, jbyteArray key, jintArray ckey)
{ return call_int(env, DEVICELIB, "cr_gen_masterkey", "(J[B[I)I", hContext, key, ckey); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1install_1masterkey(JNIEnv *env, jclass cls, jlong hContext, jbyteArray key, jint ckey, jbyteArray phrase, jintArray cphrase)
{ return call_int(env, DEVICELIB, "cr_install_masterkey", "(J[BI[B[I)I", hContext, key, ckey, phrase, cphrase); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1load_1elgkey_1ext(JNIEnv *env, jclass cls, jlong ctx, jstring Elg, jbyteArray akey, jint cakey, jbyteArray PassPhrase, jintArray cPassPhrase, jobject Certs, jint Ext, jlongArray hKey)
{ return call_int(env, DEVICELIB, "cr_load_elgkey_ext", "(JLjava/lang/String;[BI[B[ILjava/lang/StringBuffer;I[J)I", ctx, Elg, akey, cakey, PassPhrase, cPassPhrase, Certs, Ext, hKey); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1load_1elgkey_1mk_1ext(JNIEnv *env, jclass cls, jlong ctx, jbyteArray MasterKey, jint cMasterKey, jbyteArray akey, jint cakey, jbyteArray PassPhrase, jintArray cPassPhrase, jobject Certs, jint Ext, jlongArray hKey)
{ return call_int(env, DEVICELIB, "cr_load_elgkey_mk_ext", "(J[BI[BI[B[ILjava/lang/StringBuffer;I[J)I", ctx, MasterKey, cMasterKey, akey, cakey, PassPhrase, cPassPhrase, Certs, Ext, hKey); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1get_1tm_1number(JNIEnv *env, jclass cls, jlong ctx, jbyteArray tm, jintArray ctm)
{ return call_int(env, DEVICELIB, "cr_get_tm_number", "(J[B[I)I", ctx, tm, ctm); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1read_1tmkey(JNIEnv *env, jclass cls, jbyteArray pTmBlock, jintArray pdwTmCount)
{ return call_int(env, DEVICELIB, "cr_read_tmkey", "([B[I)I", pTmBlock, pdwTmCount); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1write_1tmkey(JNIEnv *env, jclass cls, jbyteArray pTmBlock, jint pcTmBlock)
{ return call_int(env, DEVICELIB, "cr_write_tmkey", "([BI)I", pTmBlock, pcTmBlock); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1gen_1gk(JNIEnv *env, jclass cls, jlong ctx, jstring Elg, jbyteArray pGenParam, jintArray cbGenParamLength, jbyteArray paGenParamBlock, jintArray cGenParamBlock)
{ return call_int(env, DEVICELIB, "cr_gen_gk", "(JLjava/lang/String;[B[I[B[I)I", ctx, Elg, pGenParam, cbGenParamLength, paGenParamBlock, cGenParamBlock); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1gk_1copy_1tm(JNIEnv *env, jclass cls, jlong ctx, jbyteArray paTmMain, jint cTmMain, jbyteArray paTmCopy, jintArray cTmCopy)
{ return call_int(env, DEVICELIB, "cr_gk_copy_tm", "(J[BI[B[I)I", ctx, paTmMain, cTmMain, paTmCopy, cTmCopy); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1gk_1read_1tm(JNIEnv *env, jclass cls, jlong ctx, jbyteArray pTmBlock, jintArray pdwTmCount, jbyteArray pGenParam, jintArray cbGenParamLength, jbyteArray pGenParBlock, jintArray cGenParBlockLength)
{ return call_int(env, DEVICELIB, "cr_gk_read_tm", "(J[B[I[B[I[B[I)I", ctx, pTmBlock, pdwTmCount, pGenParam, cbGenParamLength, pGenParBlock, cGenParBlockLength); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1gen_1elgkey_1mk_1ext(JNIEnv *env, jclass cls, jlong ctx, jstring Elg, jbyteArray MasterKey, jint cMasterKey, jbyteArray pGenParam, jintArray cbGenParamLength, jint Flags, jlongArray hKey, jbyteArray paGenParamBlock, jintArray pcGenParBlockLength)
{ return call_int(env, DEVICELIB, "cr_gen_elgkey_mk_ext", "(JLjava/lang/String;[BI[B[II[J[B[I)I", ctx, Elg, MasterKey, cMasterKey, pGenParam, cbGenParamLength, Flags, hKey, paGenParamBlock, pcGenParBlockLength); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1change_1elgkey(JNIEnv *env, jclass cls, jlong ctx, jbyteArray paGenParamBlock, jintArray pcGenParBlockLength)
{ return call_int(env, DEVICELIB, "cr_change_elgkey", "(J[B[I)I", ctx, paGenParamBlock, pcGenParBlockLength); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1gen_1elgkey_1ext(JNIEnv *env, jclass cls, jlong ctx, jstring Elg, jobject ElgID, jbyteArray akey, jintArray cakey, jint SignType, jlongArray hKey, jbyteArray paGenParamBlock, jintArray pcGenParBlockLength)
{ return call_int(env, DEVICELIB, "cr_gen_elgkey_ext", "(JLjava/lang/String;Ljava/lang/StringBuffer;[B[II[J[B[I)I", ctx, Elg, ElgID, akey, cakey, SignType, hKey, paGenParamBlock, pcGenParBlockLength); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1read_1skey_1mk(JNIEnv *env, jclass cls, jlong ctx, jbyteArray MasterKey, jint cMasterKey, jstring KeyContainer, jobject Certs, jlongArray hKey)
{ return call_int(env, DEVICELIB, "cr_read_skey_mk", "(J[BILjava/lang/String;Ljava/lang/StringBuffer;[J)I", ctx, MasterKey, cMasterKey, KeyContainer, Certs, hKey); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1gen_1keypair_1mk(JNIEnv *env, jclass cls, jlong ctx, jbyteArray MasterKey, jint cMasterKey, jstring KeyContainer, jlongArray hKey, jstring Name)
{ return call_int(env, DEVICELIB, "cr_gen_keypair_mk", "(J[BILjava/lang/String;[JLjava/lang/String;)I", ctx, MasterKey, cMasterKey, KeyContainer, hKey, Name); }

/* Криптобиблиотека: общий ключ, сетевые ключи, шифрование SSL, HMAC (stub.CipherLib) */
#define CIPHERLIB "stub/CipherLib"
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1install_1netkey(JNIEnv *env, jclass cls, jlong ctx, jstring net, jstring Role, jstring Host)
{ return call_int(env, CIPHERLIB, "cr_install_netkey", "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", ctx, net, Role, Host); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1netfile_1load(JNIEnv *env, jclass cls, jlong ctx, jstring FileName, jint Flag, jlongArray out_ctx)
{ return call_int(env, CIPHERLIB, "cr_netfile_load", "(JLjava/lang/String;I[J)I", ctx, FileName, Flag, out_ctx); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1netbuf_1load(JNIEnv *env, jclass cls, jlong ctx, jbyteArray InBuf, jint cInBuf, jint Flag, jlongArray out_ctx)
{ return call_int(env, CIPHERLIB, "cr_netbuf_load", "(J[BII[J)I", ctx, InBuf, cInBuf, Flag, out_ctx); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1buf_1encode(JNIEnv *env, jclass cls, jlong ctx, jint Flag, jbyteArray InBuf, jint cInBuf, jbyteArray Out, jintArray cOut)
{ return call_int(env, CIPHERLIB, "cr_buf_encode", "(JI[BI[B[I)I", ctx, Flag, InBuf, cInBuf, Out, cOut); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1buf_1decode(JNIEnv *env, jclass cls, jlong ctx, jbyteArray InBuf, jint cInBuf, jbyteArray Out, jintArray cOut)
{ return call_int(env, CIPHERLIB, "cr_buf_decode", "(J[BI[B[I)I", ctx, InBuf, cInBuf, Out, cOut); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1netkey_1close(JNIEnv *env, jclass cls, jlong ctx)
{ return call_int(env, CIPHERLIB, "cr_netkey_close", "(J)I", ctx); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1load_1pcrypt_1key(JNIEnv *env, jclass cls, jlong ctx, jlong hKey, jlong hRecipientKey, jint Flags, jlongArray ctxNet)
{ return call_int(env, CIPHERLIB, "cr_load_pcrypt_key", "(JJJI[J)I", ctx, hKey, hRecipientKey, Flags, ctxNet); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1gen_1netkey_1table(JNIEnv *env, jclass cls, jlong ctx, jint Open, jint Height, jstring Net, jstring Name)
{ return call_int(env, CIPHERLIB, "cr_gen_netkey_table", "(JIILjava/lang/String;Ljava/lang/String;)I", ctx, Open, Height, Net, Name); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1gen_1enckey(JNIEnv *env, jclass cls, jlong ctx, jint Flags, jint Mode, jbyteArray Keys, jint cKeys, jbyteArray Certs, jint cCerts, jstring KeyContainer)
{ return call_int(env, CIPHERLIB, "cr_gen_enckey", "(JII[BI[BILjava/lang/String;)I", ctx, Flags, Mode, Keys, cKeys, Certs, cCerts, KeyContainer); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1ssl_1encrypt_1data(JNIEnv *env, jclass cls, jlong ctx, jbyteArray pKey, jint Count, jbyteArray pIV, jbyteArray pPad)
{ return call_int(env, CIPHERLIB, "cr_ssl_encrypt_data", "(J[BI[B[B)I", ctx, pKey, Count, pIV, pPad); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1ssl_1encrypt_1key(JNIEnv *env, jclass cls, jlong ctx, jbyteArray pKey, jbyteArray pKeyOut, jbyteArray pMac, jbyteArray pIV, jbyteArray pPad, jbyte Flags, jbyteArray pPadOut)
{ return call_int(env, CIPHERLIB, "cr_ssl_encrypt_key", "(J[B[B[B[B[BB[B)I", ctx, pKey, pKeyOut, pMac, pIV, pPad, Flags, pPadOut); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1ssl_1encrypt_1data2(JNIEnv *env, jclass cls, jlong ctx, jbyteArray pData, jint Count, jint NullCount, jbyteArray pOut, jintArray pcOut, jbyteArray pPad, jintArray pcPad, jbyteArray pMac, jintArray pcMac)
{ return call_int(env, CIPHERLIB, "cr_ssl_encrypt_data2", "(J[BII[B[I[B[I[B[I)I", ctx, pData, Count, NullCount, pOut, pcOut, pPad, pcPad, pMac, pcMac); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1ssl_1encrypt_1key2(JNIEnv *env, jclass cls, jlong ctx, jbyteArray pKey, jint cKey, jbyteArray pKeyDiv, jint cKeyDiv, jint Count, jint Flags, jbyteArray pKeyOut, jintArray pcKeyOut, jbyteArray pMac, jintArray pcMac, jbyteArray pIV, jintArray pcIV, jbyteArray pPadOut, jintArray pcPadOut)
{ return call_int(env, CIPHERLIB, "cr_ssl_encrypt_key2", "(J[BI[BIII[B[I[B[I[B[I[B[I)I", ctx, pKey, cKey, pKeyDiv, cKeyDiv, Count, Flags, pKeyOut, pcKeyOut, pMac, pcMac, pIV, pcIV, pPadOut, pcPadOut); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1ssl_1decrypt_1data(JNIEnv *env, jclass cls, jlong ctx, jbyteArray pData, jbyteArray pIV, jbyteArray pMac, jbyteArray pPad, jbyteArray pPadOut, jbyteArray pKeyDiv, jint Flags)
{ return call_int(env, CIPHERLIB, "cr_ssl_decrypt_data", "(J[B[B[B[B[B[BI)I", ctx, pData, pIV, pMac, pPad, pPadOut, pKeyDiv, Flags); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1ssl_1decrypt_1data2(JNIEnv *env, jclass cls, jlong ctx, jbyteArray pData, jint cData, jbyteArray pIV, jint cIV, jbyteArray pMac, jint cMac, jbyteArray pPad, jint cPad, jbyteArray pKeyToken, jint cKeyToken, jbyteArray pKeyDiv, jint cKeyDiv, jint MaxLen, jint Flags, jbyteArray pOut, jintArray cOut)
{ return call_int(env, CIPHERLIB, "cr_ssl_decrypt_data2", "(J[BI[BI[BI[BI[BI[BIII[B[I)I", ctx, pData, cData, pIV, cIV, pMac, cMac, pPad, cPad, pKeyToken, cKeyToken, pKeyDiv, cKeyDiv, MaxLen, Flags, pOut, cOut); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_Bicr4_cr_1core_1hmac_1calc(JNIEnv *env, jclass cls, jlong hContext, jlong hKey, jbyteArray buf, jint bufIvOffset, jint bufIvSize, jbyteArray hmac, jintArray plen)
{ return call_int(env, CIPHERLIB, "cr_core_hmac_calc", "(JJ[BII[B[I)I", hContext, hKey, buf, bufIvOffset, bufIvSize, hmac, plen); }

/* Криптобиблиотека: расшифрование на сессионном ключе облачного сервера (stub.CloudLib) */
#define CLOUDLIB "stub/CloudLib"
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1ssl_1cloud_1decrypt_1data(JNIEnv *env, jclass cls, jbyteArray result, jbyteArray clientKey, jbyteArray session, jint flags)
{ return call_int(env, CLOUDLIB, "cr_ssl_cloud_decrypt_data", "([B[B[BI)I", result, clientKey, session, flags); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1ssl_1cloud_1decrypt_1data2(JNIEnv *env, jclass cls, jbyteArray pResult, jint cResult, jbyteArray pClientKey, jint cClient, jbyteArray pSession, jint cSession, jint Flags, jbyteArray pKeyEnc, jintArray pcKeyEnc)
{ return call_int(env, CLOUDLIB, "cr_ssl_cloud_decrypt_data2", "([BI[BI[BII[B[I)I", pResult, cResult, pClientKey, cClient, pSession, cSession, Flags, pKeyEnc, pcKeyEnc); }

/* CMS: контекст, ключевые пары, подпись, проверка, хэш (stub.CmsLib) */
#define CMSLIB "stub/CmsLib"
JNIEXPORT jlong JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1GetNextByStorage(JNIEnv *env, jclass cls, jlong hSt, jlong item)
{ return call_long(env, CMSLIB, "cr_GetNextByStorage", "(JJ)J", hSt, item); }
JNIEXPORT jlong JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1GetRootByStorage(JNIEnv *env, jclass cls, jlong hSt, jlong item)
{ return call_long(env, CMSLIB, "cr_GetRootByStorage", "(JJ)J", hSt, item); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1AddCertificate(JNIEnv *env, jclass cls, jlong ctx, jstring Certs, jbyteArray crl, jint cCrl, jlongArray hSt)
{ return call_int(env, CMSLIB, "cr_AddCertificate", "(JLjava/lang/String;[BI[J)I", ctx, Certs, crl, cCrl, hSt); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1AddCrl(JNIEnv *env, jclass cls, jlong ctx, jstring Crl, jbyteArray crl, jint cCrl, jlongArray hSt)
{ return call_int(env, CMSLIB, "cr_AddCrl", "(JLjava/lang/String;[BI[J)I", ctx, Crl, crl, cCrl, hSt); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1Check(JNIEnv *env, jclass cls, jlong ctxEl, jintArray lErrorCode, jintArray lChainDepth, jlongArray hStorage)
{ return call_int(env, CMSLIB, "cr_Check", "(J[I[I[J)I", ctxEl, lErrorCode, lChainDepth, hStorage); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1CheckClose(JNIEnv *env, jclass cls, jlong ctx)
{ return call_int(env, CMSLIB, "cr_CheckClose", "(J)I", ctx); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1CheckInit(JNIEnv *env, jclass cls, jlong ctxEl, jlongArray hStorage)
{ return call_int(env, CMSLIB, "cr_CheckInit", "(J[J)I", ctxEl, hStorage); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1CheckPutCms(JNIEnv *env, jclass cls, jlong ctxEl, jbyteArray Cms, jint cCms)
{ return call_int(env, CMSLIB, "cr_CheckPutCms", "(J[BI)I", ctxEl, Cms, cCms); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1CheckPutData(JNIEnv *env, jclass cls, jlong ctxEl, jbyteArray pbData, jint cbData)
{ return call_int(env, CMSLIB, "cr_CheckPutData", "(J[BI)I", ctxEl, pbData, cbData); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1CreateContext(JNIEnv *env, jclass cls, jlong hProv, jlongArray pCtx)
{ return call_int(env, CMSLIB, "cr_CreateContext", "(J[J)I", hProv, pCtx); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1CreateTime(JNIEnv *env, jclass cls, jlongArray pTim)
{ return call_int(env, CMSLIB, "cr_CreateTime", "([J)I", pTim); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1DigestClose(JNIEnv *env, jclass cls, jlong ctxEl)
{ return call_int(env, CMSLIB, "cr_DigestClose", "(J)I", ctxEl); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1DigestFinal(JNIEnv *env, jclass cls, jlong ctxEl, jbyteArray OutPut, jintArray lOutPutSize)
{ return call_int(env, CMSLIB, "cr_DigestFinal", "(J[B[I)I", ctxEl, OutPut, lOutPutSize); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1DigestInit(JNIEnv *env, jclass cls, jlong ctxEl, jlongArray phDigest)
{ return call_int(env, CMSLIB, "cr_DigestInit", "(J[J)I", ctxEl, phDigest); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1DigestUpdate(JNIEnv *env, jclass cls, jlong ctxEl, jbyteArray InPut, jint lInPutSize)
{ return call_int(env, CMSLIB, "cr_DigestUpdate", "(J[BI)I", ctxEl, InPut, lInPutSize); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1DupContext(JNIEnv *env, jclass cls, jlong ctx, jlongArray pCtx)
{ return call_int(env, CMSLIB, "cr_DupContext", "(J[J)I", ctx, pCtx); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1FreeContext(JNIEnv *env, jclass cls, jlong pCtx)
{ return call_int(env, CMSLIB, "cr_FreeContext", "(J)I", pCtx); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1FreeKeyPair(JNIEnv *env, jclass cls, jlong pKeyPair)
{ return call_int(env, CMSLIB, "cr_FreeKeyPair", "(J)I", pKeyPair); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1FreeTime(JNIEnv *env, jclass cls, jlong pTim)
{ return call_int(env, CMSLIB, "cr_FreeTime", "(J)I", pTim); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1GenerateKeyPair(JNIEnv *env, jclass cls, jlong ctx, jbyteArray pNet, jint cNet, jbyteArray InitalPassword, jint cInitalPassword, jstring pwName, jbyte ForceChange, jbyte bICA, jint Size, jint SignType, jbyteArray pLogin, jint cLogin, jobject keyID, jbyteArray pCsr, jintArray cCsr)
{ return call_int(env, CMSLIB, "cr_GenerateKeyPair", "(J[BI[BILjava/lang/String;BBII[BILjava/lang/StringBuffer;[B[I)I", ctx, pNet, cNet, InitalPassword, cInitalPassword, pwName, ForceChange, bICA, Size, SignType, pLogin, cLogin, keyID, pCsr, cCsr); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1GetBufferByStorage(JNIEnv *env, jclass cls, jlong hStorage, jlong hCertificate, jbyteArray pbCert, jintArray cbCert)
{ return call_int(env, CMSLIB, "cr_GetBufferByStorage", "(JJ[B[I)I", hStorage, hCertificate, pbCert, cbCert); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1GetChainSizeByStorage(JNIEnv *env, jclass cls, jlong hSt, jlong item)
{ return call_int(env, CMSLIB, "cr_GetChainSizeByStorage", "(JJ)I", hSt, item); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1GetDigestParam(JNIEnv *env, jclass cls, jlong ctxEl, jintArray nidDigest)
{ return call_int(env, CMSLIB, "cr_GetDigestParam", "(J[I)I", ctxEl, nidDigest); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1GetFilenameByStorage(JNIEnv *env, jclass cls, jlong hSt, jlong hCertificate, jobject quIDv)
{ return call_int(env, CMSLIB, "cr_GetFilenameByStorage", "(JJLjava/lang/StringBuffer;)I", hSt, hCertificate, quIDv); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1GetKeyPairInfo(JNIEnv *env, jclass cls, jlong ctx, jint Another, jobject quIDv, jintArray Index, jobject quIDvCertPas, jbyteArray pbData, jintArray cbData, jintArray Size)
{ return call_int(env, CMSLIB, "cr_GetKeyPairInfo", "(JILjava/lang/StringBuffer;[ILjava/lang/StringBuffer;[B[I[I)I", ctx, Another, quIDv, Index, quIDvCertPas, pbData, cbData, Size); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1GetNumOfKeyPair(JNIEnv *env, jclass cls, jlong ctx, jintArray Another)
{ return call_int(env, CMSLIB, "cr_GetNumOfKeyPair", "(J[I)I", ctx, Another); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1GetStatusByStorage(JNIEnv *env, jclass cls, jlong hStorage, jlong hCertificate, jintArray lOutStatus)
{ return call_int(env, CMSLIB, "cr_GetStatusByStorage", "(JJ[I)I", hStorage, hCertificate, lOutStatus); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1GetStorageInfo(JNIEnv *env, jclass cls, jlong hStorage, jintArray cCntCert, jintArray cCntCrl)
{ return call_int(env, CMSLIB, "cr_GetStorageInfo", "(J[I[I)I", hStorage, cCntCert, cCntCrl); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1LoadKeyPair(JNIEnv *env, jclass cls, jlong ctx, jint Another, jstring quIDv, jlongArray ppKeyPair)
{ return call_int(env, CMSLIB, "cr_LoadKeyPair", "(JILjava/lang/String;[J)I", ctx, Another, quIDv, ppKeyPair); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1LoadPrnd(JNIEnv *env, jclass cls, jlong ctx, jint InputPassword)
{ return call_int(env, CMSLIB, "cr_LoadPrnd", "(JI)I", ctx, InputPassword); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1SetDigestParam(JNIEnv *env, jclass cls, jlong ctxEl, jbyte nidDigest)
{ return call_int(env, CMSLIB, "cr_SetDigestParam", "(JB)I", ctxEl, nidDigest); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1SetDigestParamByKeyPair(JNIEnv *env, jclass cls, jlong ctxEl, jlong pKeyPair)
{ return call_int(env, CMSLIB, "cr_SetDigestParamByKeyPair", "(JJ)I", ctxEl, pKeyPair); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1SetTime(JNIEnv *env, jclass cls, jlong pTim, jint year, jint month, jint lDay, jint hour, jint minute, jint sec)
{ return call_int(env, CMSLIB, "cr_SetTime", "(JIIIIII)I", pTim, year, month, lDay, hour, minute, sec); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1Sign(JNIEnv *env, jclass cls, jlong ctxEl, jbyteArray OutPut, jintArray lOutPutSize)
{ return call_int(env, CMSLIB, "cr_Sign", "(J[B[I)I", ctxEl, OutPut, lOutPutSize); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1SignClose(JNIEnv *env, jclass cls, jlong ctxEl)
{ return call_int(env, CMSLIB, "cr_SignClose", "(J)I", ctxEl); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1SignInit(JNIEnv *env, jclass cls, jlong ctx, jlong pKeyPair, jbyteArray InCert, jint lInCertSize, jbyteArray InCrl, jint lInCrlSize, jint SignType, jlongArray phSign)
{ return call_int(env, CMSLIB, "cr_SignInit", "(JJ[BI[BII[J)I", ctx, pKeyPair, InCert, lInCertSize, InCrl, lInCrlSize, SignType, phSign); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1SignPutData(JNIEnv *env, jclass cls, jlong ctxEl, jbyteArray InPut, jint lInPutSize)
{ return call_int(env, CMSLIB, "cr_SignPutData", "(J[BI)I", ctxEl, InPut, lInPutSize); }
JNIEXPORT jint JNICALL Java_ru_galtelin_bicrypt_cms80_cr_1SignPutHash(JNIEnv *env, jclass cls, jlong ctxEl, jlong phHash)
{ return call_int(env, CMSLIB, "cr_SignPutHash", "(JJ)I", ctxEl, phHash); }

/* Токен (stub.TokenLib) */
#define TOKENLIB "stub/TokenLib"
JNIEXPORT jint JNICALL Java_ru_galtelin_icetoken_IceToken_ET_1uninit(JNIEnv *env, jclass cls, jlong hIceToken)
{ return call_int(env, TOKENLIB, "ET_uninit", "(J)I", hIceToken); }
JNIEXPORT jint JNICALL Java_ru_galtelin_icetoken_IceToken_ET_1init(JNIEnv *env, jclass cls, jstring cLogFile, jlongArray retHandle)
{ return call_int(env, TOKENLIB, "ET_init", "(Ljava/lang/String;[J)I", cLogFile, retHandle); }
JNIEXPORT jint JNICALL Java_ru_galtelin_icetoken_IceToken_ET_1sign_1hash(JNIEnv *env, jclass cls, jlong hIceToken, jlong hPrivateKey, jbyteArray cHash, jint iHashSize, jbyteArray cSignatureBytes, jintArray iSignatureSize)
{ return call_int(env, TOKENLIB, "ET_sign_hash", "(JJ[BI[B[I)I", hIceToken, hPrivateKey, cHash, iHashSize, cSignatureBytes, iSignatureSize); }
JNIEXPORT jint JNICALL Java_ru_galtelin_icetoken_IceToken_ET_1sign_1buf(JNIEnv *env, jclass cls, jlong hIceToken, jlong hPrivateKey, jbyteArray cBuf, jint iBufandHeaderSize, jbyteArray cSignatureBytes, jintArray iSignatureSize)
{ return call_int(env, TOKENLIB, "ET_sign_buf", "(JJ[BI[B[I)I", hIceToken, hPrivateKey, cBuf, iBufandHeaderSize, cSignatureBytes, iSignatureSize); }
JNIEXPORT jint JNICALL Java_ru_galtelin_icetoken_IceToken_ET_1gen_1elgkey(JNIEnv *env, jclass cls, jlong hIceToken, jint nPSet, jbyteArray Y, jintArray YLen, jstring KeyIdentifier, jint mode)
{ return call_int(env, TOKENLIB, "ET_gen_elgkey", "(JI[B[ILjava/lang/String;I)I", hIceToken, nPSet, Y, YLen, KeyIdentifier, mode); }
JNIEXPORT jint JNICALL Java_ru_galtelin_icetoken_IceToken_ET_1load_1elgkey(JNIEnv *env, jclass cls, jlong hIceToken, jobject cKeyIdentifier, jlongArray hPrivateKey, jint mode)
{ return call_int(env, TOKENLIB, "ET_load_elgkey", "(JLjava/lang/StringBuffer;[JI)I", hIceToken, cKeyIdentifier, hPrivateKey, mode); }
JNIEXPORT jint JNICALL Java_ru_galtelin_icetoken_IceToken_ET_1write_1cert(JNIEnv *env, jclass cls, jlong hIceToken, jbyteArray cCertificate, jint len)
{ return call_int(env, TOKENLIB, "ET_write_cert", "(J[BI)I", hIceToken, cCertificate, len); }
