/*
 * Holds one key pair bound to its own duplicated context, either listed from the store (number,
 * label, carrier file, certificate) or freshly generated (certificate request and password).
 * Signing passes _KeyHandle, which stays zero until loadKey sets it; close frees the loaded key
 * and then the owned context. sign(byte[]) hands the whole data to the native signer with a chosen
 * operation type, while sign(InputStream) hashes the stream first and signs that hash as a
 * detached signature.
 */
package ru.galtelin.crypto.hlevel;

import java.io.IOException;
import java.io.InputStream;

import ru.galtelin.bicrypt.cms80;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.crypto.hlevel.enums.SignOperationType;

/**
 * Класс представляет собой пару ключей с асимметричной структурой ключа. 
 */
public class KeyPair {	
	/**
	 * Initial CMS output buffer of 25 KiB; both sign methods grow it once if the native call
	 * reports ERR_MORE_DATA.
	 */
	private static final int MAX_PKCS7_SIZE = 25 * 1024;
	

	/** Контекст криптографии, из которого был загружен ключ */
	private HLBicryptContext H_CONTEXT;
	/**
	 * Zero until a loadKey call succeeds, and reset to zero by close.
	 */
	private long             _KeyHandle = 0;

	private int    _KeyPairNumber;
	private String _KeyIdentifier;
	private String _FileName;
	private int    _CarrierType;
	private byte[] _BinaryCert;
	private byte[] _BinaryCertReq;
	private String _Password;
	
	private KeyPair(){}

	/**
	 * Used for generated pairs: only carrier, request and password are set, so the key number
	 * stays 0 and label, file name and certificate stay null.
	 */
	KeyPair(HLBicryptContext hCtx, int carrierType, byte[] binaryCertReq, String password) {
		H_CONTEXT = hCtx;
		_CarrierType = carrierType;
		_BinaryCertReq = binaryCertReq;
		_Password = password;		
	}
	/**
	 * Used for pairs listed from the store; no request or password is kept.
	 */
	KeyPair(HLBicryptContext hCtx, int keyPairNumber, String keyIdent, String fileName, int carrierType, byte[] binaryCert) {		
		H_CONTEXT      = hCtx;
		_KeyPairNumber = keyPairNumber;
		_KeyIdentifier = keyIdent;
		_FileName      = fileName;
		_CarrierType   = carrierType;
		_BinaryCert    = binaryCert;
	}
	
	/**
	 * Возвращает идентификатор ключа.
	 */
	@Override
	public String toString(){
		// Null for a generated pair, which has no identifier.
		return _KeyIdentifier;
	}
	/**
	 * Возвращает хэндл (идентификатор) ключа.
	 */
	public long getHandle(){
		return _KeyHandle;
	}
	/**
	 * Возвращает номер ключевой пары относительно хранилища ключей.
	 */
	public int getKeyPairNumber() {
		return _KeyPairNumber;
	}
	/**
	 * Возвращает имя файла/носителя ключевой пары.
	 */
	public String getFileName() {
		return _FileName;
	}
	/**
	 * Возвращает тип носителя ключевой пары.
	 */
	public int getCarrierType() {
		return _CarrierType;
	}
	/**
	 * Возвращает бинарное представление сертификата ключа подписи.
	 */
	public byte[] getBinaryCertificate() {
		return _BinaryCert;
	}
	/**
	 * Возвращает запрос на сертификат ключа подписи.
	 */
	public byte[] getBinaryCertReq() {
		return _BinaryCertReq;
	}
	/**
	 * Возвращает пароль ключа.
	 */
	public String getPassword() {
		return _Password;
	}
			
	/**
	 * Загрузка ключа в контекст.
	 */
	public void loadKey() throws BicryptException {
		// Passes a null password to the owning context's loadKeyPair.
		_KeyHandle = H_CONTEXT.loadKeyPair(_KeyPairNumber, null);		
	}
	/**
	 * Загрузка ключа в контекст.
	 * @param password пароль ключевой файла
	 */
	public void loadKey(String password) throws BicryptException {
		_KeyHandle = H_CONTEXT.loadKeyPair(_KeyPairNumber, password);		
	}
	/**
	 * Закрытие объекта. Освобождает ключ и закрывает контекст.
	 */
	public void close() throws BicryptException {
		// Frees the key (skipped when not loaded), clears the handle, then frees the owned context
		// copy; if freeing the key throws, the context stays open.
		H_CONTEXT.freeKeyPair( _KeyHandle );
		_KeyHandle = 0;
		H_CONTEXT.closeContext();
	}
	
