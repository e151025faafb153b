package ru.galtelin.crypto.enums;

import java.util.TreeMap;

/**
 * Тип перечисления параметров шифрования открытого ключа
 **/
public enum PublicKeyParamSet
{
  /** Параметры тестовые **/
  Test(0, (byte) 0x54),
  /** Параметры A для подписи и выработки общего ключа **/
  A(1, (byte) 0x41),
  /** Параметры B для подписи **/
  B(2, (byte) 0x42),
  /** Параметры C для подписи **/
  C(3, (byte) 0x43),
  /** Параметры A для выработки общего ключа **/
  XchA(4, (byte) 0x58),
  /** Параметры B для выработки общего ключа **/
  XchB(5, (byte) 0x59),
  /** Параметры S DSA -> обмен 256 **/
  KSB_S_B(6, (byte) 0x35),
  /**
   * Параметры A из ГОСТ 34.10-2012 для отпечатков 256 бит
   */
  A_TK26_256(7, (byte) 0x44),
  /**
   * Параметры B из ГОСТ 34.10-2012 для отпечатков 256 бит
   */
  B_TK26_256(17, (byte) 0x61),
  /**
   * Параметры C из ГОСТ 34.10-2012 для отпечатков 256 бит
   */
  C_TK26_256(18, (byte) 0x62),
  /**
   * Параметры D из ГОСТ 34.10-2012 для отпечатков 256 бит
   */
  D_TK26_256(19, (byte) 0x63),
  /**
   * Параметры A из ГОСТ 34.10-2012 для отпечатков 512 бит
   */
  A_TK26_512(8, (byte) 0x31),
  /**
   * Параметры B из ГОСТ 34.10-2012 для отпечатков 512 бит
   */
  B_TK26_512(9, (byte) 0x32),
  /**
   * Параметры C из ГОСТ 34.10-2012 для отпечатков 512 бит
   */
  C_TK26_512(10, (byte) 0x33),
  /**
   * Параметры тестовые для 512 бит отпечатков
   */
  TEST_2012(11, (byte) 0x53),
  /**
   * Параметры CryptoPro-A из ГОСТ 34.10-2012 для отпечатков 256 бит
   */
  A_2001_TK26_256(12, (byte) 0x61),
  /**
   * Параметры CryptoPro-B из ГОСТ 34.10-2012 для отпечатков 256 бит
   */
  B_2001_TK26_256(13, (byte) 0x62),
  /**
   * Параметры CryptoPro-C из ГОСТ 34.10-2012 для отпечатков 256 бит
   */
  C_2001_TK26_256(14, (byte) 0x63),
  /**
   * Параметры CryptoPro-XchA из ГОСТ 34.10-2012 для отпечатков 256 бит
   */
  X_2001_TK26_256(15,(byte) 0x78),
  /**
   * Параметры CryptoPro-XchB из ГОСТ 34.10-2012 для отпечатков 256 бит
   */
  Y_2001_TK26_256(16, (byte) 0x79);
  private final int _value;
  private final byte _letter;
  private static TreeMap<Integer, PublicKeyParamSet> _map =
          new TreeMap<Integer, PublicKeyParamSet>();

  static {
    // Codes are not in declaration order (17..19 precede 8..16), so value() and ordinal() differ;
    // persist value().
    for (PublicKeyParamSet paramset : values()) {
      _map.put(Integer.valueOf(paramset.value()), paramset);
    }
  }

  private PublicKeyParamSet(int value, byte letter) {
    _value = value;
    _letter = letter;
  }

  /**
   * Возвращает код типа перечисления параметров шифрования открытого ключа
   *
   * @return - код типа перечисления параметров шифрования открытого ключа
   */
  public int value() {
    return _value;
  }

  /**
   * Возвращает:
   * - T для Test
   * - A для A
   * - B для B
   * - C для C
   * - X для XchA
   * - Y для XchB
   * - 5 для KSB_S_B
   * - D для A_TK26_256
   * - a для B_TK26_256
   * - b для C_TK26_256
   * - c для D_TK26_256
   * - 1 для A_TK26_512
   * - 2 для B_TK26_512
   * - 3 для C_TK26_512
   * - S для TEST_2012
   * - a для A_2001_TK26_256
   * - b для B_2001_TK26_256
   * - c для C_2001_TK26_256
   * - x для X_2001_TK26_256
   * - y для Y_2001_TK26_256
   *
   * @return букву параметров
   */
  public byte letter() {
    return _letter;
  }

