package ru.galtelin.crypto.enums;

import java.util.TreeMap;

/**
 * Набор реализаци параметров для открытого ключа Бикрипта.
 */
public enum BicryptPublicKeyParamSet {

    /**
     * id-GostR3410-2001-CryptoPro-A-ParamSet.
     */
    A(65, "id-GostR3410-2001-CryptoPro-A-ParamSet"),
    /**
     * id-GostR3410-2001-CryptoPro-B-ParamSet.
     */
    B(66, "id-GostR3410-2001-CryptoPro-B-ParamSet"),
    /**
     * id-GostR3410-2001-CryptoPro-C-ParamSet.
     */
    C(67, "id-GostR3410-2001-CryptoPro-C-ParamSet"),
    /**
     * id-GostR3410-2001-CryptoPro-XchA-ParamSet.
     */
    XchA(88, "id-GostR3410-2001-CryptoPro-XchA-ParamSet"),
    /**
     * id-GostR3410-2001-CryptoPro-XchB-ParamSet.
     */
    XchB(89, "id-GostR3410-2001-CryptoPro-XchB-ParamSet"),
    /**
     * КСБ. KSB_S
     */
    KSBS_B(53, "KSB_S");

    private int _value;
    private String _info;
    /**
     * Filled in the static block, not the constructor. Enum constants are created before this
     * field is initialized, so _map is still null while the constructor runs.
     */
    private static TreeMap<Integer, BicryptPublicKeyParamSet> _map = new TreeMap<Integer, BicryptPublicKeyParamSet>();

    static {
        for (BicryptPublicKeyParamSet num : BicryptPublicKeyParamSet.values()) {
            // Codes must be unique; a repeated value would silently replace the earlier constant
            // in the map.
            _map.put(num.value(), num);
        }
    }

    private BicryptPublicKeyParamSet(int value, String info) {
        _value = value;
        _info = info;
    }

    /**
     * Вернет числовое значение.
     *
     * @return Числовое значение
     */
    public int value() {
        return _value;
    }

    /**
     * Вернет значение в виде строки.
     *
     * @return Значение в виде строки
     */
    public String info() {
        return _info;
    }

    /**
     * Поиск по числовому значению
     *
     * @param numericValue Числовое значение
     * @return Тип набора параметров
     */
    public static BicryptPublicKeyParamSet lookup(int numericValue) {
        // Returns null for codes not listed, e.g. lookup(66) gives B, lookup(70) gives null.
        return _map.get(numericValue);
    }
}
