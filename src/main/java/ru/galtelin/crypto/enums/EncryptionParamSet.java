package ru.galtelin.crypto.enums;

import java.util.TreeMap;

/**
 * Тип перечисления параметров шифрования сессионого ключа
 **/
public enum EncryptionParamSet {
    /** Параметры шифра CryptoPro-A **/
    CryptoProParamSetA(0),
    /** Параметры шифра Z **/
    Param_Z(3);

    private int _value;

    private static TreeMap<Integer, EncryptionParamSet> _map =
            new TreeMap<Integer, EncryptionParamSet>();

    static {
        for (EncryptionParamSet num : values()) {
            _map.put(Integer.valueOf(num.value()), num);
        }
    }

    /**
     * Codes are 0 and 3, not ordinals. Persist value(), since ordinal() of Param_Z is 1.
     */
    private EncryptionParamSet(int value) {
        _value = value;
    }

    /**
     * Возвращает код типа перечисления параметров шифрования сессионого ключа
     *
     * @return - код типа перечисления параметров шифрования сессионого ключа
     */
    public int value() {
        return _value;
    }

    /**
     * Возвращает тип перечисления параметров шифрования сессионого ключа
     * по коду
     *
     * @param num - код типа перечисления параметров шифрования сессионого ключа
     * @return - тип перечисления параметров шифрования сессионого ключа
     */
    public static EncryptionParamSet lookup(int num) {
        // Returns null for codes 1 and 2 and any other code without a constant.
        return _map.get(Integer.valueOf(num));
    }

}