  /**
   * Возвращает тип перечисления параметров шифрования открытого ключа по коду
   *
   * @param num - код типа перечисления параметров шифрования открытого ключа
   * @return - тип перечисления параметров шифрования открытого ключа
   */
  public static PublicKeyParamSet lookup(int num) {
    // Autoboxes the code. Returns null for codes outside 0..19.
    return _map.get(num);
  }

  /**
   * Возвращает тип перечисления параметров шифрования открытого ключа по букве
   *
   * @param l - буквенная метка (индекс) параметров
   * @return - тип (индекс) перечисления параметров шифрования открытого ключа
   */
  public static PublicKeyParamSet lookup(byte l) {
    // Letters repeat: 0x61, 0x62 and 0x63 each belong to two constants. The scan returns the first
    // one declared, so these bytes always give B_TK26_256, C_TK26_256 and D_TK26_256, never
    // A_2001_TK26_256, B_2001_TK26_256 or C_2001_TK26_256.
    for (PublicKeyParamSet paramset : values()) {
      if (paramset.letter() == l)
        return paramset;
    }
    // No constant has this letter, so callers must check for null.
    return null;
  }

  /**
   * Возвращает тип параметров цифрового отпечатка, соответствующий
   * данному типу параметров шифрования открытого ключа
   *
   * @return тип параметров цифрового отпечатка
   */
  public DigestParamSet getDigestParamSet() {
    // The digest follows the parameter family. Sets named GostR3410-2001 use the 1994 hash,
    // 256-bit 2012 sets use the 2012 256-bit hash, and 512-bit sets use the 512-bit hash.
    switch (this) {
      case XchA:
      case XchB:
      case A:
      case B:
      case C:
      case Test:
        return DigestParamSet.HASH_GOST3411_1994_256;
      case A_TK26_256:
      case B_TK26_256:
      case C_TK26_256:
      case D_TK26_256:
      case A_2001_TK26_256:
      case B_2001_TK26_256:
      case C_2001_TK26_256:
      case X_2001_TK26_256:
      case Y_2001_TK26_256:
        return DigestParamSet.HASH_GOST3411_2012_256;
      case A_TK26_512:
      case B_TK26_512:
      case C_TK26_512:
      case TEST_2012:
        return DigestParamSet.HASH_GOST3411_2012_512;
      // KSB_S_B has no case above and falls here, getting HASH_GOST3411_1994_256. The default is
      // also needed for the method to compile.
      default:
        return DigestParamSet.HASH_GOST3411_1994_256;
    }
  }

  /**
   * Returns parameter-set identifiers rather than constant names, so valueOf(toString()) fails;
   * use name() for round trips.
   */
  @Override
  public String toString() {
    switch (this) {
      case A:
        return "id-GostR3410-2001-CryptoPro-A-ParamSet";
      case B:
        return "id-GostR3410-2001-CryptoPro-B-ParamSet";
      case C:
        return "id-GostR3410-2001-CryptoPro-C-ParamSet";
      case XchA:
        return "id-GostR3410-2001-CryptoPro-XchA-ParamSet";
      case XchB:
        return "id-GostR3410-2001-CryptoPro-XchB-ParamSet";
      case Test:
        return "id-GostR3410-2001-CryptoPro-Test-ParamSet";
      case A_TK26_256:
        return "id-GostR3410-2012-256-A-ParamSet";
      case B_TK26_256:
        return "id-GostR3410-2012-256-B-ParamSet";
      case C_TK26_256:
        return "id-GostR3410-2012-256-C-ParamSet";
      case D_TK26_256:
        return "id-GostR3410-2012-256-D-ParamSet";
      case A_2001_TK26_256:
        return "id-GostR3410-2012-CryptoPro-A-ParamSet";
      case B_2001_TK26_256:
        return "id-GostR3410-2012-CryptoPro-B-ParamSet";
      case C_2001_TK26_256:
        return "id-GostR3410-2012-CryptoPro-C-ParamSet";
      case X_2001_TK26_256:
        return "id-GostR3410-2012-CryptoPro-XchA-ParamSet";
      case Y_2001_TK26_256:
        return "id-GostR3410-2012-CryptoPro-XchB-ParamSet";
      case A_TK26_512:
        return "id-GostR3410-2012-512-A-ParamSet";
      case B_TK26_512:
        return "id-GostR3410-2012-512-B-ParamSet";
      case C_TK26_512:
        return "id-GostR3410-2012-512-C-ParamSet";
      case TEST_2012:
        return "id-GostR3410-2012-Test-ParamSet";
      // KSB_S_B has no case above and reaches this branch, so it prints as "Unknown".
      default:
        return "Unknown";
    }
  }
}
