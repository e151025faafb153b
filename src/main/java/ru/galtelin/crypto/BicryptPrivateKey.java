/*
 * Holds one Bicrypt private key as a native handle. The key is loaded from the file system with a
 * password, from a TM or smart card by mode, or with a master key plus gkPath and uzPath for TM or
 * file storage. Each public constructor calls a loader, which initialises the library, loads the
 * key into a temporary instance and releases the library handle in a finally block; the
 * constructor then copies the temporary instance's fields. Signing, parameter-set access and
 * public-key derivation pass the stored handle to the Bicrypt wrapper, and close releases it and
 * resets it to zero.
 */
package ru.galtelin.crypto;

import ru.galtelin.crypto.auxiliary.BicryptInitializeStructure;
import ru.galtelin.crypto.auxiliary.BicryptPrivateKeyInfo;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.crypto.interfaces.CryptoPrivateKey;

public class BicryptPrivateKey implements CryptoPrivateKey {
    /**
     * Each instance, including the temporary ones the loaders build, creates its own wrapper.
     * Field initialisers run before constructor bodies, so loaders called from constructors can
     * already use it.
     */
    private Bicrypt BicryptApi = new Bicrypt();
    /**
     * Zero marks that no key is held, and close relies on it to ignore repeated calls.
     */
    private long _privateKeyHandle = 0;
    private String _keyIdent = "";
    private String _tmNumber = "";
    private String _password = "";
    private String _confidentFileName = "";
    private int _status = -1;

    /**
     * Sets every field directly. The loaders use it to carry loaded values back to the public
     * constructors.
     */
    private BicryptPrivateKey(long privateKeyHandle, String keyIdent, String tmNumber, String password,
                              String confidentFileName, int status) {
        _privateKeyHandle = privateKeyHandle;
        _keyIdent = keyIdent;
        _tmNumber = tmNumber;
        _password = password;
        _confidentFileName = confidentFileName;
        _status = status;
    }

    /**
     * Asks the wrapper for the identifier of an already open handle and leaves the TM number,
     * password and file name empty.
     */
    private BicryptPrivateKey(long privateKeyHandle, int status) throws BicryptException {
        String keyIdent = BicryptApi.getPrivateKeyIdent(privateKeyHandle);

        _privateKeyHandle = privateKeyHandle;
        _keyIdent = keyIdent;
        _tmNumber = "";
        _password = "";
        _confidentFileName = "";
        _status = status;
    }

    /**
     * Delegates with an empty password and file name.
     */
    private BicryptPrivateKey(long privateKeyHandle, String keyIdent, String tmNumber, int status) {
        this(privateKeyHandle, keyIdent, tmNumber, "", "", status);
    }

    private BicryptPrivateKey(KeyStorageType keyStorageType, int mode,
                              String password, String confidentFileName) throws BicryptException {
        BicryptPrivateKey loadedKey;
        // A null keyStorageType fails at this switch with NullPointerException, and an
        // unrecognised value throws ERR_BAD_PARAM.
        switch (keyStorageType) {
            case FileSystem:
                loadedKey = loadPrivateKeyFile(password, confidentFileName);
                break;

            case Tm:
            // TM and smart card share one loader, which passes the storage type on to library
            // initialisation.
            case SmartCard:
                loadedKey = loadPrivateKeyTmOrSmartCard(keyStorageType, mode);
                break;

            default:
                throw new BicryptException(BicryptError.ERR_BAD_PARAM, "Неизвестный тип носителя: " + keyStorageType);
        }

        // The temporary key is dropped without close, so its handle is released only through this
        // object's close.
        _privateKeyHandle = loadedKey.getPrivateKeyHandle();
        _keyIdent = loadedKey.getKeyIdent();
        _tmNumber = loadedKey.getTmNumber();
        _password = loadedKey.getPassword();
        _confidentFileName = loadedKey.getConfidentFileName();
        _status = loadedKey.getStatus();
    }

    /**
     * Loads from a TM or smart card, with mode passed unchanged to loadPrivateKey. The file-system
     * type is rejected by the loader.
     */
    public BicryptPrivateKey(KeyStorageType keyStorageType, int mode) throws BicryptException {
        this(keyStorageType, mode, null, null);
    }

