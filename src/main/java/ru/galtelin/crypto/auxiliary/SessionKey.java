/*
 * Pairs a session key with its IV; both arrays are stored and returned as the same references,
 * uncopied.
 */
package ru.galtelin.crypto.auxiliary;

public class SessionKey {

    private byte[] _sessionKey;
    private byte[] _iv;

    public SessionKey(byte[] sessionKey, byte[] iv) {
        this._sessionKey = sessionKey;
        this._iv = iv;
    }

    public byte[] getSessionKey() {
        return _sessionKey;
    }

    public byte[] getIv() {
        return _iv;
    }
}
