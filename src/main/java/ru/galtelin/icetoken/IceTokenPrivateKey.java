/*
 * Wraps one private key held on the token, reached through the native IceToken calls. loadKey gets
 * its context handle from IceTokenContext.getHandle, so IceTokenContext.getInstance must have
 * succeeded first, or ERR_INIT is thrown. signHash and signBuffer use the stored key handle with a
 * first buffer of Bicrypt.SHORT_SIGN_LENGTH bytes. closePrivateKey sets that handle back to 0.
 */
package ru.galtelin.icetoken;

import ru.galtelin.crypto.Bicrypt;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;

public class IceTokenPrivateKey { 

    /**
     * Key identifier filled by loadKey; it stays null if no load has succeeded.
     */
    public String UserIdent;
 
    /**
     * Native key handle; 0 means no key is loaded or the key is closed, and closePrivateKey then
     * makes no native call.
     */
    private long HANDLE;

    public IceTokenPrivateKey() {
    }
    
    public String loadKey(int mode) throws BicryptException { 

        long[] hPrivateKey = {0};

        StringBuffer cKeyIdentifier = new StringBuffer();
  
        // The empty StringBuffer and the 0 in hPrivateKey are outputs that the native call fills
        // in place.
        int retCode = IceToken.ET_load_elgkey(IceTokenContext.getHandle(), cKeyIdentifier, hPrivateKey, mode);
        
        if (retCode != BicryptError.ERR_OK.value()) {
            throw new BicryptException(retCode);
         }
   
        // The fields change only after ERR_OK, so a failed load keeps any earlier handle and
        // identifier.
        this.HANDLE = hPrivateKey[0];
        this.UserIdent = cKeyIdentifier.toString();
        
        return UserIdent;
    }
    
    public IceTokenPrivateKey(int mode) throws BicryptException{
        loadKey(mode);
    }

        public void closePrivateKey() throws BicryptException {
        if (HANDLE!=0){
            int retCode = IceToken.ET_uninit(HANDLE);
            if (retCode != BicryptError.ERR_OK.value()){
               throw new BicryptException(retCode);
            }
        }
        
        // Skipped when the native call fails, because the exception leaves first; the old handle
        // is then kept.
        this.HANDLE = 0;
}


    public byte[] signHash(byte[] currentHash) throws BicryptException {
        int[] iSignBufferLen = {Bicrypt.SHORT_SIGN_LENGTH};
        byte[] cSignBuffer = new byte[iSignBufferLen[0]];
        int retCode = IceToken.ET_sign_hash(0, HANDLE, currentHash, currentHash.length, cSignBuffer, iSignBufferLen);

        // On ERR_MORE_DATA, iSignBufferLen holds the size the native call asks for, and the call
        // is made once more with a buffer of that size; any other code after the retry throws.
        if (retCode == BicryptError.ERR_MORE_DATA.value()) {
        cSignBuffer = new byte[iSignBufferLen[0]];
       // повторный вызов с буфером требуемого размера
        retCode = IceToken.ET_sign_hash(0, HANDLE, currentHash, currentHash.length, cSignBuffer, iSignBufferLen);
        }
        
        if (retCode != BicryptError.ERR_OK.value()) { 
            throw new BicryptException(retCode);
        }

        // The array keeps its allocated length; the length written back into iSignBufferLen is not
        // applied to it.
        return cSignBuffer;
    }

    public byte[] signBuffer(byte[] Buf) throws BicryptException {
        int[] iSignBufferLen = {Bicrypt.SHORT_SIGN_LENGTH};
        byte[] cSignBuffer = new byte[iSignBufferLen[0]];

        // Same flow as signHash, but over the whole of Buf; a null Buf throws NullPointerException
        // at Buf.length.
        int retCode = IceToken.ET_sign_buf(0, HANDLE, Buf, Buf.length, cSignBuffer, iSignBufferLen); 
        
      if (retCode == BicryptError.ERR_MORE_DATA.value()) {
        cSignBuffer = new byte[iSignBufferLen[0]];
       // повторный вызов с буфером требуемого размера
        retCode = IceToken.ET_sign_buf(0, HANDLE, Buf, Buf.length, cSignBuffer, iSignBufferLen); 
        }

        if (retCode != BicryptError.ERR_OK.value()) { 
            throw new BicryptException(retCode);
        }

        return cSignBuffer;
    } 
 
}
