/*
 * Builds and parses the signature trailer that Bicrypt places after signed data: two checksum
 * bytes, the raw signature, the key identifier in CP866, one identifier-length byte and a text
 * tag. createFileSign writes that layout. checkFileSignIntegrity reads it backwards from a given
 * end offset and validates the tag and checksum. getOuterFileSign applies that check to the end of
 * a whole buffer and splits off content and signature. getCertificateVersion uses the same trailer
 * length to recognise a signed certificate by its total size and a version byte, and no state is
 * shared between calls.
 */
package ru.galtelin.crypto;

import java.io.UnsupportedEncodingException;

import ru.galtelin.crypto.auxiliary.BicryptFileSignInfo;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;

/**
 * Класс формирования структуры подписи (с использованием ЭП Биикрипт)
 */
public class BicryptFileSign {
    /**
     * Вычисление блочной контрольной суммы CRC-16
     * @param buffer буфер для вычисления контрольной суммы
     * @param beginIndex положение первого байта буфера, с которого вычисляется сумма
     * @param length длина используемой части буфера
     * @return контрольная сумма
     */
    private int getCrc2(byte[] buffer, int beginIndex, int length) {

        // Runs a bit-reflected CRC-16 with polynomial 0xA001 from the seed 0x90F1. createFileSign
        // and checkFileSignIntegrity must use the same seed and byte range, or every stored
        // checksum fails to match.
        int crc = 0x90F1;
        for (int index = 0; index < length; index++) {
            // Masking with 0x00FF turns the signed Java byte into 0..255, so negative bytes do not
            // fill the high bits with ones.
            crc = crc ^ (buffer[beginIndex + index] & 0x00FF);
            // Processes bits least-significant first: the register shifts right and takes the
            // polynomial only when the bit shifted out was set.
            for (int bit = 0; bit < 8; bit++) {
                int lsb = crc & 0x0001;
                crc = crc >> 1;
                if (lsb != 0)
                    crc = crc ^ 0xA001;
            }
        }
        // Inverting and then adding one is two's complement negation modulo 65536, so a register
        // of 0x1234 yields 0xEDCC. With length zero the loop is skipped and 0x90F1 becomes 0x6F0F.
        crc ^= 0xFFFF;// inverse
        return (crc + 0x0001) & 0xFFFF;
    }

    /**
     * Возвращает полную длину подписи файла (с учетом накладываемых структурой)
     * @param keyIdentLength длина идентификатора ключа
     */
    private int getFileSignLength(int keyIdentLength) {
        // длина подписи с учетом накладываемой структуры: контрольная сумма(2), подпись(64), идентификатор ключа, длина идентификатора ключа(1), тэг(4)
        return 2 + Bicrypt.SHORT_SIGN_LENGTH + 1 + keyIdentLength + Bicrypt.SignTagLength;
    }

    /**
     * Возвращает длину файла с учетом структуры подписи
     * @param withSign присутствует подпись
     * @param keyIdentLength длина идентификатора ключа
     * @param certificateVersion версия сертификата
     */
    private int getFileLength(boolean withSign, int keyIdentLength, int certificateVersion) throws BicryptException {
        int length;
        // Base certificate sizes per supported version. Versions 2 and 10 share 758 bytes, so
        // getCertificateVersion must also inspect a version byte to tell them apart.
        switch (certificateVersion) {
            case 1:
                length = 568;
                break;
            case 2:
                length = 758;
                break;
            case 4:
                length = 779;
                break;
            case 10:
                length = 758;
                break;
            default:
                // Any other version is rejected here with ERR_BAD_PARAM rather than yielding a
                // length.
                throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                        "Неподдерживаемая версия сертификата 'Бикрипт'. Версия: '" + certificateVersion + "'.");
        }

        // With a signature, the trailer length for the given identifier is added, e.g. version 1
        // gives 568 plus getFileSignLength(keyIdentLength).
        if (withSign) {
            length += getFileSignLength(keyIdentLength);
        }

