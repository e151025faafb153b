package ru.galtelin.crypto.auxiliary;

/**
 * Класс для хранения дескриптора сгенерированного с помощью Мастер-ключа 
 * ключа и идентификационной метки носителя.
 * 
 * @see ru.galtelin.crypto.Bicrypt#genKeysMK(long, java.lang.String, byte[], java.lang.String, int, boolean)
 */
public class KeyPairMKParams
{
  /**
   * The only constructor overwrites these initial values, so they are never observed.
   */
  private long _pubKeyHandle = 0;
  private String _tmNumber = "";
  private int _result = -1;

  public KeyPairMKParams(long pubKeyHandle, String tmNumber, int result)
  {
    this._pubKeyHandle = pubKeyHandle;
    this._tmNumber = tmNumber;
    this._result = result;
  }

  public long getPubKeyHandle()
  {
    return _pubKeyHandle;
  }

  public String getTmNumber()
  {
    return _tmNumber;
  }

  /**
   * KeyPair treats any value other than ERR_OK.value() as failure and returns it as the pair
   * status.
   */
  public int getResult()
  {
    return _result;
  }
}
