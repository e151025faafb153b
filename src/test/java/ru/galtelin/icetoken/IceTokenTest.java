/*
 * Tests the token API, whose context is one per process, so the methods run in @Order sequence.
 * The first test expects getHandle to fail with ERR_INIT before any getInstance. The second points
 * stub.home at an empty temporary directory and expects loading private key 0 to fail with
 * ERR_LOAD_KEY. The third generates a key pair, writes a certificate, signs a hash and a buffer,
 * and closes the context. It then verifies both signatures outside the token with the returned
 * public key.
 */
package ru.galtelin.icetoken;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import ru.galtelin.crypto.Bicrypt;
import ru.galtelin.crypto.BicryptPublicKey;
import ru.galtelin.crypto.enums.DigestParamSet;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;

/**
 * Токен. IceTokenContext - синглтон процесса, поэтому проверка до getInstance идет первой,
 * а сценарий с closeContext - последним.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IceTokenTest {

    private static final Bicrypt api = new Bicrypt();

    @BeforeAll
    static void load() throws Exception {
        api.loadLibrary("");
    }

    @Test
    @Order(1)
    void handleBeforeGetInstanceIsInitError() {
        BicryptException ex = assertThrows(BicryptException.class, IceTokenContext::getHandle);
        assertEquals(BicryptError.ERR_INIT.value(), ex.getError());
    }

    @Test
    @Order(2)
    void loadKeyFromEmptyTokenFails(@TempDir Path home) throws Exception {
        IceToken.loadLibrary();
        String saved = System.getProperty("stub.home");
        // The earlier stub.home value is saved and put back in finally, so the next test sees the
        // original location.
        System.setProperty("stub.home", home.toString());
        try {
            IceTokenContext.getInstance(null);
            BicryptException ex = assertThrows(BicryptException.class, () -> new IceTokenPrivateKey(0));
            assertEquals(BicryptError.ERR_LOAD_KEY.value(), ex.getError());
        } finally {
            System.setProperty("stub.home", saved);
        }
    }

    @Test
    @Order(3)
    void tokenSignatureVerifiesWithItsPublicKey() throws Exception {
        IceToken.loadLibrary();
        IceToken.loadLibrary(System.getProperty("stub.lib.dir"));
        IceTokenContext token = IceTokenContext.getInstance(null);
        PublicKeyParamSet set = PublicKeyParamSet.A_TK26_256;
        // generateKeyPair returns the public key bytes. They are kept for verification after the
        // token context is closed.
        byte[] pub = token.generateKeyPair("Token user", set, 0);
        assertEquals(BicryptError.ERR_OK.value(),
                token.writeCert("DER certificate".getBytes(StandardCharsets.US_ASCII)).getStatus());

        // Key slot 0 now holds the pair just generated, so it loads and reports the identifier
        // given to generateKeyPair.
        IceTokenPrivateKey key = new IceTokenPrivateKey(0);
        assertEquals("Token user", key.UserIdent);
        byte[] data = "token data".getBytes(StandardCharsets.US_ASCII);
        byte[] hash = api.getHash(data, DigestParamSet.HASH_GOST3411_2012_256);
        byte[] hashSign = key.signHash(hash);
        byte[] bufSign = key.signBuffer(data);
        // Key and context are closed before any check, so verification relies only on the public
        // key. After closeContext, getHandle fails with ERR_INIT again, and getInstance opens a
        // new context that is closed once more.
        key.closePrivateKey();
        IceTokenContext.closeContext();
        BicryptException closed = assertThrows(BicryptException.class, IceTokenContext::getHandle);
        assertEquals(BicryptError.ERR_INIT.value(), closed.getError());
        IceTokenContext.getInstance(null).generateKeyPair("Token user 2", set, 0);
        IceTokenContext.closeContext();

        // The hash signature is checked through the handle from getX509PubKeyHandle. The buffer
        // signature is checked through BicryptPublicKey, where a different buffer must fail.
        assertTrue(api.checkHash(api.getX509PubKeyHandle(pub, "Token user", set), hash, hashSign));
        BicryptPublicKey publicKey = new BicryptPublicKey(pub, "Token user", set);
        assertTrue(publicKey.checkBuffer(data, bufSign));
        assertFalse(publicKey.checkBuffer("other data".getBytes(StandardCharsets.US_ASCII), bufSign));
    }
}
