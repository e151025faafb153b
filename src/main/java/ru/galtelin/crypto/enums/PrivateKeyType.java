/*
 * Names private key kinds, each with a numeric code.
 */
package ru.galtelin.crypto.enums;

/**
 * Тип применяемого закрытого ключа.
 **/
public enum PrivateKeyType {
    Bicrypt(0),
    Fpsu(1),
    CryptoService(2),
    WBicrypt(3);
    
    private int m_value;
    
    /**
     * Codes match declaration order, so value() equals ordinal() here.
     */
    public int value() {
        return this.m_value;
    }
    
    private PrivateKeyType(int value) {
        this.m_value = value;
    }
}
