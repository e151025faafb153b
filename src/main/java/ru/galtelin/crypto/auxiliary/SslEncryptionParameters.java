/*
 * Bundles a MAC, a UKM and an ephemeral public key as byte arrays; each getter returns the array
 * passed in.
 */
package ru.galtelin.crypto.auxiliary;

public class SslEncryptionParameters {

    private byte[] _mac;
    private byte[] _ukm;
    private byte[] _ephemeralPubKey;

    /**
     * Arguments are stored unchecked, so null is kept as is.
     */
    public SslEncryptionParameters(byte[] mac, byte[] ukm, byte[] ephemeralPubKey) {
        this._mac = mac;
        this._ukm = ukm;
        this._ephemeralPubKey = ephemeralPubKey;
    }

    public byte[] getMac() {
        return _mac;
    }

    public byte[] getUkm() {
        return _ukm;
    }

    public byte[] getEphemeralPubKey() {
        return _ephemeralPubKey;
    }
}
