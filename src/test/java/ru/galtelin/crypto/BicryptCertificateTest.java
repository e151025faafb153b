package ru.galtelin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.galtelin.crypto.auxiliary.BicryptFileSignInfo;
import ru.galtelin.crypto.auxiliary.KeyPair;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;

/** Сертификаты Бикрипт, база сертификатов, структура подписи. */
class BicryptCertificateTest {

    private static final String ADMIN = "00019999A";
    private static final String USER = "00010001A";

    @TempDir
    static Path dir;
    private static KeyPair admin;
    private static KeyPair user;
    private static BicryptCertificate adminCert;
    private static BicryptCertificate userCert;

    @BeforeAll
    static void load() throws Exception {
        new Bicrypt().loadLibrary("");
        admin = new KeyPair(KeyStorageType.FileSystem, ADMIN, PublicKeyParamSet.B, 0, dir.resolve("a.key").toString());
        user = new KeyPair(KeyStorageType.FileSystem, USER, PublicKeyParamSet.D_TK26_256, 0,
                dir.resolve("u.key").toString());
        adminCert = issue(ADMIN, admin, admin.getPrivateKey(), 1);
        userCert = issue(USER, user, admin.getPrivateKey(), 1);
    }

    @AfterAll
    static void close() throws Exception {
        admin.close();
        user.close();
    }

    /** Сертификат версии 2 ключа пары, подписанный ключом издателя, как его читает получатель. */
    private static BicryptCertificate issue(String ident, KeyPair owner, BicryptPrivateKey issuer, int years)
            throws BicryptException {
        BicryptCertificate cert = new BicryptCertificate();
        cert.setVersion(2);
        cert.setPublicKey(owner.getPublicKey().getBcryPublicKeyBuffer());
        cert.setKeyIdent(ident);
        cert.setFio("Иванов Иван Иванович");
        cert.setOrganizationKod(ident.substring(0, 4));
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, years);
        cert.setEndDate(end);
        cert.setSign(issuer.signBuffer(cert.serializeToBuffer(false)));
        cert.setAdminIdent(issuer.getKeyIdent());
        return new BicryptCertificate(cert.serializeToBuffer());
    }

    private static BicryptBOK bokOf(BicryptPublicKey key) throws BicryptException {
        return new BicryptBOK(Collections.singletonList(key), false);
    }

    @Test
    void certificateIsParsedBackAndChecked() throws Exception {
        assertEquals(2, userCert.getVersion());
        assertEquals(USER, userCert.getKeyIdent());
        assertEquals(ADMIN, userCert.getAdminIdent());
        assertEquals("Иванов Иван Иванович", userCert.getFio());
        assertEquals('A', userCert.getKeyType());
        assertArrayEquals(user.getPublicKey().getBcryPublicKeyBuffer(), userCert.getPublicKey());
        assertArrayEquals(userCert.getCertificate(), userCert.serializeToBuffer());
        assertEquals(864, userCert.getBokRecordLength());
        assertTrue(adminCert.isSelfIssued());
        assertFalse(userCert.isSelfIssued());

        assertTrue(userCert.checkCertificate(admin.getPublicKey()));
        assertEquals("", userCert.checkCertificate(adminCert));
        BicryptBOK bok = bokOf(admin.getPublicKey());
        assertTrue(userCert.trusted(bok));
        assertEquals("", userCert.checkCertificate(adminCert, bok));
        StringBuffer caseInfo = new StringBuffer("old");
        assertTrue(userCert.checkCertificate(bok, caseInfo));
        assertEquals("", caseInfo.toString());
    }

    @Test
    void foreignSignatureUnknownIssuerAndExpiryAreRefused() throws Exception {
        BicryptCertificate forged = issue(USER, user, user.getPrivateKey(), 1);
        forged.setAdminIdent(ADMIN);
        assertFalse(forged.checkCertificate(admin.getPublicKey()));
        assertNotEquals("", forged.checkCertificate(adminCert, false));
        StringBuffer caseInfo = new StringBuffer();
        assertFalse(forged.checkCertificate(bokOf(admin.getPublicKey()), caseInfo));
        assertTrue(caseInfo.toString().contains("ЭП"));
        // Издатель с идентификатором из БОК, но с чужим ключом в сертификате.
        BicryptCertificate impostor = issue(ADMIN, user, user.getPrivateKey(), 1);
        assertNotEquals("", forged.checkCertificate(impostor, bokOf(admin.getPublicKey())));

        BicryptBOK foreign = bokOf(user.getPublicKey());
        assertFalse(userCert.trusted(foreign));
        assertNotEquals("", userCert.checkCertificate(adminCert, foreign));
        assertFalse(userCert.checkCertificate(foreign, caseInfo));

        BicryptCertificate expired = issue(USER, user, admin.getPrivateKey(), -1);
        assertTrue(expired.checkCertificate(admin.getPublicKey()));
        assertNotEquals("", expired.checkCertificate(adminCert));
        assertEquals("", expired.checkCertificate(adminCert, false));
    }

    @Test
    void certificateBaseWithFileSign() throws Exception {
        BicryptCertificateBase base = new BicryptCertificateBase(new ArrayList<>(Arrays.asList(adminCert, userCert)));
        byte[] content = base.getContent();
        assertEquals(2 * 864 + 16, content.length);
        BicryptFileSign fileSign = new BicryptFileSign();
        base.addSign(fileSign.createFileSign(admin.getPrivateKey().signBuffer(content), ADMIN));

        BicryptFileSignInfo info = fileSign.getOuterFileSign(base.getContent());
        assertEquals(ADMIN, info.getKeyIdentifier());
        assertArrayEquals(content, info.getUnsignedContent());
        assertTrue(admin.getPublicKey().checkBuffer(info.getUnsignedContent(), info.getSign()));
        assertEquals(ADMIN, new Bicrypt().getSignes(base.getContent()).get(0).getKeyIdentifier());

        byte[] damaged = base.getContent().clone();
        damaged[content.length + 10] ^= 1;
        BicryptException ex = assertThrows(BicryptException.class, () -> fileSign.getOuterFileSign(damaged));
        assertEquals(BicryptError.ERR_BAD_PARAM.value(), ex.getError());
    }
}
