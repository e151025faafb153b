package ru.galtelin.crypto.enums;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Тип перечисления используемых программ
 */
public enum CryptoSoft {

    /**
     * Тип программы не задан
     */
    Unknown      (0, ""),
    /**
     * Бикрипт М
     */
    Bicrypt_KSB_M(1, "BCR40"),
    /**
     * Бикрипт C
     */
    Bicrypt_KSB_S(2, "BICRS"),
    /**
     * Бикрипт 4
     */
    Bicrypt_4    (3, "BICRS");

    private int _value;
    private String _signatura;

    private static TreeMap<Integer, CryptoSoft> _map =
            new TreeMap<Integer, CryptoSoft>();

    static {
        for (CryptoSoft num : values())
            _map.put(Integer.valueOf(num.value()), num);
    }

    private CryptoSoft(int value, String signatura) {
        this._value = value;
        this._signatura = signatura;
    }

    public int value() {
        return this._value;
    }

    public String signatura() {
        return this._signatura;
    }

    public static CryptoSoft lookup(int num) {
        return _map.get(Integer.valueOf(num));
    }

    /**
     * Отдаёт список кодов используемых программ
     *
     * @return - список кодов
     */
    public static ArrayList<CryptoSoft> cryptoSoftsList() {
        // Unknown is left out. A new list is built on each call, so callers may modify it.
        ArrayList<CryptoSoft> list = new ArrayList<CryptoSoft>();
        list.add(Bicrypt_KSB_M);
        list.add(Bicrypt_KSB_S);
        list.add(Bicrypt_4);
        return list;
    }

    /**
     * Возвращает вид программы по её сигнатуре;
     * для "BICRS" возвращается Bicrypt_4
     *
     * @param key - сигнатура программы
     * @return - вид программы
     */
    public static CryptoSoft withName(String key) {
        // Bicrypt_KSB_S and Bicrypt_4 share the signature "BICRS". Without this check the loop
        // below would return Bicrypt_KSB_S, which is declared first. A null key throws
        // NullPointerException.
        if (key.compareTo("BICRS") == 0)
            return CryptoSoft.Bicrypt_4;

        for (CryptoSoft x : CryptoSoft.values())
            if (x.signatura().compareTo(key) == 0)
                return x;
        // No match gives Unknown rather than null, unlike lookup.
        return Unknown;
    }
}
