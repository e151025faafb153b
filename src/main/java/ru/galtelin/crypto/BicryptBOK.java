package ru.galtelin.crypto;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.galtelin.crypto.auxiliary.BicryptSignInfo;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.crypto.interfaces.PublicKey;

/**
 * Класс для работы с базами открытых ключей (БОК) Bicrypt
 */
public class BicryptBOK {

    /**
     * Native base handle. It stays 0 when the BOK is built from a key list, so close and checkFile
     * then pass 0.
     */
    private long _handle;
    private byte[] _content;
    private List<PublicKey> _publicKeys;

    private Bicrypt BicryptApi = new Bicrypt();

    /**
     * Конструктор
     * @param publicKeys - лист открытых ключей
     * @param addCreateDate - признак добавления даты создания к концу буфера
     * @throws BicryptException
     */
    public BicryptBOK(List<PublicKey> publicKeys, boolean addCreateDate) throws BicryptException {
        // Запись БОК: 256 байт открытого ключа + 32 байта идентификатора
        int fullContentLength = publicKeys.size() * Bicrypt.BOK_RECORD_LENGTH;
        // The date trailer "****dd.MM.yy****" is 4 + 8 + 4 = 16 bytes. Two keys with a trailer
        // give 2 * 288 + 16 = 592 bytes.
        if (addCreateDate) {
            fullContentLength += Bicrypt.BOK_DATE_LENGTH;
        }
        byte actualKeyIdentBytes[] = null;
        byte[] fullContent = new byte[fullContentLength];
        for (int step = 0; step < publicKeys.size(); step++) {
            PublicKey currentPubKey = publicKeys.get(step);
            try {
                // The identifier must encode to at most 32 CP866 bytes, or the copy into the
                // 32-byte field throws ArrayIndexOutOfBoundsException. Shorter identifiers are
                // zero-padded.
                actualKeyIdentBytes = currentPubKey.getKeyIdentifier().getBytes("CP866");
            } catch (UnsupportedEncodingException ex) {
                throw new BicryptException(BicryptError.ERR_BAD_PARAM, "CP866 unsupported encoding");
            }
            byte schifrIdent[] = new byte[Bicrypt.MAX_KEY_IDENT_LENGTH];
            System.arraycopy(actualKeyIdentBytes, 0, schifrIdent, 0, actualKeyIdentBytes.length);
            // Every key must be a BicryptPublicKey whose buffer holds at least 256 bytes. Only
            // those first 256 bytes are stored.
            byte bcryPubKeyBuffer[] = ((BicryptPublicKey) currentPubKey).getBcryPublicKeyBuffer();
            byte publicKeyAndIdent[] = new byte[Bicrypt.BOK_RECORD_LENGTH];
            System.arraycopy(bcryPubKeyBuffer, 0, publicKeyAndIdent, 0, Bicrypt.BCRY_PUBKEY_LENGTH);
            System.arraycopy(schifrIdent, 0, publicKeyAndIdent, Bicrypt.BCRY_PUBKEY_LENGTH, Bicrypt.MAX_KEY_IDENT_LENGTH);
            // Record n starts at n * 288, so records follow each other in list order with no gaps.
            System.arraycopy(publicKeyAndIdent, 0, fullContent, step * publicKeyAndIdent.length, publicKeyAndIdent.length);
        }
        if (addCreateDate) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy");
            byte bokDateBytes[];
            try {
                bokDateBytes = ("****" + formatter.format(Calendar.getInstance().getTime()) + "****").getBytes("CP866");
            } catch (UnsupportedEncodingException ex) {
                 throw new BicryptException(BicryptError.ERR_BAD_PARAM, "CP866 unsupported encoding");
            }
            // The trailer goes right after the last record and fills the 16 bytes reserved above.
            System.arraycopy(bokDateBytes, 0, fullContent, publicKeys.size() * Bicrypt.BOK_RECORD_LENGTH, bokDateBytes.length);
        }
        _handle = 0;
        _content = fullContent;
        // The caller's list is kept as is, not copied.
        _publicKeys = publicKeys;
    }

    /**
     * Конструктор
     * @param bokName - имя файла БОК
     * @throws BicryptException
     */
    public BicryptBOK(String bokName) throws BicryptException {
        StringBuffer comment = new StringBuffer();
        // getContent returns these file bytes as read, not anything rebuilt from the enumerated
        // keys.
        this._content = HelperFuncs.readFile(bokName);
        try {
            _handle = BicryptApi.pkBaseOpen(bokName, 0, false);

            long pubKeyHandle = 0;
            ArrayList<PublicKey> publicKeys = new ArrayList<PublicKey>();
            try {
                // A failure on the first lookup is ignored so that an empty base still loads.
                // Enumeration then goes on with FindNext.
                pubKeyHandle = BicryptApi.pkBaseFindFirst(_handle, comment);
                if (pubKeyHandle != 0) {
                    publicKeys.add(new BicryptPublicKey(pubKeyHandle));
                }
            } catch (BicryptException ex) {
                // Если открытые ключи в базе не нашлись, то ошибку можно проигнорировать
            }
            try {
                // The loop exits only by exception. ERR_SIGN_NO_REG marks the end of the base, and
                // any other error is rethrown.
                while (true) {
                    pubKeyHandle = BicryptApi.pkBaseFindNext(_handle, comment);
                    if (pubKeyHandle != 0) {
                        publicKeys.add(new BicryptPublicKey(pubKeyHandle));
                    }
                }
            } catch (BicryptException bcryEx) {
                if (bcryEx.getError() != BicryptError.ERR_SIGN_NO_REG.value()) {
                    // The keys found so far and the base are released before the error is reported.
                    for (PublicKey pk : publicKeys) {
                        ((BicryptPublicKey) pk).close();
                    }
                    BicryptApi.pkBaseClose(_handle);
                    throw bcryEx;
                }
                // The key list is assigned only when enumeration ends normally.
                this._publicKeys = publicKeys;
            }
        } catch (Exception ex) {
            // Every failure, including a rethrown native error, is reported as ERR_BAD_PARAM with
            // the original message.
            throw new BicryptException(BicryptError.ERR_BAD_PARAM, "Ошибка при загрузке БОК из файла: " + ex.getMessage());
        }
    }

    /**
     * Получить БОК в виде массива байт
     * @return - массив байт БОК
     */
    public byte[] getContent() {
        return _content;
    }

    /**
     * Получить список открытых ключей
     * @return - массив открытых ключей
     */
    public List<PublicKey> getPublicKeys() {
        return _publicKeys;
    }

    /**
     * Найти открытый ключ по его идентификатору в указанной БОК
     * @param keyIdent - идентификатор ключа
     * @param baseName - имя файла БОК
     * @throws BicryptException
     */
    public BicryptPublicKey findPublicKey (String keyIdent, String baseName) throws BicryptException {
        StringBuffer comment = new StringBuffer();
        // Opens a separate base by file name, so this object's handle and key list are not used.
        // The base is closed before the key object is built from the found handle.
        long pkBaseHandle = BicryptApi.pkBaseOpen(baseName, 0, false);
        long pubKeyHandle = BicryptApi.pkBaseFind(pkBaseHandle, keyIdent, comment);
        BicryptApi.pkBaseClose(pkBaseHandle);
        return new BicryptPublicKey(pubKeyHandle);
    }

    /**
     * Найти открытый ключ по его идентификатору в данной БОК
     * @param keyIdent - идентификатор ключа
     * @return - найденный ключ либо null
     */
    public PublicKey findPublicKey (String keyIdent) {
        // The match is exact and case-sensitive. The first match wins, and null means none was
        // found.
        for (PublicKey pk : _publicKeys) {
            if (pk.getKeyIdentifier().equals(keyIdent)) {
                return pk;
            }
        }
        return null;
    }

    /**
     * Проверить присоединенные к данным в буфере подписи по открытым ключам из этого БОК
     * @param dataNSign - массив данное + подпись
     * @throws BicryptException
     */
    public List<BicryptSignInfo> checkMultiplySignes(byte[] dataNSign) throws BicryptException {
        // Verification is delegated with this BOK as the source of public keys.
        return BicryptApi.checkMultiplySignes(0, dataNSign, this);
    }

    /**
     * Проверить присоединенные к данным в файле подписи по открытым ключам из этого БОК
     * @param fileName - имя файла с подписями
     * @param deleteSign - признак удаления подписи в случае успешной проверки
     */
    public List<BicryptSignInfo> checkFile(String fileName, boolean deleteSign) {
        List<BicryptSignInfo> signInfos = new ArrayList<BicryptSignInfo>();
        // At most 99 signatures are checked. ERR_NO_SIGN ends the scan and is not recorded. Any
        // other code becomes an entry, marked valid only for ERR_OK.
        for (int signNumber = 1; signNumber < 100; signNumber++) {
            StringBuffer userIdent = new StringBuffer();
            // With deleteSign every call targets signature 1, while the recorded number is still
            // the loop counter.
            int result = BicryptApi.checkFile(0, _handle, fileName, deleteSign ? 1 : signNumber, userIdent, deleteSign);
            if (result == BicryptError.ERR_NO_SIGN.value()) {
                break;
            }
            signInfos.add(new BicryptSignInfo(signNumber, result, result == BicryptError.ERR_OK.value(), null));
            // A signature that fails is not deleted, so with deleteSign the scan ends on it.
            if (deleteSign && result != BicryptError.ERR_OK.value()) {
                break;
            }
        }
        return signInfos;
    }

    /**
     * Закрыть БОК
     * @throws BicryptException
     */
    public void close() throws BicryptException {
        // Keys are closed before the base, and every key must be a BicryptPublicKey.
        for(PublicKey bcryPubKey: _publicKeys) {
            ((BicryptPublicKey) bcryPubKey).close();
        }
        BicryptApi.pkBaseClose(_handle);
    }

}
