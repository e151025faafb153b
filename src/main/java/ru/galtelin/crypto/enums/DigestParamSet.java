package ru.galtelin.crypto.enums;

import java.util.TreeMap;

/**
 * Тип перечисления параметров цифрового отпечатка
 **/
public enum DigestParamSet {

    /** Параметры тестовые **/
    Test(0, (byte) 0x54),

    /** Хэш 1994 256 **/
    HASH_GOST3411_1994_256(1, (byte) 0x48),

    /** Хэш 2012 256 **/
    HASH_GOST3411_2012_256(2, (byte) 0x46),

    /** Хэш 2012 512 **/
    HASH_GOST3411_2012_512(3, (byte) 0x47);

    private final int _value;
    private final byte _letter;

    private static TreeMap<Integer, DigestParamSet> _map =
            new TreeMap<Integer, DigestParamSet>();

    static {
        // Keyed by value(), which here equals declaration order.
        for (DigestParamSet paramset : values()) {
            _map.put(Integer.valueOf(paramset.value()), paramset);
        }
    }

    private DigestParamSet(int value, byte letter) {
        _value = value;
        _letter = letter;
    }

    /**
     * Возвращает код типа перечисления параметров цифрового отпечатка
     *
     * @return - код типа перечисления параметров цифрового отпечатка
     */
    public int value() {
        return _value;
    }

    /**
     * Возвращает:
     * - T для Test
     * - H для HASH_GOST3411_1994_256
     * - F для HASH_GOST3411_2012_256
     * - G для HASH_GOST3411_2012_512
     *
     * @return букву параметров
     */
    public byte letter() {
        return _letter;
    }

    /**
     * Возвращает тип перечисления параметров цифрового отпечатка по коду
     *
     * @param num - код типа перечисления параметров цифрового отпечатка
     * @return тип перечисления параметров цифрового отпечатка
     */
    public static DigestParamSet lookup(int num) {
        // Returns null for codes outside 0..3.
        return _map.get(Integer.valueOf(num));
    }

    /**
     * Возвращает тип перечисления параметров цифрового отпечатка по букве
     *
     * @param l - буквенная метка (индекс) параметров
     * @return - параметры цифрового отпечатка
     */
    public static DigestParamSet lookup(byte l) {
        // Linear scan over the four letters. Returns null when the byte matches none, so callers
        // must check.
        for (DigestParamSet paramset : values()) {
            if (paramset.letter() == l) {
                return paramset;
            }
        }
        return null;
    }

    /**
     * Gives display names rather than constant names, so valueOf(toString()) fails; use name() for
     * round trips.
     */
    @Override
    public String toString() {
        switch (this) {
            case Test:
                return "Test parameters";
            case HASH_GOST3411_1994_256:
                return "GOST3411_1994_256";
            case HASH_GOST3411_2012_256:
                return "GOST3411_2012_256";
            case HASH_GOST3411_2012_512:
                return "GOST3411_2012_512";
            // Java requires this branch because a switch statement over an enum is not treated as
            // exhaustive. It also catches constants added later.
            default:
                return "Unknown";
        }
    }
}
