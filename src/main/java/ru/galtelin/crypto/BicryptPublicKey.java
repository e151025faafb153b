package ru.galtelin.crypto;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.galtelin.crypto.auxiliary.PublicKeyInfo;
import ru.galtelin.crypto.enums.CryptoSoft;
import ru.galtelin.crypto.enums.DigestParamSet;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.crypto.interfaces.CryptoPublicKey;

/**
 * Класс-обертка для работы с открытым ключом в формате СКЗИ "Биктрипт"
 */
public class BicryptPublicKey implements CryptoPublicKey
{
  /**
   * Объект для работы с функциями библиотеки BicryptJNI
   */
  private Bicrypt BicryptApi = new Bicrypt();
  
  /** Дескриптор подключенного открытого ключа Биктрипт */
  private long _publicKeyHandle = 0;
  /** Идентификационная метка ключа */
  private String _keyIdent = "";
  /** Буфер открытого ключа Биктрипт */
  private byte[] _bcryPublicKeyBuffer = null;
  /** Тип СКЗИ */
  private CryptoSoft _cryptoSoft;
  /** Дата окончания действия ключа */
  private Calendar _privateKeyExpiredDate;
  /** Набор параметров сертификата открытого ключа */
  private PublicKeyParamSet _paramSet;

  /**
   * Создание нового открытого ключа на основе буфера чужого открытого ключа Биктрипт.
   * (<i>Длина - 256 байт</i>)
   *   
   * @param bicryptPublicKeyBuffer Буфер чужого открытого ключа Биктрипт (<i>256 байт</i>)
   * @param keyIdent Идентификационная метка открытого ключа
   * 
   * @throws BicryptException
   *         Ошибка создания дескриптора подключенного открытого ключа
   */
  public BicryptPublicKey(byte[] bicryptPublicKeyBuffer, String keyIdent) throws BicryptException
  {
    // The length is checked before any library call, so a wrongly sized buffer throws before a
    // handle is acquired.
    if (bicryptPublicKeyBuffer.length != Bicrypt.BCRY_PUBKEY_LENGTH)
      throw new BicryptException(BicryptError.ERR_BAD_PARAM,
              "Неправильная длина открытого ключа формата Бикрипт.");
    
    this._publicKeyHandle = BicryptApi.getBicrPubKeyHandle(bicryptPublicKeyBuffer, keyIdent);
    try {
      this._keyIdent = keyIdent;
      // The buffer is copied so later changes to the caller's array cannot alter the stored key or
      // what getKeyValue returns.
      this._bcryPublicKeyBuffer = new byte[bicryptPublicKeyBuffer.length];
      System.arraycopy(bicryptPublicKeyBuffer, 0, this._bcryPublicKeyBuffer, 0, bicryptPublicKeyBuffer.length);
      
      // Both helpers read the caller's buffer, whose content matches the stored copy just made.
      this._cryptoSoft = get_CryptoSoft(bicryptPublicKeyBuffer);
      this._privateKeyExpiredDate = get_PrivateKeyExpiredDate(bicryptPublicKeyBuffer);
      this._paramSet = BicryptApi.getPublicKeyParamSet(_publicKeyHandle);
    } catch (BicryptException ex) {
      // No object is returned to close the handle, so it is freed here.
      close();
      throw ex;
    }
  }
  
  /**
   * Инициализация объекта класса на основе чужого открытого ключа в формате X509
   * 
   * @param x509PublicKeyBuffer Буфер чужого открытого ключа в формате X509
   * @param keyIdent Идентификационная метка открытого ключа
   * @param paramSet Набор параметров сертификата открытого ключа
   * 
   * @see Bicrypt#getX509PubKeyHandle(byte[], java.lang.String, ru.galtelin.crypto.enums.PublicKeyParamSet) 
   * 
   * @throws BicryptException
   *         Возникла при создании дескриптора открытого ключа
   *         на основе буфера X509 ключа
   */
  public BicryptPublicKey(byte[] x509PublicKeyBuffer, String keyIdent, PublicKeyParamSet paramSet) throws BicryptException
  {
    // Every value is read into locals before any field is set, so a key info that fails the
    // 256-byte check throws with no half-filled object. The identifier comes from the library's
    // key info, not from the keyIdent argument. The parameter set is the argument, not one queried
    // from the handle.
    long pkeyHandle = BicryptApi.getX509PubKeyHandle(x509PublicKeyBuffer, keyIdent, paramSet);
    try {
      PublicKeyInfo info = BicryptApi.pubKeyInfo(pkeyHandle);
      
      CryptoSoft cryptoSoft = get_CryptoSoft(info.getValue());
      Calendar privateKeyExpiredDate = get_PrivateKeyExpiredDate(info.getValue());

      this._publicKeyHandle = pkeyHandle;
      this._keyIdent = info.getKeyIdent();
      this._bcryPublicKeyBuffer = info.getValue();
      this._cryptoSoft = cryptoSoft;
      this._privateKeyExpiredDate = privateKeyExpiredDate;
      this._paramSet = paramSet;
    } catch (BicryptException ex) {
      // No object is returned to close the handle, so it is freed here.
      BicryptApi.freePubKeyHandle(pkeyHandle);
      throw ex;
    }
  }
  
