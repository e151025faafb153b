package ru.galtelin.icetoken;

import ru.galtelin.crypto.Bicrypt;
import ru.galtelin.crypto.auxiliary.BicryptResultInfo;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;

/**
 * Process-wide singleton holding the native context handle. The static methods read it through the
 * volatile instance field.
 */
public class IceTokenContext {

    private long HANDLE;
    
    /**
     * Throws ERR_INIT until getInstance has succeeded, and again after closeContext.
     */
    public static long getHandle() throws BicryptException{
        IceTokenContext localReference = instance;
        if (localReference == null) {
            throw new BicryptException(BicryptError.ERR_INIT);
        }       
        return localReference.HANDLE;
    }

    /**
     * volatile is what makes the double-checked locking in getInstance work: other threads never
     * see a partly built instance.
     */
    private static volatile IceTokenContext instance = null;

    /**
     * cLogFile matters only when a context is created; later calls return the existing context
     * and ignore it. If the constructor throws, instance stays null and the next call runs ET_init
     * again.
     */
    public static IceTokenContext getInstance(String cLogFile) throws BicryptException {
        IceTokenContext localReference = instance;
        if (localReference == null) {
            synchronized (IceTokenContext.class) {
                localReference = instance;
                if (localReference == null) { //двойная проверка для избежания повторной синхронизации
                    instance = localReference = new IceTokenContext(cLogFile);//конструктор класса синглтона, использование приватное
                }
            }
        }
        return localReference;
    }

    private IceTokenContext(String cLogFile) throws BicryptException {
        
           long[] retHandle = {0};
           int retCode = IceToken.ET_init(cLogFile, retHandle);
           if (retCode != BicryptError.ERR_OK.value()){
               throw new BicryptException(retCode);
           }
           // A zero handle counts as failure even when ET_init reports success. So HANDLE is never
           // 0 in a constructed context.
           if (retHandle[0] == 0)
               throw new BicryptException(BicryptError.ERR_INIT);
           
           this.HANDLE = retHandle[0]; 
    }

    public static void closeContext() throws BicryptException {
        long closeHandle = getHandle();
        if (closeHandle!=0){
            int retCode = IceToken.ET_uninit(closeHandle);
            if (retCode != BicryptError.ERR_OK.value()){
               throw new BicryptException(retCode);
            }
            // The next getInstance opens a new context.
            instance = null;
        }
    }


    public BicryptResultInfo writeCert(byte[] cCertificate) {
        int retCode = IceToken.ET_write_cert(HANDLE, cCertificate, cCertificate.length);
        return new BicryptResultInfo(retCode, null);

    }

    public byte[] generateKeyPair(String KeyIdentifier, PublicKeyParamSet paramSet, int mode) throws BicryptException {
       // Y is allocated at 64 bytes and returned at that length. The length written back into YLen
       // is not read.
       int[] YLen = {Bicrypt.SHORT_PUBKEY_LENGTH};
       byte[] Y = new byte[YLen[0]];  
       int retCode = IceToken.ET_gen_elgkey(getHandle(), paramSet.letter(), Y, YLen, KeyIdentifier, mode);
         if (retCode != BicryptError.ERR_OK.value()){
             throw new BicryptException(retCode);
           }        
       return Y;
    }

    
    
}
