package ru.galtelin.fpsu;

import ru.galtelin.crypto.enums.PublicKeyParamSet;

/**
 * Класс для обработки ключа ФПСУ
 */
public class FpsuKey {
    // Номер ключа
    private short _KeyNumber;
    // Идентификатор ключа
    private String _KeyIdent;
    // Набор параметров
    private PublicKeyParamSet _ParamSet;    

    /**
     * Конструктор по умочанию
     *
     */
    private FpsuKey() {
        // The defaults are number 0, an empty identifier and param set B.
        _KeyNumber = 0;
        _KeyIdent = "";
        _ParamSet = PublicKeyParamSet.B;
    }

    /**
     * Конструктор из компонентов
     */
    public FpsuKey(short keyNo, String keyIdent, PublicKeyParamSet paramSet) {
        // The values are stored as given, with no null or range checks, so getters may return
        // null.
        _KeyNumber = keyNo;
        _KeyIdent = keyIdent;
        _ParamSet = paramSet;
    }

    /**
     * Получить номер ключей
     * @return 
     */
    public short getKeyNumber() {
        return _KeyNumber;
    }

    /**
     * Получить идентификатор ключа
     * @return 
     */
    public String getKeyIdent() {
        return _KeyIdent;
    }

    /**
     * Получить набор параметров ключа
     * @return 
     */
    public PublicKeyParamSet getParamSet() {
        return _ParamSet;
    }
}