  /**
   * Инициализация объекта класса на основе дескриптора подключенного открытого ключа
   * 
   * @param publicKeyHandle Дескриптор подключенного открытого ключа
   *
   * @see Bicrypt#pubKeyInfo(long) 
   * 
   * @throws BicryptException 
   *         Возникла ошибка при получении информации об открытом ключе
   */
  public BicryptPublicKey(long publicKeyHandle) throws BicryptException
  {
    // close() frees this handle, so it should be freed by only one owner.
    PublicKeyInfo info = BicryptApi.pubKeyInfo(publicKeyHandle);

    this._publicKeyHandle = publicKeyHandle;
    this._keyIdent = info.getKeyIdent();
    this._bcryPublicKeyBuffer = info.getValue();
    this._cryptoSoft = get_CryptoSoft(info.getValue());
    this._privateKeyExpiredDate = get_PrivateKeyExpiredDate(info.getValue());
    this._paramSet = BicryptApi.getPublicKeyParamSet(publicKeyHandle);
  }
  
  // <editor-fold defaultstate="collapsed" desc="Методы-геттеры и закрытие">
  /**
   * Дескриптор подключенного открытого ключа Биктрипт
   * @return  Дескриптор подключенного открытого ключа Биктрипт 
   */
  public long getPublicKeyHandle() { return this._publicKeyHandle; }

  /**
   * Буфер открытого ключа Биктрипт
   * @return Буфер открытого ключа Биктрипт
   */
  public byte[] getBcryPublicKeyBuffer() { return this._bcryPublicKeyBuffer; }

  @Override
  public String getKeyIdentifier() { return this._keyIdent;}

  @Override
  public byte[] getKeyValue()
  {
    byte[] keyVal;
    // For a 256-bit set, result bytes 0-31 are buffer bytes 0-31 and result bytes 32-63 are buffer
    // bytes 64-95. Buffer bytes 32-63 are skipped. A 512-bit set returns the first 128 bytes.
    // Every constructor enforces 256 bytes, so these offsets stay in range. A null parameter set
    // makes the switch throw NullPointerException.
    switch(_paramSet)
    {
      case Test:
      case A:
      case B:
      case C:
      case XchA:
      case XchB:
      case KSB_S_B:
      case A_TK26_256:
      case B_TK26_256:
      case C_TK26_256:
      case D_TK26_256:
      case A_2001_TK26_256:
      case B_2001_TK26_256:
      case C_2001_TK26_256:
      case X_2001_TK26_256:
      case Y_2001_TK26_256:
        keyVal = new byte[Bicrypt.SHORT_PUBKEY_LENGTH];
        System.arraycopy(_bcryPublicKeyBuffer,  0, keyVal, 0,  32);
        System.arraycopy(_bcryPublicKeyBuffer, 64, keyVal, 32, 32);
        break;
      case A_TK26_512:
      case B_TK26_512:
      case C_TK26_512:
      case TEST_2012:
        keyVal = new byte[Bicrypt.LONG_PUBKEY_LENGTH];
        System.arraycopy(_bcryPublicKeyBuffer,  0, keyVal, 0,  Bicrypt.LONG_PUBKEY_LENGTH);
        break;
      default:
        throw new UnsupportedOperationException("Неподдерживаемый алгоритм: "+_paramSet);
    }
    return keyVal;
  }

  @Override
  public PublicKeyParamSet getParamSet() { return this._paramSet; }
  
  @Override
  public CryptoSoft getCryptoSoft() { return this._cryptoSoft; }

  @Override
  public Calendar getPrivateKeyExpiredDate() { return this._privateKeyExpiredDate; }
  
  /**
   * Закрытие всех дескрипторов, подключенных в процессе работы объекта
   * @throws ru.galtelin.crypto.exception.BicryptException
   *         Возникла ошибка при освобождении дескриптора открытого ключа
   */
  public void close() throws BicryptException
  {
    // Setting the handle to 0 makes repeated close() calls do nothing.
    if (this._publicKeyHandle != 0)
    {
      BicryptApi.freePubKeyHandle(this._publicKeyHandle); //Освобождение дескриптора открытого ключа
      this._publicKeyHandle = 0;
    }
  }
  // </editor-fold>
  