    public BicryptPrivateKey(String password, String confidentFileName) throws BicryptException {
        // File-system keys are always loaded with mode 0.
        this(KeyStorageType.FileSystem, 0, password, confidentFileName);
    }

    /**
     * Loads a TM key with a master key, after initialising the library with gkPath and uzPath.
     */
    public BicryptPrivateKey(byte[] masterKey, String gkPath, String uzPath) throws BicryptException {
        BicryptPrivateKey loadedKey = loadPrivateKeyMKTm(masterKey, gkPath, uzPath);

        _privateKeyHandle = loadedKey.getPrivateKeyHandle();
        _keyIdent = loadedKey.getKeyIdent();
        _tmNumber = loadedKey.getTmNumber();
        _password = loadedKey.getPassword();
        _confidentFileName = loadedKey.getConfidentFileName();
        _status = loadedKey.getStatus();
    }

    /**
     * Same master-key route, but reads the key from confidentFileName on the file system.
     */
    public BicryptPrivateKey(String confidentFileName, byte[] masterKey, String gkPath, String uzPath) throws BicryptException {
        BicryptPrivateKey loadedKey = loadPrivateKeyMKFile(confidentFileName, masterKey, gkPath, uzPath);

        _privateKeyHandle = loadedKey.getPrivateKeyHandle();
        _keyIdent = loadedKey.getKeyIdent();
        _tmNumber = loadedKey.getTmNumber();
        _password = loadedKey.getPassword();
        _confidentFileName = loadedKey.getConfidentFileName();
        _status = loadedKey.getStatus();
    }

    private BicryptPrivateKey loadPrivateKeyTmOrSmartCard(KeyStorageType keyStorageType, int mode) throws BicryptException {
        {
            // Guards against the file-system type, which has its own loader that supplies a
            // password and a file name.
            switch (keyStorageType) {
                case FileSystem:
                    throw new BicryptException(BicryptError.ERR_BAD_PARAM, "Ошибка использования параметра 'keyStorageType'");

                default:
                    BicryptInitializeStructure bis = BicryptApi.initLibrary(keyStorageType);
                    try {
                        // Loads with an empty password and null file name. The returned TM number
                        // is turned into a hex string by HelperFuncs with the flags true, false.
                        BicryptPrivateKeyInfo bcryPrivateKeyInfo = BicryptApi.loadPrivateKey(bis.getBicryptHandle(), mode, "", null);
                        return new BicryptPrivateKey(bcryPrivateKeyInfo.getPrivateKeyHandle(),
                                bcryPrivateKeyInfo.getKeyIdent(),
                                HelperFuncs.byteArrayToHexString(bcryPrivateKeyInfo.getTmNumber(), true, false),
                                bcryPrivateKeyInfo.getPassword(),
                                bcryPrivateKeyInfo.getConfidentFileName(),
                                bcryPrivateKeyInfo.getStatus());
                    } finally {
                        // The library handle is released whether the load succeeds or throws, so
                        // an initialisation never outlives its single load.
                        BicryptApi.uninitLibrary(bis.getBicryptHandle());
                    }
            }
        }

    }

    private BicryptPrivateKey loadPrivateKeyFile(String password, String confidentFileName) throws BicryptException {
        BicryptInitializeStructure bis = BicryptApi.initLibrary(KeyStorageType.FileSystem);
        {
            try {
                // File-system keys get mode 0 here and an empty TM number in the result.
                BicryptPrivateKeyInfo bcryPrivateKeyInfo = BicryptApi.loadPrivateKey(bis.getBicryptHandle(), 0, password, confidentFileName);
                return new BicryptPrivateKey(bcryPrivateKeyInfo.getPrivateKeyHandle(),
                        bcryPrivateKeyInfo.getKeyIdent(),
                        "",
                        bcryPrivateKeyInfo.getPassword(),
                        bcryPrivateKeyInfo.getConfidentFileName(),
                        bcryPrivateKeyInfo.getStatus());
            } finally {
                BicryptApi.uninitLibrary(bis.getBicryptHandle());
            }
        }
    }

