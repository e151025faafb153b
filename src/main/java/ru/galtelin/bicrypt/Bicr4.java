/*
 * Static native entry points for HMAC calculation, encryption and decryption; each returns an int
 * status and reports an output length through an int array.
 */
package ru.galtelin.bicrypt;

public class Bicr4 {
    public static native int cr_core_hmac_calc(long hContext, long hKey, byte[] buf, int bufIvOffset, int bufIvSize, byte[] hmac, int[] plen);
    public static native int cr_core_encrypt16(long hContext, long hKey, byte[] arrDecryptedBlob, int nLenDecryptedBlob, byte[] arrEncryptedBlob, int[] pnLenEncryptedBlob);
    public static native int  cr_core_decrypt16(long hContext, long hKey, byte[] arrEncryptedBlob, int nLenEncryptedBlob, byte[] arrDecryptedBlob, int[] pnLenDecryptedBlob);
}