  /**
   * Проверка подписи на контрольной сумме
   * 
   * @param hash Контрольная сумма
   * @param sign Св. данные электронной подписи
   * @return true - Верная подпись<br>false - Неверная подпись
   * @throws BicryptException 
   *         Возникла ошибка при проверке подписи на контрольной сумме
   */
  @Override
  public boolean checkDigest(byte[] hash, byte[] sign) throws BicryptException
  {
    // This uses the stored handle, which is 0 after close().
    return BicryptApi.checkHash(this._publicKeyHandle, hash, sign);
  }
  
  /**
   * Проверка подписи на буфере
   * 
   * @param dataBuffer Буфер
   * @param sign Св. данные электронной подписи
   * @return true - Верная подпись<br>false - Неверная подпись
   * @throws BicryptException 
   *         Возникла ошибка при проверке подписи на буфере
   */
  @Override
  public boolean checkBuffer(byte[] dataBuffer, byte[] sign) throws BicryptException
  {
    return BicryptApi.checkBuffer(this._publicKeyHandle, dataBuffer, sign);
  }
  
  /**
   * Получение типа криптосредства
   * @param bcryPublicKey Буфер открытого ключа формата Биктрипт
   * @return Тип криптосредства
   */
  public CryptoSoft get_CryptoSoft(byte[] bcryPublicKey) throws BicryptException
  {
    //Открытый ключ Биктрипт
    if(bcryPublicKey.length != Bicrypt.BCRY_PUBKEY_LENGTH)
      throw new BicryptException(BicryptError.ERR_BAD_PARAM,
              "Неправильная длина открытого ключа Бикрипт.");
    
    // Only byte 254 decides the type: zero means Bicrypt_KSB_S, and any other value means
    // Bicrypt_4.
    if (bcryPublicKey[254] == 0x00)
      return CryptoSoft.Bicrypt_KSB_S;
    else
      return CryptoSoft.Bicrypt_4;
  }
  
  /**
   * Получение даты окончания действия открытого ключа
   * 
   * @param bcryPublicKey Буфер открытого ключа формата Биктрипт
   * @return Объект календаря с датой окончания действия приватного ключа
   */
  public Calendar get_PrivateKeyExpiredDate(byte[] bcryPublicKey) throws BicryptException
  {
    //Открытый ключ Биктрипт
    if(bcryPublicKey.length != 256)
      throw new BicryptException(BicryptError.ERR_BAD_PARAM,
              "Неправильная длина открытого ключа Бикрипт.");
    
    // The calendar starts at the current moment, so a blank date field returns now rather than a
    // date from the key.
    Calendar calendarDate = Calendar.getInstance();
    try {
      // Bytes 244-251 hold eight CP866 characters in ddMMyyyy order: two digits for the day, two
      // for the month, four for the year.
      String timeDate = HelperFuncs.byteArrayToString(bcryPublicKey, 244, 8, Charset.forName("CP866"));
      // SimpleDateFormat is lenient by default, so an out-of-range day or month rolls over instead
      // of failing. The parsed time is 00:00 in the default time zone.
      if(timeDate != null && !"".equals(timeDate))
        calendarDate.setTime(new SimpleDateFormat("ddMMyyyy").parse(timeDate));
    } 
    catch (ParseException ex) {
      System.out.println("ParseException occured");
      // Unparsable text becomes ERR_BAD_PARAM, the same error as a wrong length.
      throw new BicryptException(BicryptError.ERR_BAD_PARAM,
              "ParseException occured");
    }
    
    return calendarDate;
  }
  
  /**
   * Определение набора параметров хэширования
   * @return Набор параметров хэширования
   */
  @Override
  public DigestParamSet getDigestParamSet()
  {
    // A set added to PublicKeyParamSet must be listed both here and in getKeyValue, or both
    // methods throw UnsupportedOperationException.
    switch(_paramSet)
    {
      case Test:
      case A:
      case B:
      case C:
      case XchA:
      case XchB:
      case KSB_S_B:
        return DigestParamSet.HASH_GOST3411_1994_256;
      case C_TK26_256:
      case A_TK26_256:
      case D_TK26_256:
      case B_TK26_256:
      case X_2001_TK26_256:
      case C_2001_TK26_256:
      case Y_2001_TK26_256:
      case A_2001_TK26_256:
      case B_2001_TK26_256:
        return DigestParamSet.HASH_GOST3411_2012_256;
      case TEST_2012:
      case C_TK26_512:
      case B_TK26_512:
      case A_TK26_512:
        return DigestParamSet.HASH_GOST3411_2012_512;
      default:
        throw new UnsupportedOperationException("Неподдерживаемый алгоритм: "+_paramSet);
    }
  }
}