    private BicryptPrivateKey loadPrivateKeyMKTm(byte[] masterKey, String gkPath, String uzPath) throws BicryptException {
        // This initialiser takes gkPath and uzPath in addition to the storage type, for master-key
        // loading.
        BicryptInitializeStructure bis = BicryptApi.initLibraryWGKUZ(KeyStorageType.Tm, gkPath, uzPath);
        {
            try {
                // A null file name is used for the TM route, whereas loadPrivateKeyMKFile passes
                // confidentFileName instead.
                BicryptPrivateKeyInfo bcryPrivateKeyInfo = BicryptApi.loadPrivateKeyMK(bis.getBicryptHandle(), masterKey, null);
                return new BicryptPrivateKey(bcryPrivateKeyInfo.getPrivateKeyHandle(),
                        bcryPrivateKeyInfo.getKeyIdent(),
                        HelperFuncs.byteArrayToHexString(bcryPrivateKeyInfo.getTmNumber(), true, false),
                        bcryPrivateKeyInfo.getPassword(), bcryPrivateKeyInfo.getConfidentFileName(),
                        bcryPrivateKeyInfo.getStatus());
            } finally {
                BicryptApi.uninitLibrary(bis.getBicryptHandle());
            }
        }
    }

    private BicryptPrivateKey loadPrivateKeyMKFile(String confidentFileName, byte[] masterKey, String gkPath, String uzPath) throws BicryptException {
        BicryptInitializeStructure bis = BicryptApi.initLibraryWGKUZ(KeyStorageType.FileSystem, gkPath, uzPath);
        {
            try {
                BicryptPrivateKeyInfo bcryPrivateKeyInfo = BicryptApi.loadPrivateKeyMK(bis.getBicryptHandle(), masterKey, confidentFileName);
                return new BicryptPrivateKey(bcryPrivateKeyInfo.getPrivateKeyHandle(),
                        bcryPrivateKeyInfo.getKeyIdent(),
                        HelperFuncs.byteArrayToHexString(bcryPrivateKeyInfo.getTmNumber(), true, false),
                        bcryPrivateKeyInfo.getPassword(), bcryPrivateKeyInfo.getConfidentFileName(),
                        bcryPrivateKeyInfo.getStatus());
            } finally {
                BicryptApi.uninitLibrary(bis.getBicryptHandle());
            }
        }
    }

    public int getStatus() {
        return _status;
    }

    public String getConfidentFileName() {
        return _confidentFileName;
    }

    public String getPassword() {
        return _password;
    }

    public String getKeyIdent() {
        return _keyIdent;
    }

    public long getPrivateKeyHandle() {
        return _privateKeyHandle;
    }

    public String getTmNumber() {
        return _tmNumber;
    }


    @Override
    public byte[] signBuffer(byte[] dataBuffer) throws BicryptException {
        // Delegates with the stored handle, which is zero after close.
        return BicryptApi.signBuffer(_privateKeyHandle, dataBuffer);
    }

    @Override
    public byte[] signDigest(byte[] hash) throws BicryptException {
        // Signs a hash that is already computed rather than raw data.
        return BicryptApi.signHash(_privateKeyHandle, hash);
    }

    public void signFile(String fileName) throws BicryptException {
        BicryptApi.signFile(_privateKeyHandle, fileName);
    }

    public PublicKeyParamSet getParamSet() throws BicryptException {
        return BicryptApi.getParamSet(_privateKeyHandle);
    }

    public void setParamSet(PublicKeyParamSet paramSet) throws BicryptException {
        BicryptApi.setParamSet(_privateKeyHandle, paramSet);
    }

    public BicryptPublicKey createPublicKey() throws BicryptException {
        // Derives a new public-key handle from this key and wraps it in a BicryptPublicKey.
        long pubKeyHandle = BicryptApi.derivePublicKey(_privateKeyHandle);
        return new BicryptPublicKey(pubKeyHandle);
    }

    public void close() throws BicryptException {
        // Releases the handle only once and zeroes it, so later close calls do nothing.
        if (_privateKeyHandle != 0) {
            BicryptApi.closePrivateKey(_privateKeyHandle);
            _privateKeyHandle = 0;
        }
    }
}
