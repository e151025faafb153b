package ru.galtelin.crypto.enums;

import java.util.TreeMap;

/**
 * Тип перечисления параметров шифрования открытого ключа
 */
public enum AlgorithmParamSet {
    /** Параметры A для подписи и выработки общего ключа **/
    A (0),
    /** Параметры тестовые **/
    Test (1);

    private int _value;

    private static TreeMap<Integer, AlgorithmParamSet> _map =
            new TreeMap<Integer, AlgorithmParamSet>();

    static {
        // The map is built once when the class loads. Codes must be unique, or a repeated code
        // would replace the earlier constant in the map.
        for (AlgorithmParamSet num : values()) {
            _map.put(Integer.valueOf(num.value()), num);
        }
    }

    private AlgorithmParamSet(int value) {
        _value = value;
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
     * Возвращает тип перечисления параметров шифрования открытого ключа по коду
     *
     * @param num - код типа перечисления параметров шифрования открытого ключа
     * @return - тип перечисления параметров шифрования открытого ключа
     */
    public static AlgorithmParamSet lookup(int num) {
        // Returns null for a code with no constant, for example 2, so callers must check before
        // use.
        return _map.get(Integer.valueOf(num));
    }

}
