/*
 * Tests the high-level CMS context against a small certificate authority built with BouncyCastle.
 * Setup makes a GOST 2012-256 CA key and a self-signed certificate. The context creates two key
 * pairs with PKCS#10 requests, the CA issues certificates that are loaded back, and a CRL revoking
 * serial 3 marks the second pair as revoked. The context, both loaded pairs, passwords and CRL sit
 * in static fields shared by all tests. Tests cover context time and copy, key pair creation and
 * loading, attached, detached, add-sign and stream signing, per-signer results with the
 * certificate chain, and digests matched against BouncyCastle.
 */
package ru.galtelin.crypto.hlevel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.galtelin.crypto.Bicrypt;
import ru.galtelin.crypto.enums.DigestParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.crypto.hlevel.enums.CarrierType;
import ru.galtelin.crypto.hlevel.enums.SignOperationType;

/** Контекст CMS, ключевые пары, подпись, проверка, хэш; УЦ делает BouncyCastle. */
class HLBicryptContextTest {

    /**
     * The provider is passed explicitly to every JCA call that uses BouncyCastle algorithms.
     */
    private static final Provider BC = new BouncyCastleProvider();
    /**
     * Uses the platform default charset. Every comparison hashes or signs these same bytes, so the
     * charset does not change the outcome.
     */
    private static final byte[] DATA = "Платежное поручение №1".getBytes();
    private static final X500Name CA_NAME = new X500Name("CN=Test CA");

    private static PrivateKey caKey;
    private static X509CertificateHolder caCert;
    private static byte[] crl;
    private static HLBicryptContext ctx;
    /** Действующая пара (набор D, хэш F) и отозванная (набор A, хэш H). */
    private static KeyPair good;
    private static KeyPair revoked;
    private static String goodPassword;
    private static String revokedPassword;

    @BeforeAll
    static void setUp() throws Exception {
        new Bicrypt().loadLibrary("");
        // The CA key is on the TC26 256-bit curve with parameter set A, matching the signature
        // algorithm in caSigner.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("ECGOST3410-2012", BC);
        gen.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        java.security.KeyPair ca = gen.generateKeyPair();
        caKey = ca.getPrivate();
        // Valid from one day (86400000 ms) ago to 365 days ahead. Issuer and subject are both
        // CA_NAME, so the certificate is self-signed and serves as the chain root.
        caCert = new X509v3CertificateBuilder(CA_NAME, BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L),
                new Date(System.currentTimeMillis() + 86400000L * 365), CA_NAME,
                SubjectPublicKeyInfo.getInstance(ca.getPublic().getEncoded()))
                .build(caSigner());

