package ru.galtelin.crypto.auxiliary;

/**
 * Дополнительный класс для представления результата выполнения операции и
 * возвращаемого значения ф-ии
 */
public class BicryptResultInfo {

  /** Статус операции */
  private int _status;
  /** Результат операции */
  private Object _value;

  public BicryptResultInfo(int status, Object value)
  {
    this._status = status;
    this._value = value;
  }

  public int getStatus()
  {
    return _status;
  }

  /**
   * The value is untyped, so callers cast it to the expected type. A wrong cast throws
   * ClassCastException.
   */
  public Object getValue()
  {
    return _value;
  }
}
