/*
 * Generates a linked private and public key pair through the Bicrypt library and holds the key
 * wrappers, a password and a status code. Each public constructor calls a private generator, which
 * opens a library session, applies the parameter set, runs key generation, wraps the result and
 * releases the session in finally. The constructor then copies the fields from the temporary
 * KeyPair the generator returned. A non-OK generation status does not throw: both keys stay null
 * and the status holds the error code, so callers must check getStatus before using the keys.
 */
package ru.galtelin.crypto.auxiliary;

import ru.galtelin.crypto.Bicrypt;
import ru.galtelin.crypto.BicryptPrivateKey;
import ru.galtelin.crypto.BicryptPublicKey;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;

/**
 * Класс-обертка, содержащий связанные закрытый и открытый ключи
 * 
 * @see BicryptPublicKey
 * @see BicryptPrivateKey
 */
public class KeyPair
{
  private Bicrypt BicryptApi = new Bicrypt();
  private BicryptPrivateKey _privateKey;
  private BicryptPublicKey _publicKey;
  private String _password;
  /**
   * Numeric BicryptError code; ERR_OK.value() when both keys were created.
   */
  private int _status;
  
  private KeyPair(BicryptPrivateKey privateKey, BicryptPublicKey publicKey, String password, int status)
  {
    this._privateKey = privateKey;
    this._publicKey = publicKey;
    this._password = password;
    this._status = status;
  }
  
  private KeyPair(BicryptPrivateKey privateKey, BicryptPublicKey publicKey, String password)
  {
    this(privateKey, publicKey, password, BicryptError.ERR_OK.value());
  }
  
  /**
   * Used for Tm and SmartCard pairs, which have no password, so the password is an empty string.
   */
  private KeyPair(BicryptPrivateKey privateKey, BicryptPublicKey publicKey)
  {
    this(privateKey, publicKey, "", BicryptError.ERR_OK.value());
  }
  
  /**
   * Генерация связанной пары открытого и закрытого ключей
   * 
   *  @param keyStorageType Тип носителя ключа
   *  @param keyIdentifier  Идентификационная метка ключа
   *  @param paramSet       Набор параметров ключа
   *  @param userAuthID     Режим генерации
   *  @param confidentFileName Имя файла-конфидента
   *  
   *  @throws BicryptException Возникла ошибка при получении дескрипторов ключей
   */
  public KeyPair(KeyStorageType keyStorageType, String keyIdentifier, PublicKeyParamSet paramSet,
          int userAuthID, String confidentFileName) throws BicryptException
  {
    // The generator returns a second, temporary KeyPair; only its fields are kept, and its own
    // BicryptApi is never used.
    KeyPair keyPair = generateKeyPair(keyStorageType, keyIdentifier, paramSet, userAuthID, confidentFileName);
    this._privateKey = keyPair.getPrivateKey();
    this._publicKey = keyPair.getPublicKey();
    this._password = keyPair.getPassword();
    this._status = keyPair.getStatus();
  }
  
  private KeyPair generateKeyPair(KeyStorageType keyStorageType, String keyIdentifier, PublicKeyParamSet paramSet,
          int userAuthID, String confidentFileName) throws BicryptException
  {
    KeyPair keyPair;
    // The session handle from initLibrary serves only for generation and is released in the
    // finally block below.
    BicryptInitializeStructure bis = BicryptApi.initLibrary(keyStorageType);
    BicryptApi.setParamSet(bis.getBicryptHandle(), paramSet);
    try {
      KeyPairParams params;
      switch (keyStorageType)
      {
        case Tm:
        case SmartCard:
          // For Tm and SmartCard, the private key wrapper is built from the storage type and
          // userAuthID alone, without a password.
          params = BicryptApi.genKeys(bis.getBicryptHandle(), keyIdentifier,
                  keyStorageType, userAuthID, confidentFileName);

          if (params.getStatus() == BicryptError.ERR_OK.value()) {

            BicryptPrivateKey privKey = new BicryptPrivateKey(keyStorageType, userAuthID);

            // The public key wrapper takes the handle returned by generation and frees it when
            // KeyPair.close is called.
            BicryptPublicKey pubKey = new BicryptPublicKey(params.getPubKeyHandle());

            keyPair = new KeyPair(privKey, pubKey);
          }
          else
            keyPair = new KeyPair(null, null, "", params.getStatus());

          break;
        case FileSystem:
          params = BicryptApi.genKeys(bis.getBicryptHandle(), keyIdentifier,
                  keyStorageType, userAuthID, confidentFileName);

          if (params.getStatus() == BicryptError.ERR_OK.value()) {

            // For file storage, the private key is opened with the password and confident file
            // name returned by genKeys, and the password is also kept in the pair.
            BicryptPrivateKey privKey = new BicryptPrivateKey(params.getPassword(),
                    params.getConfidentFileName());

            BicryptPublicKey pubKey = new BicryptPublicKey(params.getPubKeyHandle());

            keyPair = new KeyPair(privKey, pubKey, params.getPassword());
          }
          else
            keyPair = new KeyPair(null, null, "", params.getStatus());

          break;
        default:
          // Any other storage type is rejected with ERR_BAD_PARAM; the finally block still
          // releases the session.
          throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                  "Неизвестный тип носителя ключа: " + keyStorageType);
      }

    } finally {
      // Runs on success, on an error status and on an exception, so the session is always
      // released, while the key wrappers created above are kept.
      BicryptApi.uninitLibrary(bis.getBicryptHandle());
    }
    
