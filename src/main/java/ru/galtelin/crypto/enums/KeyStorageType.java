package ru.galtelin.crypto.enums;

import java.util.TreeMap;

/**
 * Тип перечисления KeyStorage для хранения ключей
 **/
public enum KeyStorageType {
    /** Хранение в ТМ **/
    Tm(0),
    /** Хранение в файле **/
    FileSystem(1),
    /** Хранение в смарт-карте **/
    SmartCard(2);

    private int _value;

    private static TreeMap<Integer, KeyStorageType> _map =
            new TreeMap<Integer, KeyStorageType>();

    static {
        // Filled once at class load. Codes 0..2 match declaration order here.
        for (KeyStorageType num : values()) {
            _map.put(Integer.valueOf(num.value()), num);
        }
    }

    private KeyStorageType(int value) {
        _value = value;
    }

    /**
     * Возвращает код типа перечисления KeyStorage для хранения ключей
     *
     * @return код типа перечисления KeyStorage для хранения ключей
     */
    public int value() {
        return _value;
    }

    /**
     * Возвращает тип перечисления KeyStorage для хранения ключей по коду
     *
     * @param num - код типа перечисления KeyStorage для хранения ключей
     * @return - тип перечисления KeyStorage для хранения ключей
     */
    public static KeyStorageType lookup(int num) {
        // Returns null for any code outside 0..2, so callers must check before use.
        return _map.get(Integer.valueOf(num));
    }

}
