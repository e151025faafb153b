package ru.galtelin.crypto.auxiliary;

/**
 * Дополнительный класс, представляющий информацию о закрытом ключе СКЗИ "Биктрипт"
 */
public class BicryptPrivateKeyInfo
{
  /** Дескриптор закрытого ключа */
  private long _privateKeyHandle;
  /** Идентификационная метка ключа */
  private String _keyIdent;
  /** Номер ТМ */
  private byte[] _tmNumber;
  /** Пароль на ключ */
  private String _password;
  /* Файл конфидента */
  private String _confidentFileName;
  /** Статус операции */
  private int _status;

  /**
   * All values, including the password and the array, are stored as given without copying. The
   * password stays as a plain String for the object's lifetime.
   */
  public BicryptPrivateKeyInfo(long privateKeyHandle, String keyIdent, byte[] tmNumber, String password, String confidentFileName, int status)
  {
    this._privateKeyHandle = privateKeyHandle;
    this._keyIdent = keyIdent;
    this._tmNumber = tmNumber;
    this._password = password;
    this._confidentFileName = confidentFileName;
    this._status = status;
  }

  public long getPrivateKeyHandle()
  {
    return _privateKeyHandle;
  }

  public String getKeyIdent()
  {
    return _keyIdent;
  }

  /**
   * This returns the stored array itself, so changes made through it alter this object.
   */
  public byte[] getTmNumber()
  {
    return _tmNumber;
  }

  public String getPassword()
  {
    return _password;
  }

  public String getConfidentFileName()
  {
    return _confidentFileName;
  }

  public int getStatus()
  {
    return _status;
  }
}
