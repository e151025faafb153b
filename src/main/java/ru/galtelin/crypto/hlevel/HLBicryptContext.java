/*
 * Wraps a native cms80 context handle and turns each call's int status other than ERR_OK into a
 * BicryptException. A context is built by creating a time handle, setting it from a Calendar,
 * creating the context from it and loading it with cr_LoadPrnd. The handle stays in HANDLE until
 * closeContext frees it and zeroes it. Each listed or generated KeyPair receives its own context
 * from copy(). Verification yields one CheckInfo per signature, each with an inner Storage that
 * queries certificates through this context; digests stream data in 64 KiB blocks through a native
 * digest handle.
 */
package ru.galtelin.crypto.hlevel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import ru.galtelin.bicrypt.cms80;
import ru.galtelin.crypto.HelperFuncs;
import ru.galtelin.crypto.enums.DigestParamSet;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;

/**
 * Класс высокоуровневого Контекста CMS. Обеспечивает открытие, закрытие контекста, загрузку
 * сертификатов и ключей, проверку подписи и вычисление хэш-функции.
 */
public class HLBicryptContext {

	/** Хэндл контекста CMS. */
	private long HANDLE;
	
	/** Максимальная длина дайджеста. */
	private static final int DIGEST_LENGTH = 64;	
	/** Блок данных для вычисления дайджеста. */
	protected final static int DATA_PART_SIZE = 65536;	
	
