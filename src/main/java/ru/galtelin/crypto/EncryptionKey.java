package ru.galtelin.crypto;

public class EncryptionKey
{
  private long _hEncryptionKey;

  public EncryptionKey(byte[] rawKey)
  {
    _hEncryptionKey = getEncryptionKeyHandle(rawKey);
  }
  
  /**
   * This returns the value set once in the constructor; nothing in this class changes it later.
   */
  public long getHandle()
  {
    return _hEncryptionKey;
  }
  
  private long getEncryptionKeyHandle(byte[] rawKey)
  {
    //TODO: Добавить вызов ф-ии получения дескриптора сессионного ключа
    return 0;
  }
  
  public void close()
  {
    //TODO: Добавить вызов ф-ии освобождения дескриптора сессионного ключа
  }
}
