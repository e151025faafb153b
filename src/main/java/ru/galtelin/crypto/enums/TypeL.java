package ru.galtelin.crypto.enums;

import java.util.TreeMap;

public enum TypeL {

    Bicrypt(0),
    Bicr4(1),
    Fpsu(2);

    private int _value;
    private static TreeMap<Integer, TypeL> _map = new TreeMap<Integer, TypeL>();

    static {
        for (TypeL num : TypeL.values()) {
            // A repeated code would overwrite the earlier constant in the map.
            _map.put(num.value(), num);
        }
    }

    private TypeL(int value) {
        _value = value;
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
     * Поиск по числовому значению
     *
     * @param numericValue Числовое значение
     * @return Тип секретного ключа
     */
    public static TypeL lookup(int numericValue) {
        // Unknown codes give null: lookup(2) is Fpsu, lookup(3) is null.
        return _map.get(numericValue);
    }
}
