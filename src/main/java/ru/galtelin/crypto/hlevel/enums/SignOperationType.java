package ru.galtelin.crypto.hlevel.enums;

import java.util.TreeMap;

/**
 * Перечисление типов операций подписи
 */
public enum SignOperationType {
    // Создание присоединенной подписи
    OP_CreateAttached(0),
    // Создание присоединенной подписи с определением размера буфера
    OP_CreateAttachedUndef(1),
    // Создание отделенной подписи для дайджеста
    OP_CreateDetachedHash(2),
    // Создание отделенной подписи для буфера
    OP_CreateDetached(3),
    // Создание подписи с определением размера буфера
    OP_CreateDetachedUndef(4),
    // Добавление подписи
    OP_AddSign(5);

    private int _value;
    private static TreeMap<Integer, SignOperationType> _map = new TreeMap<Integer, SignOperationType>();

    static {
        // Filled once at class load. The numbers must stay unique, or a later constant silently
        // replaces an earlier one in the map.
        for (SignOperationType num : SignOperationType.values()) {
            _map.put(num.value(), num);
        }
    }

    SignOperationType(int value) {
        _value = value;
    }

    public int value() {
        return _value;
    }

    /**
     * Returns null for any number outside 0..5, so callers must check the result before using it.
     */
    public static SignOperationType lookup(int value) {
        return _map.get(value);
    }
}
