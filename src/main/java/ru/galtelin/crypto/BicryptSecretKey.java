package ru.galtelin.crypto;

import ru.galtelin.crypto.auxiliary.BicryptInitializeStructure;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.exception.BicryptException;

/**
 * Класс-обертка для работы с секретным ключом в формате СКЗИ "Биктрипт"
 */
public class BicryptSecretKey {
  
  /**
   * Объект для работы с функциями библиотеки BicryptJNI
   */
  private Bicrypt BicryptApi = new Bicrypt();
  
  /**
   * Дескриптор сессии СКЗИ "Биктрипт"
   */
  private long _secretKeyHandle;
  
  /**
   * Дескриптор СКЗИ "Биктрипт"
   */
  private long _libraryHandle;
  
  /**
   * Конструктор класса BicryptSecretKey
   * 
   * @param bicryptPrivateKey  приватный ключ Биктрипт
   * @param bicryptPublicKey   открытый ключ Биктрипт
   * @param gkPath             Путь к каталогу xapi слота в ГК
   * @param uzPath             Путь к каталогу слота пользователя
   * 
   * @throws BicryptException 
   *         Возникла ошибка при инициализации библиотеки СКЗИ "Биктрипт"
   */
  public BicryptSecretKey(BicryptPrivateKey bicryptPrivateKey, BicryptPublicKey bicryptPublicKey, String gkPath, String uzPath) throws BicryptException {
    // The library is always initialized with FileSystem storage here, whatever storage holds the
    // private key.
    BicryptInitializeStructure bis = BicryptApi.initLibraryWGKUZ(KeyStorageType.FileSystem, gkPath, uzPath);
    _libraryHandle = bis.getBicryptHandle();
    // The shared key handle is derived from the own private key and the other party's public key.
    // close() releases neither of those handles; they stay with their own objects.
    try {
      _secretKeyHandle = BicryptApi.createDiffieHellmanKey(_libraryHandle, bicryptPrivateKey.getPrivateKeyHandle(), bicryptPublicKey.getPublicKeyHandle());
    } catch (BicryptException ex) {
      // No object is returned to close the library handle, so it is released here.
      close();
      throw ex;
    }
  }
  
  /**
   * Метод зашифрования данных
   * 
   * @param data  Данные
   * @return Зашифрованные данные
   * @throws BicryptException 
   *         Возникла ошибка при зашифровании данных
   */
  public byte[] encryptData(byte[] data) throws BicryptException {
    // Encryption and decryption both use the same shared key handle, so both sides must build it
    // from matching key pairs.
    return BicryptApi.encryptBuffer(this._secretKeyHandle, data);
  }
  
  /**
   * Метод расшифрования данных
   * 
   * @param encrData  Зашифрованные данные
   * @return Расшифрованные данные
   * @throws BicryptException 
   *         Возникла ошибка при расшифровании данных
   */
  public byte[] decryptData(byte[] encrData) throws BicryptException {
    return BicryptApi.decryptBuffer(this._secretKeyHandle, encrData);
  }
  
  /**
   * Закрытие дескриптора секретной сессии
   */
  public void close() throws BicryptException {
    // The secret key is released before the library handle it was created under. Zeroing each
    // handle makes a repeated close() do nothing.
    if (this._secretKeyHandle != 0)
    {
      BicryptApi.closeSecretKey(_secretKeyHandle);
      this._secretKeyHandle = 0;
    }
    
    if (this._libraryHandle != 0)
    {
      BicryptApi.uninitLibrary(_libraryHandle);
      this._libraryHandle = 0;
    }
  }
  
}
