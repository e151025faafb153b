package ru.galtelin.crypto;

import ru.galtelin.crypto.exception.BicryptException;

/**
 * Ключ шифрования (32 байта, ГОСТ 28147-89), загруженный в криптобиблиотеку: его дескриптор
 * принимают encryptBuffer, decryptBuffer и calcHMAC класса Bicrypt.
 */
public class EncryptionKey
{
  private long _hEncryptionKey;

  /**
   * @param rawKey Значение ключа (32 байта).
   * @throws BicryptException Криптобиблиотека не приняла ключ.
   */
  public EncryptionKey(byte[] rawKey) throws BicryptException
  {
    _hEncryptionKey = getEncryptionKeyHandle(rawKey);
  }
  
  /**
   * Дескриптор ключа; после close - 0.
   */
  public long getHandle()
  {
    return _hEncryptionKey;
  }
  
  private long getEncryptionKeyHandle(byte[] rawKey) throws BicryptException
  {
    // Ключ загружается как сетевой ключ из буфера, без сеанса
    return new Bicrypt().loadNetBuf(0, rawKey);
  }
  
  /**
   * Освобождает дескриптор ключа; повторный вызов ничего не делает.
   */
  public void close() throws BicryptException
  {
    new Bicrypt().closeSecretKey(_hEncryptionKey);
    _hEncryptionKey = 0;
  }
}