        ctx = new HLBicryptContext();
        // The CA certificate is loaded before any issued certificate, so chains can be built
        // later.
        ctx.loadCertificate(caCert.getEncoded());
        // createKeyPair returns the generated password and the binary request. The password is
        // kept because loadKey needs it after created is closed.
        KeyPair created = ctx.createKeyPair("good", 'D', 'F', new X500Name("CN=Good").getEncoded(), new byte[0],
                CarrierType.CARRIER_FILE.value(), 0);
        goodPassword = created.getPassword();
        // Loading the issued certificate (serial 2) makes the pair appear in getKeyPairs, where
        // pair() looks it up below.
        ctx.loadCertificate(issue(created.getBinaryCertReq(), 2).getEncoded());
        created.close();
        // This overload takes no hash letter, unlike the call above.
        created = ctx.createKeyPair("revoked", 'A', new X500Name("CN=Revoked").getEncoded(), new byte[0],
                CarrierType.CARRIER_FILE.value(), 0);
        revokedPassword = created.getPassword();
        ctx.loadCertificate(issue(created.getBinaryCertReq(), 3).getEncoded());
        created.close();
        // The only CRL entry is serial 3, the revoked pair's certificate, so good's serial 2 stays
        // valid.
        X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(CA_NAME, new Date());
        crlBuilder.addCRLEntry(BigInteger.valueOf(3), new Date(), CRLReason.keyCompromise);
        crl = crlBuilder.build(caSigner()).getEncoded();
        ctx.loadCrl(crl);
        // Both pairs are fetched from the context list and loaded with their passwords, so the
        // tests can sign with them directly.
        good = pair(ctx, "good");
        revoked = pair(ctx, "revoked");
        good.loadKey(goodPassword);
        revoked.loadKey(revokedPassword);
    }

    private static ContentSigner caSigner() throws Exception {
        return new JcaContentSignerBuilder("GOST3411-2012-256WITHECGOST3410-2012-256").setProvider(BC).build(caKey);
    }

    /** УЦ выпускает сертификат по запросу PKCS#10, проверив его подпись. */
    private static X509CertificateHolder issue(byte[] request, long serial) throws Exception {
        // The request's signature is checked with its own public key before issue. The certificate
        // runs from one hour ago to 30 days ahead, with subject and key copied from the request.
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(request);
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
                .build(req.getSubjectPublicKeyInfo())));
        return new X509v3CertificateBuilder(CA_NAME, BigInteger.valueOf(serial),
                new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() + 86400000L * 30),
                req.getSubject(), req.getSubjectPublicKeyInfo()).build(caSigner());
    }

    /**
     * Matches toString against the identifier given at creation and fails the test if no pair
     * matches.
     */
    private static KeyPair pair(HLBicryptContext context, String ident) throws BicryptException {
        for (KeyPair p : context.getKeyPairs()) {
            if (p.toString().equals(ident)) {
                return p;
            }
        }
        throw new AssertionError("Нет пары " + ident);
    }

    @Test
    void contextTimeCopyAndClose() throws Exception {
        // The time is set one hour ahead in GMT with milliseconds cleared. The CMS signing time
        // keeps whole seconds, so leftover milliseconds would break the equality check below.
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        time.add(Calendar.HOUR_OF_DAY, 1);
        time.set(Calendar.MILLISECOND, 0);
        HLBicryptContext context = new HLBicryptContext(time);
        // The time is moved 5 more minutes and set. The signing time is asserted against this
        // later value, so setTime overrides the constructor time and a copy keeps it.
        time.add(Calendar.MINUTE, 5);
        context.setTime(time);
        context.loadCertificate(caCert.getEncoded());
        // The copy is wrapped from its handle. The original is then closed twice without error
        // while the copy keeps working, so the copy does not depend on the original.
        HLBicryptContext copy = new HLBicryptContext(context.copy().getHandle());
        context.closeContext();
        context.closeContext();

        KeyPair pair = pair(copy, "good");
        pair.loadKey(goodPassword);
        SignerInformation signer = new CMSSignedData(pair.sign(DATA, null, null, SignOperationType.OP_CreateAttached))
                .getSignerInfos().getSigners().iterator().next();
        assertEquals(time.getTime(), Time.getInstance(signer.getSignedAttributes().get(CMSAttributes.signingTime)
                .getAttrValues().getObjectAt(0)).getDate());
        assertEquals(1, copy.check(null, pair.sign(DATA, null, null, SignOperationType.OP_CreateAttached)).size());
        pair.close();
        copy.closeContext();
        // A closed context refuses further calls with BicryptException.
        assertThrows(BicryptException.class, () -> copy.copy());
    }

    @Test
    void createKeyPairListAndLoad() throws Exception {
        // Request attributes are passed as a DER set of attributes. The challenge password
        // attribute must then appear once in the request.
        Attribute challenge = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,
                new DERSet(new DERUTF8String("secret")));
        KeyPair created = ctx.createKeyPair("third", '1', 'G', new X500Name("CN=Third").getEncoded(),
                new DERSet(challenge).getEncoded(), CarrierType.CARRIER_TM.value(), 0);
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(created.getBinaryCertReq());
        assertEquals(new X500Name("CN=Third"), req.getSubject());
        assertEquals(1, req.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword).length);
        assertFalse(created.getPassword().isEmpty());
        // Issuing and loading a certificate adds exactly one pair to the list.
        int before = ctx.getKeyPairs().size();
        X509CertificateHolder cert = issue(created.getBinaryCertReq(), 4);
        ctx.loadCertificate(cert.getEncoded());
        assertEquals(before + 1, ctx.getKeyPairs().size());

        KeyPair listed = pair(ctx, "third");
        assertEquals(CarrierType.CARRIER_TM.value(), listed.getCarrierType());
        assertTrue(new File(listed.getFileName()).isFile());
        assertArrayEquals(cert.getEncoded(), listed.getBinaryCertificate());
        // Here loadKey succeeds without a password. The same call on a file pair throws in the
        // next test.
        listed.loadKey();
        assertNotEquals(0, listed.getHandle());
        // loadKeyPair returns a separate handle. Freeing it a second time throws.
        long handle = ctx.loadKeyPair(listed.getKeyPairNumber(), created.getPassword());
        ctx.freeKeyPair(handle);
        assertThrows(BicryptException.class, () -> ctx.freeKeyPair(handle));
        listed.close();
        created.close();
    }

    @Test
    void wrongOrMissingPasswordIsRefused() throws Exception {
        // A new context lists the pair made in setup without any certificate being loaded into it.
        HLBicryptContext fresh = new HLBicryptContext();
        KeyPair listed = pair(fresh, "good");
        // A wrong password fails with ERR_CRC_SK_FILE and a missing password also fails. The
        // handle stays 0 after both failures, and the right password still loads the key.
        BicryptException ex = assertThrows(BicryptException.class, () -> listed.loadKey(goodPassword + "x"));
        assertEquals(BicryptError.ERR_CRC_SK_FILE.value(), ex.getError());
        assertThrows(BicryptException.class, listed::loadKey);
        assertEquals(0, listed.getHandle());
        listed.loadKey(goodPassword);
        listed.close();
        fresh.closeContext();
    }

    @Test
    void signAttachedDetachedAndStream() throws Exception {
        Attribute note = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_unstructuredName,
                new DERSet(new DERUTF8String("note")));
        // The third argument goes into the signed attributes; in the detached call the second
        // argument goes into the unsigned attributes.
        CMSSignedData attached = new CMSSignedData(good.sign(DATA, null, note.getEncoded(),
                SignOperationType.OP_CreateAttached));
        assertArrayEquals(DATA, (byte[]) attached.getSignedContent().getContent());
        // The CMS carries one certificate, the signer's own.
        assertEquals(1, attached.getCertificates().getMatches(null).size());
        assertNotNull(attached.getSignerInfos().getSigners().iterator().next().getSignedAttributes()
                .get(PKCSObjectIdentifiers.pkcs_9_at_unstructuredName));

        CMSSignedData detached = new CMSSignedData(good.sign(DATA, note.getEncoded(), null,
                SignOperationType.OP_CreateDetached));
        assertNull(detached.getSignedContent());
        assertNotNull(detached.getSignerInfos().getSigners().iterator().next().getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.pkcs_9_at_unstructuredName));

        // 150000 bytes are signed from a stream, which gives a detached signature. The check
        // passes when the same data is supplied.
        byte[] big = new byte[150000];
        Arrays.fill(big, (byte) 7);
        byte[] byStream = revoked.sign(new ByteArrayInputStream(big), null, null);
        assertNull(new CMSSignedData(byStream).getSignedContent());
        assertEquals(BicryptError.ERR_OK.value(), ctx.check(big, byStream).get(0).getCryptographicResult());
    }

    @Test
    void checkGivesInfoPerSignerWithChain() throws Exception {
        byte[] cms = good.sign(DATA, null, null, SignOperationType.OP_CreateAttached);
        // OP_AddSign adds a second signer to the existing attached CMS, and check with null data
        // returns one info per signer.
        byte[] twice = revoked.sign(cms, null, null, SignOperationType.OP_AddSign);
        List<CheckInfo> infos = ctx.check(null, twice);
        assertEquals(2, infos.size());
        for (CheckInfo i : infos) {
            // The revoked pair's signature is cryptographically OK too, because revocation is
            // reported only in the certificate status.
            assertEquals(BicryptError.ERR_OK.value(), i.getCryptographicResult());
        }
        // A separate checker loads the CA, good's certificate and the CRL, so the full chain and
        // revocation data are available there.
        HLBicryptContext checker = new HLBicryptContext();
        checker.loadCertificate(caCert.getEncoded());
        checker.loadCertificate(good.getBinaryCertificate());
        checker.loadCrl(crl);
        CheckInfo info = checker.check(DATA, good.sign(DATA, null, null, SignOperationType.OP_CreateDetached))
                .get(0);
        assertEquals(BicryptError.ERR_OK.value(), info.getCryptographicResult());

        HLBicryptContext.Storage st = info.getCertificatesInfo();
        long signer = st.getSigner();
        // The chain is signer plus CA, so both the chain size and the certificate count are 2,
        // with the one CRL.
        assertEquals(2, st.getChainSize());
        assertEquals(2, st.getInfo().getCertsCount());
        assertEquals(1, st.getInfo().getCrlsCount());
        long issuer = st.getIssuer(signer);
        // The CA is self-signed, so the signer's issuer is also the root, and the root's issuer is
        // 0.
        assertEquals(issuer, st.getRoot(signer));
        assertEquals(0, st.getIssuer(issuer));
        assertArrayEquals(caCert.getEncoded(), st.getDERCertificate(issuer));
        assertArrayEquals(good.getBinaryCertificate(), st.getDERCertificate(signer));
        assertTrue(new File(st.getFileName(signer)).isFile());
        assertEquals(BicryptError.ERR_OK, st.getStatus(signer));
        assertEquals(BicryptError.ERR_OK, st.getStatus(issuer));
        checker.closeContext();
    }

    @Test
    void changedByteOfSignedDataFailsCheck() throws Exception {
        byte[] cms = good.sign(DATA, null, null, SignOperationType.OP_CreateDetached);
        byte[] changed = DATA.clone();
        // Flipping one bit of the detached data gives ERR_BAD_SIGN.
        changed[3] ^= 1;
        assertEquals(BicryptError.ERR_BAD_SIGN.value(), ctx.check(changed, cms).get(0).getCryptographicResult());
    }

    @Test
    void revokedSignerStatusIsNotOk() throws Exception {
        // Revocation leaves the cryptographic result OK but makes the signer's status not OK,
        // while the CA root's status stays OK.
        CheckInfo info = ctx.check(null, revoked.sign(DATA, null, null, SignOperationType.OP_CreateAttached)).get(0);
        assertEquals(BicryptError.ERR_OK.value(), info.getCryptographicResult());
        HLBicryptContext.Storage st = info.getCertificatesInfo();
        assertNotEquals(BicryptError.ERR_OK, st.getStatus(st.getSigner()));
        assertEquals(BicryptError.ERR_OK, st.getStatus(st.getRoot(st.getSigner())));
    }

    @Test
    void calculateDigestByStreamBufferAndKeyPair() throws Exception {
        byte[] big = new byte[150000];
        Arrays.fill(big, (byte) 1);
        // The streamed 150000-byte digest equals BouncyCastle's GOST 2012-512 digest of the same
        // bytes.
        assertArrayEquals(MessageDigest.getInstance("GOST3411-2012-512", BC).digest(big),
                ctx.calculateDigest(new ByteArrayInputStream(big), DigestParamSet.HASH_GOST3411_2012_512));
        byte[] f = MessageDigest.getInstance("GOST3411-2012-256", BC).digest(DATA);
        assertArrayEquals(f, ctx.calculateDigest(DATA, DigestParamSet.HASH_GOST3411_2012_256));
        // Hashing by key pair uses the pair's hash: good (hash F) gives GOST 2012-256 and revoked
        // (hash H) gives GOST 3411 of 1994.
        assertArrayEquals(f, ctx.calculateDigest(new ByteArrayInputStream(DATA), good));
        assertArrayEquals(MessageDigest.getInstance("GOST3411", BC).digest(DATA),
                ctx.calculateDigest(new ByteArrayInputStream(DATA), revoked));
    }
}