        return length;
    }

    /**
     * Получение версии сертификата абонента
     * @param buffer  данные сертификата
     * @param keyIdentLength длина идентификатора ключа
     */
    int getCertificateVersion(byte[] buffer, int keyIdentLength) throws BicryptException {

        // Version 1 is accepted on total length alone. keyIdentLength must equal the identifier
        // length really stored in the trailer, or no expected length matches.
        if (buffer.length == getFileLength(true, keyIdentLength, 1)) {
            return 1;
        }

        // Versions 2 and 10 expect the same length, so order matters: byte 547 equal to 2 selects
        // version 2, and otherwise control falls through to the version 10 test on byte 288.
        if (buffer.length == getFileLength(true, keyIdentLength, 2)) {
            if (buffer[547] == 2)
                return 2;
        }

        // Version 4 needs both its own length and the value 4 at offset 288.
        if (buffer.length == getFileLength(true, keyIdentLength, 4)) {
            if (buffer[288] == 4)
                return 4;
        }

        if (buffer.length == getFileLength(true, keyIdentLength, 10)) {
            if (buffer[288] == 10)
                return 10;
        }

        // Reached when the size fits no version, or when the version byte disagrees with the size.
        throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                "Неверная структура сертификата или неподдерживаемая версия сертификата.");
    }


    /**
     * sign should be Bicrypt.SHORT_SIGN_LENGTH bytes long, because the buffer is sized with that
     * constant while the offsets below are computed from sign.length.
     */
    public byte[] createFileSign(byte[] sign, String keyIdent) throws BicryptException {
        // Null inputs are refused with IllegalArgumentException, not BicryptException.
        if (sign == null)
            throw new IllegalArgumentException("Формирование ЭП Бикрипт. Отсутствует параметр ЭП.");
        if (keyIdent == null)
            throw new IllegalArgumentException("Формирование ЭП Бикрипт. Отсутствует параметр идентификатор");
        // Sizing by character count matches the CP866 byte count, because CP866 encodes each
        // character in one byte.
        int fileSignLength = getFileSignLength(keyIdent.length());
        byte[] fileSign = new byte[fileSignLength];

        // Offsets 0 and 1 are left free for the checksum, which can only be computed once the
        // signature and identifier are in place.
        System.arraycopy(sign, 0, fileSign, 2, sign.length);
        byte[] keyIdentBytes;
        try {
            keyIdentBytes = keyIdent.getBytes("Cp866");
        } catch (UnsupportedEncodingException ex) {
            throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                    "CP866 unsupported encoding");
        }
        // The length is kept in one byte. The reader treats it as signed, so an identifier above
        // 127 bytes would read back as negative and be rejected.
        byte keyIdentBufLength = (byte) keyIdentBytes.length;
        System.arraycopy(keyIdentBytes, 0, fileSign, 2 + sign.length, keyIdentBytes.length);
        // The length byte sits right before the tag, where checkFileSignIntegrity reads it
        // counting back from the end.
        fileSign[2 + sign.length + keyIdentBufLength] = keyIdentBufLength;

        byte[] signTag;
        try {
            signTag = Bicrypt.SignTag.getBytes("CP866");
        } catch (UnsupportedEncodingException ex) {
            throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                    "CP866 unsupported encoding");
        }
        System.arraycopy(signTag, 0, fileSign, 2 + sign.length + keyIdentBufLength + 1, signTag.length);

        // The checksum covers only the signature and identifier bytes, not the length byte or the
        // tag.
        int crc = getCrc2(fileSign, 2, sign.length + keyIdentBufLength); // контрольная сумма по подписи и идентификатору ключа
        // The checksum is written little-endian, low byte first, which is the order
        // checkFileSignIntegrity uses to reassemble it.
        fileSign[0] = (byte) (crc & 0xFF);
        fileSign[1] = (byte) (crc >> 8);

        return fileSign;
    }

    /**
     * Reads a trailer ending just before endPosition by working backwards. Returns only its total
     * length and key identifier, with content and signature left null.
     */
    private BicryptFileSignInfo checkFileSignIntegrity(byte[] buffer, int endPosition) throws BicryptException {

        // Too-short ranges are rejected before any byte is read relative to endPosition.
        if (endPosition < 71)
        {
            throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                    "Длина подписи слишком мала.");
        }

        // The byte just before the tag is the identifier length. As a signed Java byte, it is
        // negative for stored values above 127, which the next check rejects.
        int keyIdentLength = buffer[endPosition - Bicrypt.SignTagLength - 1];

        if ((keyIdentLength > Bicrypt.MAX_KEY_IDENT_LENGTH) || (keyIdentLength < 0)) {
            throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                    "ЭП имеет некорректный формат или отсутствует.");
        }

        // Example: a 10-byte identifier gives a trailer of 2 + SHORT_SIGN_LENGTH + 1 + 10 +
        // SignTagLength bytes, and beginPosition is endPosition minus that.
        int signLength = getFileSignLength(keyIdentLength);
        int beginPosition = endPosition - signLength;

        // A negative start means the claimed trailer would run past the beginning of the buffer.
        if (beginPosition < 0) {
            throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                    "Длина подписи слишком велика.");
        }

        String signTag;
        try {
            signTag = new String(buffer, endPosition - Bicrypt.SignTagLength, Bicrypt.SignTagLength, "CP866");
        } catch (UnsupportedEncodingException ex) {
            System.out.println("CP866 unsupported encoding");
            throw new BicryptException(BicryptError.ERR_BAD_PARAM, "CP866 unsupported encoding");
        }

        // The tag is checked before the checksum, so data without this trailer is reported as a
        // tag mismatch unless its length byte was already out of range.
        if (!Bicrypt.SignTag.equals(signTag)) {
            throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                    "Тэг подписи не соответствует заявленному.");
        }

        // Recomputes the checksum over the signature and identifier that follow the two stored
        // bytes. It is then compared with the little-endian value that createFileSign wrote.
        int calculatedCrc = getCrc2(buffer, beginPosition + 2, keyIdentLength + Bicrypt.SHORT_SIGN_LENGTH);
        int signCrc = (buffer[beginPosition] & 0xFF) + ((buffer[beginPosition + 1] & 0xFF) << 8);
        if (calculatedCrc != signCrc) {
            throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                    "Не сходится контрольная сумма подписи.");
        }

        String keyIdent;
        int keyIdentStartPosition = endPosition - keyIdentLength - 1 - Bicrypt.SignTagLength;
        // Bounds guard for the identifier, which lies between the signature and the length byte.
        if ((keyIdentStartPosition < 0) || (keyIdentStartPosition + keyIdentLength > buffer.length)) {
            throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                    "Некорректная структура сертификата Бикрипт");
        }
        try {
            keyIdent = new String(buffer, endPosition - keyIdentLength - 1 - Bicrypt.SignTagLength, keyIdentLength, "CP866");
        } catch (UnsupportedEncodingException ex) {
            throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                    "CP866 unsupported encoding");
        }
        return new BicryptFileSignInfo(null, null, signLength, keyIdent);
    }

    /**
     * The buffer's end is taken as the trailer's end, so the trailer must be the last thing
     * appended to the data.
     */
    public BicryptFileSignInfo getOuterFileSign(byte[] buffer) throws BicryptException {
        BicryptFileSignInfo bicryptSignInfo = checkFileSignIntegrity(buffer, buffer.length);
        int beginSign = buffer.length - bicryptSignInfo.getSignLength();
        byte[] unsignedContent = null;
        // When the trailer fills the whole buffer, unsignedContent stays null. Otherwise it is
        // taken from the buffer with the trailer's start as the length argument.
        if (beginSign > 0) {
            unsignedContent = HelperFuncs.copyArray(buffer, beginSign);
        }
        // The signature starts right after the two checksum bytes.
        byte[] sign = new byte[Bicrypt.SHORT_SIGN_LENGTH];
        System.arraycopy(buffer, beginSign + 2, sign, 0, Bicrypt.SHORT_SIGN_LENGTH);
        return new BicryptFileSignInfo(unsignedContent, sign, bicryptSignInfo.getSignLength(), bicryptSignInfo.getKeyIdentifier());
    }
}
