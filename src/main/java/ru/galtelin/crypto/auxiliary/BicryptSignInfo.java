/*
 * Carries the outcome for one signature: its number, a numeric result code, a boolean verification
 * flag and the signed content, all fixed in the constructor and exposed by getters.
 */
package ru.galtelin.crypto.auxiliary;

/**
 * Класс для представления результата подписи
 */
public class BicryptSignInfo
{
  /** Номер подписи */
  private int _signNumber;
  /** Результат проверки */
  private int _result;
  /** Признак успешной проверки */
  private boolean _checkResult;
  /** исходное сообщение */
  private byte[] _signedContent;

  /**
   * Being private, this no-argument constructor cannot be called from outside, so callers must use
   * the four-argument one.
   */
  private BicryptSignInfo()
  {
  }

  public BicryptSignInfo(int signNumber, int result, boolean checkResult, byte[] signedContent)
  {
    this._signNumber = signNumber;
    this._result = result;
    this._checkResult = checkResult;
    this._signedContent = signedContent;
  }

  public int getSignNumber()
  {
    return _signNumber;
  }

  public int getResult()
  {
    return _result;
  }

  public boolean isCheckResult()
  {
    return _checkResult;
  }

  public byte[] getSignedContent()
  {
    return _signedContent;
  }

}
