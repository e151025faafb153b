package ru.galtelin.crypto.auxiliary;

/**
 * Дополнительный класс, представляющий результат инициализации библиотеки СКЗИ "Биктрипт"
 * 
 * @see ru.galtelin.crypto.Bicrypt#initLibrary(ru.galtelin.crypto.enums.KeyStorageType)
 */
public class BicryptInitializeStructure
{

  /** Дескриптор библиотеки СКЗИ "Биктрипт" */
  private long _bicryptHandle;
  /** Режим работы СКЗИ "Биктрипт" */
  private int _initializeMode;
  /** Статус операции инициализации */
  private int _status;

  /**
   * The status is a raw int code and is not checked here.
   */
  public BicryptInitializeStructure(long bicryptHandle, int initializeMode, int status)
  {
    this._bicryptHandle = bicryptHandle;
    this._initializeMode = initializeMode;
    this._status = status;
  }

  /**
   * This handle is passed to later library calls and finally to uninitLibrary, which is how
   * KeyPair and BicryptSecretKey release it.
   */
  public long getBicryptHandle()
  {
    return _bicryptHandle;
  }

  public int getInitializeMode()
  {
    return _initializeMode;
  }

  public int getStatus()
  {
    return _status;
  }
}
