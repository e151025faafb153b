/*
 * Declares the native entry points of a TLS layer, all static and all returning an int status.
 * Native objects are passed as long addresses. The init calls take a one-element tls_Handle array
 * for the handle that the other cr_TLS calls take as their first argument. dll_AllocBuf takes a
 * one-element array for a buffer address, and dll_FreeBuf takes such an address back.
 * dll_getBuffer and dll_putBuffer each pair a Java byte array with a native address, each with its
 * own offset, in opposite argument order. Until a library backing these methods is loaded, any
 * call throws UnsatisfiedLinkError.
 */
package ru.galtelin.ictls.pretls;

public class PreTls {
    public static native int cr_TLSClientInit(int iFlags, String domain_name, long asn1_Context, long[] tls_Handle);

    public static native int cr_TLSServerInit(int iFlags, long asn1_Context, long[] tls_Handle);

    public static native int cr_TLSInit(int iFlags, long asn1_Context, long[] tls_Handle);

    public static native int cr_TLSSetServerName(long tls_Handle, String server_name);

    public static native int cr_TLSGetServerName(long tls_Handle, StringBuffer server_name);

    public static native int cr_TLSDone(long tls_Handle);

    public static native int cr_TLSHandshake(long tls_Handle, long pIn, long pOut, int ulOut, long pIO, int iOffs, int[] piIO);
    
    public static native int cr_TLSPacketLen(long tls_Handle, int iBuflen);

    public static native int cr_TLSGetRemoteCert(long tls_Handle, byte[] cert, int[] size);

    public static native int cr_TLSRead(long tls_Handle, long pIO, int iOffs, long pLeftOvr, int[] leftOvrLen);

    public static native int cr_TLSWrite(long tls_Handle, long pIO, int iOffs, long pIO1, int[] piLen);

    public static native int cr_TLSReset(long tls_Handle);

    public static native int cr_TLSReHandshakeReq(long tls_Handle);

    public static native int cr_TLSCloseNotify(long tls_Handle, long pIO, int[] piLen);
    
    public static native int dll_AllocBuf(long[] ppBuf);

    public static native int dll_FreeBuf(long pBuf);

    public static native int dll_getBuffer(byte[] keyData, int iOffset, long pBuffIn, int iBuffInOffset, int iBuffInlen);

    public static native int dll_putBuffer(long pBuffOut, int iBuffOutOffset, byte[] keyData, int iOffset, int iBuffInlen);

    public static native int dll_memmove(long pBuffIn, int iOffs, long pBuffOut, int iOffsOut, int iSize);

    public static native int dll_SetMyHostname(long tls_Handle, int type, long pSockAddr, int[] bufSize, String domain_name, int socket);
    
}
