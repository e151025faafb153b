package ru.galtelin.crypto.hlevel.enums;

import java.util.TreeMap;

/**
 * Перечисление типов носителей для создания закрытого ключа
 *
 */
public enum CarrierType {
    // Файловый носитель
    CARRIER_FILE(0),
    // Аппаратный носитель TouchMemory
    CARRIER_TM(1),
    // Облачный модуль Убикей
    CARRIER_VPNKEY(2);

    private int _value;

    private static TreeMap<Integer, CarrierType> _map = new TreeMap<Integer, CarrierType>();

    static {
        // Filled once at class load. Each value must be unique, or a later constant replaces an
        // earlier one in the map.
        for (CarrierType num : CarrierType.values()) {
            _map.put(num.value(), num);
        }
    }

    CarrierType(int value) {
        _value = value;
    }

    public int value() {
        return _value;
    }

    /**
     * Returns null for any number with no constant, for example 3, so callers must check the
     * result.
     */
    public static CarrierType lookup(int value) {
        return _map.get(value);
    }
}