    return keyPair;
  }
  
  /**
   * Генерация связанной пары открытого и закрытого ключей
   * 
   * @param keyStorageType Тип носителя ключа
   * @param keyIdentifier  Идентифиационная метка ключа
   * @param paramSet       Набор параметров ключа
   * @param masterKey      Мастер-ключ
   * @param gkPath         Путь к каталогу xapi слота в ГК
   * @param uzPath         Путь к каталогу слота пользователя
   * @param confidentFileName Имя файла-конфидента (опционально)
   * 
   * @throws BicryptException
   *         Возникла ошибка при получении дескрипторов ключей
   */
  public KeyPair(KeyStorageType keyStorageType, String keyIdentifier, PublicKeyParamSet paramSet,
          byte[] masterKey, String gkPath, String uzPath, String confidentFileName) throws BicryptException
  {
    KeyPair keyPair = generateKeyPairMK(keyStorageType, keyIdentifier, paramSet, masterKey, gkPath, uzPath, confidentFileName);
    this._privateKey = keyPair.getPrivateKey();
    this._publicKey = keyPair.getPublicKey();
    this._password = keyPair.getPassword();
    this._status = keyPair.getStatus();
  }
  
  private KeyPair generateKeyPairMK(KeyStorageType keyStorageType, String keyIdentifier, PublicKeyParamSet paramSet,
          byte[] masterKey, String gkPath, String uzPath, String confidentFileName) throws BicryptException
  {
    KeyPair keyPair;
    // The gk and uz paths open the session here and are passed on to the BicryptPrivateKey
    // constructors below.
    BicryptInitializeStructure bis = BicryptApi.initLibraryWGKUZ(keyStorageType, gkPath, uzPath);
    BicryptApi.setParamSet(bis.getBicryptHandle(), paramSet);
    try {
      KeyPairMKParams params;
      switch(keyStorageType)
      {
        case Tm:
        case SmartCard:
          // For Tm and SmartCard there is no confident file (null) and the last flag is true; the
          // result code, not a status, is checked.
          params = BicryptApi.genKeysMK(bis.getBicryptHandle(), keyIdentifier, masterKey,
                  null, 0, true);
          
          // Returning from inside try still runs finally, so an error result also releases the
          // session.
          if(params.getResult() != BicryptError.ERR_OK.value())
            return new KeyPair(null, null, "", params.getResult());
          
          keyPair = new KeyPair(new BicryptPrivateKey(masterKey, gkPath, uzPath)
                    , new BicryptPublicKey(params.getPubKeyHandle()));
          break;
        case FileSystem:
          // For file storage, only the KSB_S_B parameter set uses genKeysMK_Ksb_S; every other set
          // uses genKeysMK, both with the last flag false.
          switch(paramSet)
          {
            case KSB_S_B:
              params = BicryptApi.genKeysMK_Ksb_S(bis.getBicryptHandle(), keyIdentifier, masterKey,
                      confidentFileName, 0, false);
              break;
            default:
              params = BicryptApi.genKeysMK(bis.getBicryptHandle(), keyIdentifier, masterKey,
                      confidentFileName, 0, false);
              break;
          }
          
          if(params.getResult() != BicryptError.ERR_OK.value())
            return new KeyPair(null, null, "", params.getResult());
          
          // The private key is reopened from the confident file, the master key and both paths.
          keyPair = new KeyPair(new BicryptPrivateKey(confidentFileName, masterKey, gkPath, uzPath)
                    , new BicryptPublicKey(params.getPubKeyHandle()));
          break;
        default:
          throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                  "Неизвестный тип носителя ключа: " + keyStorageType);
      }
    } finally {
      BicryptApi.uninitLibrary(bis.getBicryptHandle());
    }
    return keyPair;
  }

  // <editor-fold defaultstate="collapsed" desc="Методы-геттеры и закрытие">
  /**
   * Получение приватного ключа
   * 
   * @return Приватный ключ
   */
  public BicryptPrivateKey getPrivateKey()
  {
    return _privateKey;
  }

  /**
   * Получение открытого ключа
   * 
   * @return Открытый ключ
   */
  public BicryptPublicKey getPublicKey()
  {
    return _publicKey;
  }

  public String getPassword()
  {
    return _password;
  }

  public int getStatus()
  {
    return _status;
  }
  
  /**
   * Закрытие открытого и приватного ключей
   * @throws BicryptException 
   *         Возникла ошибка при удалении дескрипторов закрытого и открытого ключей
   */
  public void close() throws BicryptException
  {
    // The null checks cover pairs whose generation returned an error status; the private key is
    // closed before the public key.
    if(_privateKey != null)
      _privateKey.close();
    
    if(_publicKey != null)
      _publicKey.close();
  }
  // </editor-fold>
}
