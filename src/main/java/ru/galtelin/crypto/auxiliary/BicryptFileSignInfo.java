/*
 * Holds one signed-data result: the content without its signature, the signature bytes with their
 * length, the identifier of the verifying key and an operation status. Fields are set only in the
 * constructors and read through getters, and the arrays are stored as passed, not copied.
 */
package ru.galtelin.crypto.auxiliary;

import ru.galtelin.crypto.exception.BicryptError;

/**
 * Класс для представления подписанных данных
 */
public class BicryptFileSignInfo
{
  /** Данные из ПДИ */
  private byte[] _unsignedContent;
  /** Сво. данные ПДИ */
  private byte[] _sign;
  /** Длина сво. данных ПДИ */
  private int _signLength;
  /** Идентифиционная метка ключа проверки ПДИ */
  private String _keyIdentifier;
  /** Статус операции */
  private BicryptError _status;

  public BicryptFileSignInfo(byte[] unsignedContent, byte[] sign, int signLength, String keyIdentifier, BicryptError status)
  {
    this._unsignedContent = unsignedContent;
    this._sign = sign;
    this._signLength = signLength;
    this._keyIdentifier = keyIdentifier;
    this._status = status;
  }
  
  /**
   * Shorthand for a successful result: delegates to the full constructor with status ERR_OK.
   */
  public BicryptFileSignInfo(byte[] unsignedContent, byte[] sign, int signLength, String keyIdentifier)
  {
    this(unsignedContent, sign, signLength, keyIdentifier, BicryptError.ERR_OK);
  }

  public byte[] getUnsignedContent()
  {
    return _unsignedContent;
  }

  public byte[] getSign()
  {
    return _sign;
  }

  public int getSignLength()
  {
    return _signLength;
  }

  public String getKeyIdentifier()
  {
    return _keyIdentifier;
  }

  public BicryptError getStatus()
  {
    return _status;
  }
}
