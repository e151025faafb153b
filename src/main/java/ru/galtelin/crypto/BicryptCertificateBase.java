/*
 * Holds a Bicrypt certificate base as raw bytes alongside the certificates it was built from. The
 * public constructor serializes each certificate through HelperFuncs.padTo with its BOK record
 * length and a zero fill byte, then appends a date trailer. addSign appends signature bytes after
 * that content. getContent hands out the internal array itself.
 */
package ru.galtelin.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;

public class BicryptCertificateBase {
    private static final int VersMinN = 3;
    private static final int VersMaxN = 4;

    public static final int COM_LEN = 288;
    /**
     * Three comment units: 3 × 288 = 864 bytes, the same value as MinCertBaseRecordLength.
     */
    public static final int MaxBokCommentLength = COM_LEN * 3;
    public static final int MaxCertBaseRecordLength = 1152;
    public static final int MinCertBaseRecordLength = 864;

    private byte[] _content;
    private ArrayList<BicryptCertificate> _certificateList = new ArrayList<BicryptCertificate>();

    private BicryptCertificateBase () {};

    /**
     * Content is copied into a new array, so later changes to the caller's array do not reach this
     * object.
     */
    private BicryptCertificateBase(byte[] content, ArrayList<BicryptCertificate> certificateList) throws BicryptException {
        if (content == null) {
            throw new BicryptException(BicryptError.ERR_BAD_PARAM, "content = null");
        }
        _content = new byte[content.length];
        System.arraycopy(content, 0, _content, 0, content.length);
        for (BicryptCertificate bCert : certificateList) {
            _certificateList.add(bCert);
        }
    }

    public BicryptCertificateBase(ArrayList<BicryptCertificate> certList) throws BicryptException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy");
        try {
            for(BicryptCertificate bcryCert: certList) {
                outputStream.write(HelperFuncs.padTo(bcryCert.serializeToBuffer(), bcryCert.getBokRecordLength(), (byte)0));
            }
            // The trailer is "****" + today's date as dd.MM.yy + "****", 4 + 8 + 4 = 16 bytes.
            outputStream.write(("****" + formatter.format(Calendar.getInstance().getTime()) + "****").getBytes(Charset.forName("Cp866").name()));
        } catch (IOException ex) {
            throw new BicryptException(BicryptError.ERR_BAD_PARAM, "Ошибка при создании базы сертификатов Бикрипт: " + ex.getMessage());
        }
        byte[] res = outputStream.toByteArray();
        _content = new byte[res.length];
        System.arraycopy(res, 0, _content, 0, res.length);
        for(BicryptCertificate bCert: certList) {
            _certificateList.add(bCert);
        }
    }

    public byte[] getContent() {
        return _content;
    }

    public ArrayList<BicryptCertificate> getCertificateList() {
        return _certificateList;
    }

    /**
     * The result is the old content followed by the signature, e.g. 880 + 64 = 944 bytes.
     */
    public void addSign(byte[] sign) {
        if (_content == null) {
            return;
        }
        byte[] res = new byte[_content.length + sign.length];
        System.arraycopy(_content, 0, res, 0, _content.length);
        System.arraycopy(sign, 0, res, _content.length, sign.length);
        _content = new byte[res.length];
        System.arraycopy(res, 0, _content, 0, res.length);
    }

}
