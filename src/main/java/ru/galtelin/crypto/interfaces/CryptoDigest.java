package ru.galtelin.crypto.interfaces;

import ru.galtelin.crypto.exception.BicryptException;

/**
 * Expected order: open, then updateDigest any number of times, then getDigest, which also closes
 * the context. Call open again before reusing the object.
 */
public interface CryptoDigest {

	/**
	 * Откроет контекст дайджеста.
	 */
	void open() throws BicryptException;

	/**
	 * @param bytes byte массив данных для хэширования
	 */
	void updateDigest(byte[] bytes) throws BicryptException;

	/**
	 * Вернет дайджест и закроет контекст дайджеста.
	 * 
	 * @return ДК
	 */
	byte[] getDigest() throws BicryptException;

	/**
	 * Вернет дайджест массива и закроет контекст дайджеста.
	 * 
	 * @param bytes byte массив данных для хэширования
	 * 
	 * @return ДК
	 */
	byte[] getDigest(byte[] bytes) throws BicryptException;

	/**
	 * Вернет длину хэш функции.
	 * 
	 * @return Длина хэша
	 */
	int getDigestLength();
	
	/**
	 * Закроет контекст
	 */
	void close() throws BicryptException;
}
