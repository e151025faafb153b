/*
 * Tests the CloudSign client against a local FpsuServer with a CSGN handler, shared by all tests
 * in this class. start loads the library and opens the server before any test runs, and stop
 * closes it after all tests. The tests check three things. A masked key's signatures verify under
 * the pair's public key, also after re-masking under a new identifier. A serialized masked key
 * with one changed bit is refused with EC_BAD_IMI. A session key unwrapped by the server decrypts
 * data encrypted with parameter set Z.
 */
package ru.galtelin.fpsu;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.galtelin.crypto.Bicrypt;
import ru.galtelin.crypto.BicryptContext;
import ru.galtelin.crypto.BicryptDigest;
import ru.galtelin.crypto.BicryptPublicKey;
import ru.galtelin.crypto.auxiliary.SessionKey;
import ru.galtelin.crypto.auxiliary.SslEncryptionParameters;
import ru.galtelin.crypto.auxiliary.Tuple2Params;
import ru.galtelin.crypto.enums.DigestParamSet;
import ru.galtelin.crypto.enums.EncryptionParamSet;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.fpsu.enums.RetCode;
import ru.galtelin.fpsu.exception.FpsuException;
import stub.FpsuCsHandler;
import stub.FpsuServer;

/** Облачная подпись CloudSign и расшифрование на сессионном ключе облачного ключа. */
class CloudSignTest {

    private static final Bicrypt api = new Bicrypt();
    private static final byte[] DATA = "Платежное поручение № 2".getBytes(StandardCharsets.UTF_8);

    private static FpsuServer server;
    private static CloudSign cs;

    @BeforeAll
    static void start() throws Exception {
        // The native library is loaded with an empty directory argument before any digest, key or
        // context object is built in the tests.
        api.loadLibrary("");
        server = new FpsuServer().handle("CSGN", new FpsuCsHandler());
        cs = new CloudSign(server.host(), server.port(), 2000);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void cloudKeySignsAndReMaskedKeyStillSigns() throws Exception {
        MKeyInfo info = cs.getMkeyInfo(1);
        CSKeyPair pair = cs.createKeyPair(PublicKeyParamSet.A_TK26_512, "Облако-1");
        MaskedKey key = pair.getMaskedKey();
        assertTrue(info.isActive());
        // The new masked key carries the same serial as master key 1 reported by getMkeyInfo.
        assertArrayEquals(info.getSerial(), key.getSerial());
        assertEquals("Облако-1", key.getKeyIdent());

        BicryptPublicKey publicKey = new BicryptPublicKey(pair.getPublicKey(), "Облако-1");
        // The 512-bit 2012 digest is paired with the A_TK26_512 key. signDigest sends it to the
        // server, and the signature is verified locally with the pair's public key.
        byte[] digest = new BicryptDigest(DigestParamSet.HASH_GOST3411_2012_512).getDigest(DATA);
        assertTrue(publicKey.checkDigest(digest, cs.signDigest(key, digest)));

        // Re-masking changes the identifier the key carries. Signatures from the moved key still
        // verify under the original public key, which shows the signing secret is kept.
        MaskedKey moved = cs.reMaskSignKey("Облако-2", key);
        assertEquals("Облако-2", moved.getKeyIdent());
        assertTrue(publicKey.checkDigest(digest, cs.signDigest(moved, digest)));
        publicKey.close();
    }

    @Test
    void damagedMaskedKeyIsRefused() throws Exception {
        // The clone keeps the bit flip off the array returned by getSerializedMaskedKey. Flipping
        // the lowest bit of byte 40 damages the blob, and the server must answer EC_BAD_IMI
        // instead of signing.
        byte[] blob = cs.createKeyPair(PublicKeyParamSet.B, "Облако-3").getSerializedMaskedKey().clone();
        blob[40] ^= 1;
        byte[] digest = new BicryptDigest(DigestParamSet.HASH_GOST3411_1994_256).getDigest(DATA);
        FpsuException ex = assertThrows(FpsuException.class, () -> cs.signDigest(new MaskedKey32(blob), digest));
        assertEquals(RetCode.EC_BAD_IMI, ex.getError());
    }

    @Test
    void cloudSessionKeyDecryptsSslData() throws Exception {
        CSKeyPair pair = cs.createKeyPair(PublicKeyParamSet.B, "Облако-4");
        BicryptPublicKey publicKey = new BicryptPublicKey(pair.getPublicKey(), "Облако-4");
        Tuple2Params encrypted = api.encryptSslBuffer2(DATA, EncryptionParamSet.Param_Z);
        SessionKey session = (SessionKey) encrypted.get_object1();
        // The data session key is wrapped on the cloud public key with set B. The first result
        // holds the MAC, ephemeral public key and UKM, and the second holds the wrapped key bytes.
        // createSesKey sends all of these with the serialized masked key, so the server can return
        // the unwrapped session key.
        Tuple2Params wrapped = api.encryptSslKey(session.getSessionKey(), publicKey.getKeyValue(), PublicKeyParamSet.B);
        SslEncryptionParameters params = (SslEncryptionParameters) wrapped.get_object1();
        byte[] sesKey = cs.createSesKey('B', params.getMac(), (byte[]) wrapped.get_object2(),
                params.getEphemeralPubKey(), params.getUkm(), pair.getSerializedMaskedKey());

        // The context is closed in finally together with the public key, so a failed assertion
        // still releases both.
        BicryptContext context = new BicryptContext(KeyStorageType.FileSystem);
        try {
            assertArrayEquals(DATA, context.decryptBufferByCloudSslMethod2((byte[]) encrypted.get_object2(),
                    session.getIv(), sesKey, EncryptionParamSet.Param_Z));
        } finally {
            context.close();
            publicKey.close();
        }
    }
}
