/*
 * Tests SSL-mode encryption in two steps. encryptBufferBySslMethod returns a session key with its
 * IV and the ciphertext. encryptSessionKey wraps that session key to a recipient's public key
 * value and returns parameters plus the wrapped key. decryptBufferBySslMethod needs the
 * recipient's private key along with the ciphertext, parameters, IV and wrapped key. The version 2
 * calls take an EncryptionParamSet, the same one on both sides here, and target a 512-bit
 * recipient.
 */
package ru.galtelin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.galtelin.crypto.auxiliary.KeyPair;
import ru.galtelin.crypto.auxiliary.SessionKey;
import ru.galtelin.crypto.auxiliary.SslEncryptionParameters;
import ru.galtelin.crypto.auxiliary.Tuple2Params;
import ru.galtelin.crypto.enums.EncryptionParamSet;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;

/** Шифрование в режиме SSL, упаковка сессионного ключа получателю, расшифрование. */
class SslEncryptionTest {

    private static final byte[] DATA = "Данные для получателя".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path dir;
    private static KeyPair recipient;
    private static KeyPair stranger;
    private static KeyPair recipient512;

    @BeforeAll
    static void load() throws Exception {
        // Only the library load needs a Bicrypt instance; the tests work through BicryptContext.
        new Bicrypt().loadLibrary("");
        recipient = new KeyPair(KeyStorageType.FileSystem, "rcpt", PublicKeyParamSet.A, 0,
                dir.resolve("r.key").toString());
        stranger = new KeyPair(KeyStorageType.FileSystem, "other", PublicKeyParamSet.A, 0,
                dir.resolve("o.key").toString());
        recipient512 = new KeyPair(KeyStorageType.FileSystem, "rcpt512", PublicKeyParamSet.A_TK26_512, 0,
                dir.resolve("r512.key").toString());
    }

    @Test
    void sessionKeyWrappedToRecipientDecrypts() throws Exception {
        BicryptContext ctx = new BicryptContext(KeyStorageType.FileSystem);
        Tuple2Params enc = ctx.encryptBufferBySslMethod(DATA);
        // Tuple2Params carries untyped objects: object1 is the session key and object2 the
        // ciphertext. Swapping the casts would throw ClassCastException.
        SessionKey session = (SessionKey) enc.get_object1();
        byte[] cipher = (byte[]) enc.get_object2();
        assertFalse(Arrays.equals(DATA, cipher));
        // The parameter set passed must be the recipient key's own set, A here.
        Tuple2Params wrap = ctx.encryptSessionKey(session.getSessionKey(), recipient.getPublicKey().getKeyValue(),
                PublicKeyParamSet.A);
        SslEncryptionParameters params = (SslEncryptionParameters) wrap.get_object1();
        byte[] wrapped = (byte[]) wrap.get_object2();

        assertArrayEquals(DATA, ctx.decryptBufferBySslMethod(recipient.getPrivateKey(), cipher, params,
                session.getIv(), wrapped));
        // A private key on the same set A that does not match the wrap fails with ERR_BAD_CRYP.
        assertEquals(BicryptError.ERR_BAD_CRYP.value(), assertThrows(BicryptException.class,
                () -> ctx.decryptBufferBySslMethod(stranger.getPrivateKey(), cipher, params, session.getIv(),
                        wrapped)).getError());
        ctx.close();
    }

    @Test
    void version2To512BitRecipientWithParamZ() throws Exception {
        BicryptContext ctx = new BicryptContext(KeyStorageType.FileSystem);
        Tuple2Params enc = ctx.encryptBufferBySslMethod2(DATA, EncryptionParamSet.Param_Z);
        SessionKey session = (SessionKey) enc.get_object1();
        byte[] cipher = (byte[]) enc.get_object2();
        Tuple2Params wrap = ctx.encryptSessionKey2(session.getSessionKey(),
                recipient512.getPublicKey().getKeyValue(), PublicKeyParamSet.A_TK26_512);
        SslEncryptionParameters params = (SslEncryptionParameters) wrap.get_object1();
        byte[] wrapped = (byte[]) wrap.get_object2();
        // For the A_TK26_512 recipient the ephemeral public key is 128 bytes.
        assertEquals(128, params.getEphemeralPubKey().length);

        // The wrong key is checked first; the correct decryption still succeeds afterwards with
        // the same parameters.
        assertEquals(BicryptError.ERR_BAD_CRYP.value(), assertThrows(BicryptException.class,
                () -> ctx.decryptBufferBySslMethod2(stranger.getPrivateKey(), cipher, params, session.getIv(),
                        wrapped, EncryptionParamSet.Param_Z)).getError());
        assertArrayEquals(DATA, ctx.decryptBufferBySslMethod2(recipient512.getPrivateKey(), cipher, params,
                session.getIv(), wrapped, EncryptionParamSet.Param_Z));
        ctx.close();
    }
}
