package ru.galtelin.crypto.auxiliary;

public class PublicKeyInfo {

    private String _keyIdent = "";
    private byte[] _value;

    /**
     *
     * @param keyIdent идентификатор типов загрузчиков
     * @param value данные открытого ключа
     */
    public PublicKeyInfo(String keyIdent, byte[] value) {

        // The field initializer is always replaced here, so a null keyIdent stays null. The array
        // is kept by reference, not copied.
        this._keyIdent = keyIdent;

        this._value = value;

    }

    /**
     * Возвращает идентификатор типов загрузчиков
     *
     * @return идентификатор типов загрузчиков;
     */

    public String getKeyIdent() {

        return _keyIdent;
    }

    /**
     * Возвращает данные открытого ключа
     *
     * @return данные открытого ключа;
     */

    public byte[] getValue() {
        return _value;
    }

}