	/**
	 * Вычисление подписи от сообщения.
	 * @param data данные для вычисления подписи
	 * @param unsignedAttrs идентификаторы неподписанных атрибутов (OID)
	 * @param signedAttrs идентификаторы подписанных атрибутов (OID)
	 * @param operationType тип операции
	 * @return данные подписи (CMS)
	 */
	public byte[] sign(byte[] data, byte[] unsignedAttrs, byte[] signedAttrs, SignOperationType operationType) throws BicryptException {
		int[] cmsBufferLength = new int[] { MAX_PKCS7_SIZE };
		byte[] cms = new byte[cmsBufferLength[0]];
		long[] sgnCtx = new long[] {0};
		try {
			// Null attribute arrays are passed with length 0; the operation type's value selects
			// what the native signer builds.
			int result = cms80.cr_SignInit(H_CONTEXT.getHandle(), _KeyHandle, unsignedAttrs, unsignedAttrs == null ? 0 : unsignedAttrs.length
					                                                   , signedAttrs, signedAttrs == null ? 0 : signedAttrs.length
					                                                   , operationType.value(), sgnCtx
			);
			if ( result != BicryptError.ERR_OK.value() ) {
				throw new BicryptException(result);
			}
			// The whole data array is passed in one call; a null data throws NullPointerException
			// here.
			result = cms80.cr_SignPutData( sgnCtx[0], data, data.length);
			if ( result != BicryptError.ERR_OK.value() ) {
				throw new BicryptException(result);
			}
			// On ERR_MORE_DATA the buffer is resized to the length the call reported and signing
			// is repeated once.
			result = cms80.cr_Sign( sgnCtx[0], cms, cmsBufferLength);
			if (result == BicryptError.ERR_MORE_DATA.value() ) {
				cms = new byte[cmsBufferLength[0]];
				result = cms80.cr_Sign( sgnCtx[0], cms, cmsBufferLength);
			}
			if (result != BicryptError.ERR_OK.value() ) {
				throw new BicryptException(result);
			}
			// Trims to the reported length: 3000 bytes written into the 25600-byte buffer yield a
			// 3000-byte array.
			byte[] actualCms = new byte[cmsBufferLength[0]];
			System.arraycopy(cms, 0, actualCms, 0, cmsBufferLength[0]);
			return actualCms;
		} finally {
			// The signing context is closed on every path once created.
			if ( sgnCtx[0] != 0 ) {
				cms80.cr_SignClose(sgnCtx[0]);
			}
		}
	}
	/**
	 * Hashes the stream with the key's digest parameters, then signs that hash as
	 * OP_CreateDetached, so the data never has to sit in memory whole.
	 */
	public byte[] sign(InputStream dataStream, byte[] unsignedAttrs, byte[] signedAttrs) throws BicryptException {
		int[] cmsBufferLength = new int[] { MAX_PKCS7_SIZE };
		byte[] cms = new byte[cmsBufferLength[0]];
		long[] sgnCtx = new long[] {0};
		long[] hDigest = new long[] {0};
		try {
			byte[] dataPart = new byte[HLBicryptContext.DATA_PART_SIZE];
			int result = cms80.cr_DigestInit(H_CONTEXT.getHandle(), hDigest);
			if ( result != BicryptError.ERR_OK.value() ) {
				throw new BicryptException(result);				
			}
			// The digest parameters are taken from _KeyHandle, so they follow the loaded key.
			result = cms80.cr_SetDigestParamByKeyPair(hDigest[0], _KeyHandle);
			if ( result != BicryptError.ERR_OK.value() ) {
				throw new BicryptException(result);				
			}
			// Same 64 KiB block loop as HLBicryptContext.calculateDigest, using its
			// DATA_PART_SIZE.
			int rc = dataStream.read(dataPart);
			while ( rc != -1 ) {
				result = cms80.cr_DigestUpdate( hDigest[0], dataPart, rc);
				if ( result != BicryptError.ERR_OK.value()) {
					throw new BicryptException(result);
				}
				rc = dataStream.read(dataPart);
			}			
			// The signing context is opened only after the whole stream has been hashed.
			result = cms80.cr_SignInit(H_CONTEXT.getHandle(), _KeyHandle, unsignedAttrs, unsignedAttrs == null ? 0 : unsignedAttrs.length
					, signedAttrs, signedAttrs == null ? 0 : signedAttrs.length
					, SignOperationType.OP_CreateDetached.value(), sgnCtx
			);
			if ( result != BicryptError.ERR_OK.value() ) {
				throw new BicryptException(result);
			}
			// Hands the digest handle to the signer in place of data.
			result = cms80.cr_SignPutHash( sgnCtx[0], hDigest[0]);
			if ( result != BicryptError.ERR_OK.value() ) {
				throw new BicryptException(result);
			}
			result = cms80.cr_Sign( sgnCtx[0], cms, cmsBufferLength);
			if (result == BicryptError.ERR_MORE_DATA.value() ) {
				cms = new byte[cmsBufferLength[0]];
				result = cms80.cr_Sign( sgnCtx[0], cms, cmsBufferLength);
			}
			if (result != BicryptError.ERR_OK.value() ) {
				throw new BicryptException(result);
			}
			byte[] actualCms = new byte[cmsBufferLength[0]];
			System.arraycopy(cms, 0, actualCms, 0, cmsBufferLength[0]);
			return actualCms;
		} catch ( IOException ioEx){
			// Stream read failures surface as ERR_READ_FILE carrying the I/O message.
			throw new BicryptException(BicryptError.ERR_READ_FILE, ioEx.getMessage());
		} finally {
			// Both handles are closed on every path, digest first, each only if it was created.
			if ( hDigest[0] != 0 ) {
				cms80.cr_DigestClose( hDigest[0]);
			}
			if ( sgnCtx[0] != 0 ) {
				cms80.cr_SignClose(sgnCtx[0]);
			}
		}
	}

}
