package ru.galtelin.crypto.enums;

import java.util.TreeMap;

/**
 * Тип перечисления алгоритмов diversifyKey (proContext)
 **/
public enum DiversifyAlgSet {
    /**
     * Unknown is a real constant with code 0. It is not what lookup returns for unlisted codes.
     */
    Unknown(0),
    None(1),
    CryptoPro(2),
    Pro12(3),
    KDF_TREE_GOSTR3411_2012_256(4);

    private int _value;

    private static TreeMap<Integer, DiversifyAlgSet> _map =
            new TreeMap<Integer, DiversifyAlgSet>();

    static {
        for (DiversifyAlgSet num : values()) {
            _map.put(Integer.valueOf(num.value()), num);
        }
    }

    private DiversifyAlgSet(int value) {
        _value = value;
    }

    /**
     * Возвращает код типа перечисления алгоритмов diversifyKey
     *
     * @return - код типа перечисления алгоритмов diversifyKey
     */
    public int value() {
        return _value;
    }

    /**
     * Возвращает тип перечисления алгоритмов diversifyKey по коду
     *
     * @param num - код типа перечисления алгоритмов diversifyKey
     * @return тип перечисления алгоритмов diversifyKey
     */
    public static DiversifyAlgSet lookup(int num) {
        // Returns null, not Unknown, for codes outside 0..4.
        return _map.get(Integer.valueOf(num));
    }

}
