package ru.galtelin.crypto.enums;

import java.util.TreeMap;

/**
 * Тип сертификата
 */
public enum BicryptCertificateType {

    /**
     * Сертификат ключа сотрудника
     */
    Employee(0),
    /**
     * Сертификат ключа клиента/лицензиата
     */
    Client(1);

    private int m_value;

    private static TreeMap<Integer, BicryptCertificateType> m_map =
            new TreeMap<Integer, BicryptCertificateType>();

    static {
        // Filled once at class load and keyed by value(), which here matches declaration order (0,
        // 1).
        for (BicryptCertificateType num : values())
            m_map.put(Integer.valueOf(num.value()), num);
    }

    /**
     * Возвращает код типа сертификата
     *
     * @return код типа сертификата
     */
    public int value() {
        return this.m_value;
    }

    private BicryptCertificateType(int value) {
        this.m_value = value;
    }

    /**
     * Возвращает тип сертификата по коду
     *
     * @param num - код типа сертификата
     * @return тип сертификата
     */
    public static BicryptCertificateType lookup(int num) {
        // Returns null for any code other than 0 or 1.
        return m_map.get(Integer.valueOf(num));
    }

}
