package ru.galtelin.crypto.auxiliary;

/**
 * Класс хранящий несколько служебных параметров ключа, 
 * таких как: дескриптор ключа, имя файла-конфидента и пароль для доступа.
 * 
 * @see ru.galtelin.crypto.Bicrypt#genKeys(long, java.lang.String, ru.galtelin.crypto.enums.KeyStorageType, int, java.lang.String)
 */
public class KeyPairParams
{
  private long _pubKeyHandle = 0;
  private String _password;
  private String _fileName;
  private int _status;

  /**
   * All values are stored as given. The password and file name are used by KeyPair to open a
   * file-system private key.
   */
  public KeyPairParams(long handle, String psw, String fn, int status)
  {
    this._pubKeyHandle = handle;
    this._password = psw;
    this._fileName = fn;
    this._status = status;
  }

  public long getPubKeyHandle()
  {
    return _pubKeyHandle;
  }

  public String getPassword()
  {
    return _password;
  }

  public String getConfidentFileName()
  {
    return _fileName;
  }

  /**
   * KeyPair treats any status other than ERR_OK.value() as failure. In that case the handle,
   * password and file name are not used.
   */
  public int getStatus()
  {
    return _status;
  }
}