	/**
	 * Uses the current moment read in the GMT time zone, so the fields passed to the native time
	 * are UTC wall-clock values rather than local ones.
	 */
	public HLBicryptContext() throws BicryptException {
		this(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
	}
		
	/**
	 * Создаёт контекст CMS с заданным временем.
	 *   
	 *  @param time
	 *            {@link Calendar#getInstance()
	 *            объект даты выдачи подписи} 
	 */
	public HLBicryptContext(Calendar time) throws BicryptException {
		// One-element arrays act as out-parameters: the native calls write the created handle into
		// slot 0, and the finally block below uses a zero left there to skip freeing.
		long[] hCtx = new long[] { 0 };
		long[] hTime = new long[] { 0 };
		closeContext();
		try {
			int result = cms80.cr_CreateTime(hTime);
			if (result != BicryptError.ERR_OK.value()) {
				throw new BicryptException(result);
			}
			// Calendar months count from zero, hence the +1: a Calendar set to March yields 2 and
			// passes 3. HOUR_OF_DAY gives the 24-hour value.
			result = cms80.cr_SetTime(
					hTime[0],
					time.get(Calendar.DAY_OF_MONTH),
					time.get(Calendar.MONTH) + 1,
					time.get(Calendar.YEAR),
					time.get(Calendar.HOUR_OF_DAY),
					time.get(Calendar.MINUTE),
					time.get(Calendar.SECOND)
				);	
			if (result != BicryptError.ERR_OK.value()) {
				throw new BicryptException(result);
			}
			
			// The context is built from the time handle set just above.
			result =  cms80.cr_CreateContext(hTime[0], hCtx);
			// File open and write failures get a message pointing at the configuration files; any
			// other non-OK code is thrown with its code alone.
			if (result == BicryptError.ERR_OPEN_FILE.value() || result == BicryptError.ERR_WRITE_FILE.value()) {
				throw new BicryptException(result, "Error access Bicrypt configuration files.");
			} else
			if (result != BicryptError.ERR_OK.value()) {
				throw new BicryptException(result);
			}
			// HANDLE is assigned only after creation succeeds, so the cleanup in the next step has
			// a handle to free.
			HANDLE = hCtx[0];

			result = cms80.cr_LoadPrnd(HANDLE, 0);
			if (result != BicryptError.ERR_OK.value()) {
				// No object is returned to close the context, so it is freed here.
				closeContext();
				throw new BicryptException(result);
			}
		} finally {
			// Runs on success and on every exception once the time handle exists, so the time
			// handle is freed in all cases; the context is kept in HANDLE.
			if ( hTime[0] != 0 ) {
				cms80.cr_FreeTime(hTime[0]);
			}			
		}		
	}

	/**
	 * Adopts an existing native handle without checking it; this object then frees it through
	 * closeContext. copy() uses this for duplicated contexts.
	 */
	public HLBicryptContext(long hCtx) {
		HANDLE = hCtx;
	}
	
	/**
	 * Возвращает хэндл контекста CMS.
	 *  
	 *  @return значение HANDLE
	 */
	public long getHandle(){
		return HANDLE;
	}
	
	/**
	 * The duplicate goes into a separate object, and each object frees only its own HANDLE in
	 * closeContext.
	 */
	public HLBicryptContext copy() throws BicryptException {
		long[] hCtxNew = new long[] { 0 };
		int result = cms80.cr_DupContext(HANDLE, hCtxNew);
		if (result != BicryptError.ERR_OK.value()) {
			throw new BicryptException(result);
		}
		return new HLBicryptContext(hCtxNew[0]);
	}

	/**
	 * Устаналивает время для контекста.
	 *  
	 *  @param time 
	 *            {@link Calendar#getInstance()
	 *            объект даты выдачи подписи}
	 */
	public void setTime(Calendar time) throws BicryptException {
		int result = cms80.cr_SetTime(
				HANDLE,
				time.get(Calendar.DAY_OF_MONTH),
				time.get(Calendar.MONTH) + 1,
				time.get(Calendar.YEAR),
				time.get(Calendar.HOUR_OF_DAY),
				time.get(Calendar.MINUTE),
				time.get(Calendar.SECOND)
			);
		if (result != BicryptError.ERR_OK.value()) {
			throw new BicryptException(result);
		}
	}
	
	/**
	 * Освобождает контекст CMS.
	 */
	public void closeContext() throws BicryptException {
		// Zero marks an absent or already freed context, so repeated calls do nothing. HANDLE is
		// reset only after a successful free, so a failed free throws and leaves it set.
		if (HANDLE != 0) {
			int result = cms80.cr_FreeContext(HANDLE);
			if (result != BicryptError.ERR_OK.value()) {
				throw new BicryptException(result);
			}
			HANDLE = 0;
		}
	}

	/**	 
	 * Загружает сертификат из двоичного буфера в контекст.
	 * @param binaryCert двоичное представление сертификата		
	 */
	public void loadCertificate(byte[] binaryCert) throws BicryptException {
		// The handle written for the added certificate is not kept; a null binaryCert throws
		// NullPointerException at .length before the native call.
		long[] handle = new long[] { 0 };
		int result = cms80.cr_AddCertificate(HANDLE, null, binaryCert,
				binaryCert.length, handle);
		if (result != BicryptError.ERR_OK.value()) {
			throw new BicryptException(result);
		}		
	}

	/**
	 * Функция загружает CRL из двоичного буфера. Сохраняет CRL.
	 * @param binaryCrl двоичное представление CRL
	 */
	public void loadCrl(byte[] binaryCrl) throws BicryptException {
		// Same pattern as loadCertificate: the CRL handle is not kept, and a null buffer fails at
		// .length.
		long[] handle = new long[] { 0 };
		int result = cms80.cr_AddCrl(HANDLE, null, binaryCrl,
				binaryCrl.length, handle);
		if (result != BicryptError.ERR_OK.value()) {
			throw new BicryptException(result);
		}		
	}
	
	public List<KeyPair> getKeyPairs() throws BicryptException {
		// Asks for the count first, then queries each pair by index from 0 to count-1.
		int[] keyNums = new int[]{ 0 };
		int result = cms80.cr_GetNumOfKeyPair(HANDLE, keyNums);
		if (result != BicryptError.ERR_OK.value()) {
			throw new BicryptException(result);			
		}
		List<KeyPair> keyPairList = new ArrayList<KeyPair>(keyNums[0]);
		for (int i = 0; i < keyNums[0]; i++ ) {
			// Fresh buffers per index: 512-character label and file-name buffers and a 12000-byte
			// certificate buffer whose length slot the call rewrites with the bytes written.
			StringBuffer keyLbl = new StringBuffer(512);
			int[] carrier = new int []{ 0 };
			StringBuffer keyFileName = new StringBuffer(512);
			int[] binaryCertLength = new int[] { 12000 };
			byte[] binaryCert = new byte[binaryCertLength[0]];			
			int[] certificateInChainToAdd = new int[] { 10 };
			result = cms80.cr_GetKeyPairInfo(HANDLE, i, 
				keyLbl, // метка ключа
				carrier, // тип носителя ключ
				keyFileName, // имя носителя / файла с ключами
				binaryCert, // сертификат ключа подписи
				binaryCertLength,
				certificateInChainToAdd
			);
			// On error the pairs already built are closed so their context copies do not stay
			// open, then the code is thrown.
			if (result != BicryptError.ERR_OK.value()) {
				// The pairs built so far are dropped, so their context copies are closed first.
				for (KeyPair built : keyPairList) {
					built.close();
				}
				throw new BicryptException(result);
			}

			// Trims the certificate to the reported length: with 1500 reported, a 1500-byte array
			// is copied out of the 12000-byte buffer.
			byte[] actualBinaryCert = new byte[binaryCertLength[0]];
			System.arraycopy(binaryCert,  0, actualBinaryCert, 0, binaryCertLength[0]);
			
			String keyIdent = keyLbl.toString();
			String fileName = keyFileName.toString();
			// Each KeyPair gets its own duplicated context, which its close() frees; closing every
			// pair in the returned list releases those copies.
			keyPairList.add( new KeyPair(this.copy(), i, keyIdent, fileName, carrier[0], actualBinaryCert));
		}	
		return keyPairList;
	}

	/**
	 * Загружает пару ключей.
	 * @param keyPairNum номер ключевой пары
	 * @param password пароль
	 */
	public long loadKeyPair(int keyPairNum, String password) throws BicryptException {
		// Returns the raw native key handle, which freeKeyPair releases; the password is passed
		// through as given, including the null that KeyPair.loadKey() sends.
		long[] keyPair = new long[] { 0 };
		int result = cms80.cr_LoadKeyPair(HANDLE, keyPairNum, password, keyPair);
		if (result != BicryptError.ERR_OK.value()) {
			throw new BicryptException(result);			
		}
		return keyPair[0];
	}
	
	/**
	 * Генерация пары ключей.
	 * @param keyIdent строка - идентификатор ключей, 
	 * @param encodedSubject закодированное представление субъекта
	 * @param encodedAttributes двоичное представление дополнительных полей запроса
	 * @param carrier тип носителя
	 * @param onExt флаг, передаваемый в cr_GenerateKeyPair
	 */
	public KeyPair createKeyPair(String keyIdent, int paramSet, int hashSet, byte[] encodedSubject, 
			                        byte[] encodedAttributes, int carrier, int onExt) throws BicryptException {	
		// Forwards to the private overload with no master key.
		return createKeyPair(keyIdent, paramSet, hashSet, encodedSubject, encodedAttributes, null, carrier, onExt);
	}
	
	public KeyPair createKeyPair(String keyIdent, int paramSet, byte[] encodedSubject, 
            byte[] encodedAttributes, int carrier, int onExt) throws BicryptException {
		// The set is looked up by its low 8 bits, the same byte cast the native call receives; an
		// unknown set fails with ERR_BAD_PARAM before any native call.
		PublicKeyParamSet pkps = PublicKeyParamSet.lookup((byte)paramSet);
		if ( pkps == null ) {
			throw new BicryptException(BicryptError.ERR_BAD_PARAM, "Неизвестный набор параметров открытого ключа: " + paramSet );
		}

		// The hash set is not chosen by the caller here but taken from the digest parameter set
		// tied to the public key set.
		return createKeyPair(keyIdent, paramSet, pkps.getDigestParamSet().letter(), encodedSubject, 
                       encodedAttributes, null, carrier, onExt);
	}

	/**
	 * Both public overloads reach this with masterKey null, so masterKeyLength stays 0.
	 */
	private KeyPair createKeyPair(String keyIdent, int paramSet, int hashSet, byte[] encodedSubject, 
			                        byte[] encodedAttributes, byte[] masterKey, int carrier, int onExt) 
		                                                                        throws BicryptException {
		// Starts with a 10 KiB request buffer; a null encodedSubject or encodedAttributes fails at
		// .length before the native call.
		int[] certReqLength = new int[] { 10 * 1024 };
		byte[] certReq = new byte[certReqLength[0]];
		int masterKeyLength = 0;
		if ( masterKey != null ) {
			masterKeyLength = masterKey.length;
		}
		// The generated password is written into sbPassword and stored in the returned KeyPair.
		StringBuffer sbPassword = new StringBuffer();
		int result = cms80.cr_GenerateKeyPair(HANDLE, encodedSubject,
				encodedSubject.length, encodedAttributes, encodedAttributes.length,
				keyIdent, (byte)paramSet, (byte)hashSet, carrier, onExt, masterKey, masterKeyLength,
				sbPassword, certReq, certReqLength);
		// ERR_MORE_DATA means the buffer was too small; the first call leaves the needed size in
		// certReqLength[0], so one retry with a buffer of exactly that size follows. A second
		// failure is thrown like any other error.
		if (result == BicryptError.ERR_MORE_DATA.value()) {
			certReq = new byte[certReqLength[0]];
			result = cms80.cr_GenerateKeyPair(HANDLE, encodedSubject,
					encodedSubject.length, encodedAttributes, encodedAttributes.length,
					keyIdent, (byte)paramSet, (byte)hashSet, carrier, onExt, masterKey, masterKeyLength,
					sbPassword, certReq, certReqLength);
		}
		if (result != BicryptError.ERR_OK.value()) {
			throw new BicryptException(result);
		}		
		// The request is trimmed to its reported length, and the new pair owns a context copy from
		// copy().
		return new KeyPair(this.copy(), carrier, HelperFuncs.resizeArray(certReq, certReqLength[0]), sbPassword.toString());
	}	

	/**
	 * Освобождает загруженную ключевую пару.
	 */
	public void freeKeyPair(long keyPair) throws BicryptException{
		// A zero handle, which an unloaded KeyPair holds, is skipped, so KeyPair.close can call
		// this unconditionally.
		if (keyPair != 0 ) {
			int result = cms80.cr_FreeKeyPair(keyPair);
			if (result != BicryptError.ERR_OK.value()) {
				throw new BicryptException(result);	
			}
		}
	}
	/**
	 * Функция проверяет подпись сообщения. Проверяет: открепленную подпись или встроенное сообщение.
	 * @param data	 данные
	 * @param cms	 сообщение CMS
	 * @return summary of the tested certificate signature
	 */	
	public List<CheckInfo> check( byte[] data, byte[] cms) throws BicryptException {
		// Results go into fixed arrays of 100 slots, one slot per signature the native check
		// reports.
		int MAX_NUMOF_SIGN = 100;
		List<CheckInfo> checkInfos = new ArrayList<CheckInfo>();
		long[] chkCtx = new long[] { 0 };
		int[] resultNumOfSign = new int[] { 0 };
		int[] resultSign = new int[MAX_NUMOF_SIGN];
		long[] resultStorage = new long[MAX_NUMOF_SIGN];
		try {
			int result = cms80.cr_CheckInit(HANDLE, chkCtx);
			if (result != BicryptError.ERR_OK.value()) {	throw new BicryptException(result); }	
			// With data null only the CMS is supplied, as a message carrying its content; with
			// data given it is the content that a detached signature covers.
			if (data != null) {
				result = cms80.cr_CheckPutData(chkCtx[0], data, data.length);
				if (result != BicryptError.ERR_OK.value()) {	throw new BicryptException(result); }
			}
			result = cms80.cr_CheckPutCms(chkCtx[0], cms, cms.length);
			if (result != BicryptError.ERR_OK.value()) {	throw new BicryptException(result); }	
			// On return resultNumOfSign[0] holds how many slots were filled; entry i pairs result
			// code resultSign[i] with storage handle resultStorage[i].
			result = cms80.cr_Check(chkCtx[0], resultNumOfSign, resultSign, resultStorage);
			if (result != BicryptError.ERR_OK.value()) {	throw new BicryptException(result); }
			for (int i = 0; i < resultNumOfSign[0]; i++) {
				checkInfos.add( new CheckInfo(resultSign[i], new Storage(resultStorage[i]))); 
			}
		} finally {
			// The check context is closed on every path once created, including when a step above
			// throws.
			if ( chkCtx[0] != 0 ) {
				cms80.cr_CheckClose(chkCtx[0]);
			}
		}	
		return checkInfos;
	}
	


	/**
	 * Хранилище сертификатов подписанного сообщения
	 * и информация о цепочке сертификации.
	 */
	public class Storage {
		/**
		 * Holds the storage handle cr_Check reported for one signature. Inside this class
		 * getHandle() resolves to the enclosing context's method, since Storage declares none, so
		 * queries can pass both handles.
		 */
		private long HANDLE = 0;

		private Storage(){}

		public Storage(long hStorage) {
			HANDLE = hStorage;	
		}

		/**
		 * Определяет длину цепочки сертификации.
		 */
		public int getChainSize() {
			// Passes the enclosing context handle plus this storage handle and returns the native
			// count without a status check.
			return cms80.cr_GetChainSizeByStorage(getHandle(), HANDLE);
		}
		
		/**
		 * Получения информации по количеству сертификатов и CRL.
		 */
		public StorageInfo getInfo() throws BicryptException {
			int[] numof_cert = new int[]{0};
			int[] numof_crl  = new int[]{0};
			// Only the enclosing context handle is passed here, not this storage's handle.
			int result = cms80.cr_GetStorageInfo(getHandle(), numof_cert, numof_crl);
			if ( result != BicryptError.ERR_OK.value() ) {
				throw new BicryptException(result);
			}
			return new StorageInfo(numof_cert[0], numof_crl[0]);
		}
		
		/**
		 * Возвращает хэндл сертификата подписанта.
		 */
		public long getSigner() {
			// Returns the wrapped storage handle itself, exactly as cr_Check reported it.
			return HANDLE;
		}

		/**
		 * Возвращает сертификат, следующий в цепочке за переданным.
		 */
		public long getIssuer(long hCert) {
			// Returns the raw handle the native storage gives for hCert, with no status check.
			return cms80.cr_GetNextByStorage(getHandle(), hCert);
		}
		
		/**
		 * Возвращает корневой сертификат цепочки.
		 */
		
		public long getRoot(long hCert) {
			return cms80.cr_GetRootByStorage(getHandle(), hCert);
		}
	
		/**
		 * Получать сертификат имени файла 
		 */
		public String getFileName(long hCert) throws BicryptException {
			StringBuffer buffer = new StringBuffer();
			// The native call fills the empty StringBuffer; a non-OK status throws instead.
			int result = cms80.cr_GetFilenameByStorage(getHandle(), hCert, buffer);
			if ( result != BicryptError.ERR_OK.value() ) {
				throw new BicryptException(result);
			}			
			return buffer.toString();
		}
				
		/**
		 * Получение статуса сертификата
		 */
		public BicryptError getStatus(long hCert) throws BicryptException {
			int[] status = new int[]{ 0 };
			int result = cms80.cr_GetStatusByStorage(getHandle(), hCert, status);
			if ( result != BicryptError.ERR_OK.value() ) {
				throw new BicryptException(result);
			}	
			// The native status integer is mapped to a BicryptError through lookup.
			return BicryptError.lookup(status[0]);
		}
		
		/** 
		 * Получает сертификат Der 
		 */
		public byte[] getDERCertificate(long hCert) throws BicryptException {
			int[] certLen = new int[5000];
			byte[] certBuf = new byte[certLen[0]];
			int result = cms80.cr_GetBufferByStorage(getHandle(), hCert, certBuf, certLen);
			// On ERR_MORE_DATA the buffer is reallocated to the size left in certLen[0] and the
			// call is repeated once; the whole buffer is returned, not trimmed.
			if ( result == BicryptError.ERR_MORE_DATA.value() ) {
				certBuf = new byte[certLen[0]];
				result = cms80.cr_GetBufferByStorage(getHandle(), hCert, certBuf, certLen);
			}
			if ( result != BicryptError.ERR_OK.value() ) {
				throw new BicryptException(result);
			}	
			return certBuf;
		}
		

		/**
		 * Snapshot of the two counts read in getInfo; it is not refreshed afterwards.
		 */
		public class StorageInfo{
			private int CERTS_SIZE;
			private int CRL_SIZE;

			private StorageInfo(int numof_cert, int numof_crl) {
				CERTS_SIZE = numof_cert;
				CRL_SIZE   = numof_crl;
			}

			public int getCertsCount(){
				return CERTS_SIZE;
			}
			public int getCrlsCount(){
				return CRL_SIZE;
			}
		}
	}
	
	/**
	 * Вычисляет значение хэш-функции от данных.
	 * @param dataStream  поток
	 * @param paramSet идентификатор параметра дайджеста
	 */
	public byte[] calculateDigest(InputStream dataStream, DigestParamSet paramSet) throws BicryptException {
		// Reads the stream in 64 KiB blocks and feeds each to the digest: a 150000-byte
		// ByteArrayInputStream arrives as 65536, 65536 and 18928 bytes, then read returns -1.
		byte[] dataPart = new byte[DATA_PART_SIZE];
		long[] hDigest = new long[] {0};
		byte[] digest = new byte[DIGEST_LENGTH];
		int[] digestLength = new int[]{ DIGEST_LENGTH };
		try {
			int result = cms80.cr_DigestInit(HANDLE, hDigest );
			if ( result != BicryptError.ERR_OK.value() ){
				throw new BicryptException(result);
			}
			// The parameter set's letter selects the hash for this handle and is set before any
			// data is fed.
			result = cms80.cr_SetDigestParam( hDigest[0], paramSet.letter());
			if ( result != BicryptError.ERR_OK.value() ){
				throw new BicryptException(result);
			}
			int rc = dataStream.read(dataPart);
			while ( rc != -1 ) {
				result = cms80.cr_DigestUpdate( hDigest[0], dataPart, rc);
				if ( result != BicryptError.ERR_OK.value() ){
					throw new BicryptException(result);
				}
				rc = dataStream.read(dataPart);
			}
			// The output buffer holds up to 64 bytes, and digestLength[0] is rewritten with the
			// real size.
			result = cms80.cr_DigestFinal(hDigest[0], digest, digestLength);
			if ( result != BicryptError.ERR_OK.value() ){
				throw new BicryptException(result);
			}	
			// A 64-byte result is returned as the buffer itself; a shorter one, say 32 bytes, is
			// copied into a 32-byte array.
			if ( digestLength[0] >= DIGEST_LENGTH ) {
				return digest;
			} else {
				byte[] shortDigest = new byte[digestLength[0]];
				System.arraycopy(digest, 0, shortDigest, 0, digestLength[0]);
				return shortDigest;
			}
		} catch (IOException ioEx) {
			// Stream read failures surface as ERR_READ_FILE carrying the I/O message.
			throw new BicryptException(BicryptError.ERR_READ_FILE, ioEx.getMessage());
		} finally {
			// The digest handle is closed on every path; the caller's stream is not closed here.
			if ( hDigest[0] != 0 ) {
				cms80.cr_DigestClose(hDigest[0]);
			}			
		}
	}

	
	/**
	 * Вычисляет значение хэш-функции от данных.
	 * @param dataStream  поток
	 * @param keyPair  идентификатор ключевой пары
	 */
	public byte[] calculateDigest(InputStream dataStream, KeyPair keyPair) throws BicryptException {
		// A temporary digest handle is used only to learn which digest parameter the key pair
		// selects; it is closed before hashing starts.
		int[] param = new int[] { 0 };
		long[] hDigest = new long[] {0};
		try {
			int result = cms80.cr_DigestInit(HANDLE, hDigest );
			if ( result != BicryptError.ERR_OK.value() ){
				throw new BicryptException(result);
			}
			result = cms80.cr_SetDigestParamByKeyPair( hDigest[0], keyPair.getHandle());
			if ( result != BicryptError.ERR_OK.value() ){
				throw new BicryptException(result);
			}
			result = cms80.cr_GetDigestParam( hDigest[0], param );
			if ( result != BicryptError.ERR_OK.value() ){
				throw new BicryptException(result);
			}
		} finally {
			if ( hDigest[0] != 0 ) {
				cms80.cr_DigestClose(hDigest[0]);
			}			
		}
		// The parameter read back is turned into a DigestParamSet by its low byte, and the stream
		// is hashed by the other overload with a fresh handle.
		return calculateDigest( dataStream, DigestParamSet.lookup( (byte) param[0] ));
	}
	/**
	 * Вычисляет значение хэш-функции от данных.
	 * @param dataBuffer  буфер байтов
	 * @param paramSet идентификатор параметра дайджеста
	 */
	public byte[] calculateDigest(byte[] dataBuffer, DigestParamSet paramSet) throws BicryptException {
		// Wraps the buffer in a stream so the block loop of the stream overload does the work.
		return calculateDigest( new ByteArrayInputStream(dataBuffer), paramSet);
	}


}
