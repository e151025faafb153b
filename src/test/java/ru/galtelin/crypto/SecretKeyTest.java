/*
 * Tests secret keys agreed by Diffie-Hellman between the alice and bob pairs made once in
 * @BeforeAll. BicryptSecretKey encrypts and decrypts in both directions. The low-level calls
 * reject altered ciphertext and a key agreed with the wrong public key. calcHMAC gives equal MACs
 * on both sides for each digest set. The low-level tests open a session with initLibrary, release
 * keys with closeSecretKey, then call uninitLibrary.
 */
package ru.galtelin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.galtelin.crypto.auxiliary.KeyPair;
import ru.galtelin.crypto.enums.DigestParamSet;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;

/** Общий ключ, шифрование буфера и HMAC. */
class SecretKeyTest {

    private static final Bicrypt api = new Bicrypt();
    private static final byte[] DATA = "Платежное поручение N 1".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path dir;
    private static KeyPair alice;
    private static KeyPair bob;

    @BeforeAll
    static void load() throws Exception {
        api.loadLibrary("");
        alice = new KeyPair(KeyStorageType.FileSystem, "alice", PublicKeyParamSet.A, 0,
                dir.resolve("a.key").toString());
        bob = new KeyPair(KeyStorageType.FileSystem, "bob", PublicKeyParamSet.A, 0,
                dir.resolve("b.key").toString());
    }

    @Test
    void bothSidesDecryptWhatTheOtherEncrypts() throws Exception {
        String gk = Files.createDirectories(dir.resolve("gk")).toString();
        String uz = Files.createDirectories(dir.resolve("uz")).toString();
        // One side is given directories created under dir and the other is built without them, and
        // the two sides still interoperate.
        BicryptSecretKey a = new BicryptSecretKey(alice.getPrivateKey(), bob.getPublicKey(), gk, uz);
        BicryptSecretKey b = new BicryptSecretKey(bob.getPrivateKey(), alice.getPublicKey(), "", "");
        byte[] enc = a.encryptData(DATA);
        // Two encryptions of the same data differ, so checks compare decrypted data, never
        // ciphertexts.
        assertFalse(Arrays.equals(enc, a.encryptData(DATA)));
        assertArrayEquals(DATA, b.decryptData(enc));
        assertArrayEquals(DATA, a.decryptData(b.encryptData(DATA)));
        a.close();
        b.close();
        // Closing an already closed key is expected not to throw.
        a.close();
    }

    @Test
    void changedOrForeignCiphertextRefused() throws Exception {
        long lib = api.initLibrary(KeyStorageType.FileSystem).getBicryptHandle();
        long key = api.createDiffieHellmanKey(lib, alice.getPrivateKey().getPrivateKeyHandle(),
                bob.getPublicKey().getPublicKeyHandle());
        // Alice with her own public key agrees a different key, used below as the wrong key.
        long own = api.createDiffieHellmanKey(lib, alice.getPrivateKey().getPrivateKeyHandle(),
                alice.getPublicKey().getPublicKeyHandle());
        byte[] enc = api.encryptBuffer(key, DATA);
        // Flipping one bit at offset 10 makes decryption fail with ERR_BAD_CRYP. The bit is
        // flipped back before the next check, so that check fails only because of the wrong key.
        enc[10] ^= 1;
        assertEquals(BicryptError.ERR_BAD_CRYP.value(),
                assertThrows(BicryptException.class, () -> api.decryptBuffer(key, enc)).getError());
        enc[10] ^= 1;
        assertEquals(BicryptError.ERR_BAD_CRYP.value(),
                assertThrows(BicryptException.class, () -> api.decryptBuffer(own, enc)).getError());
        api.closeSecretKey(key);
        api.closeSecretKey(own);
        // A closed secret key handle is refused with ERR_BAD_HANDLE.
        assertEquals(BicryptError.ERR_BAD_HANDLE.value(),
                assertThrows(BicryptException.class, () -> api.decryptBuffer(key, enc)).getError());
        api.uninitLibrary(lib);
    }

    @Test
    void hmacOnSharedKeyForEachDigestSet() throws Exception {
        long lib = api.initLibrary(KeyStorageType.FileSystem).getBicryptHandle();
        long ab = api.createDiffieHellmanKey(lib, alice.getPrivateKey().getPrivateKeyHandle(),
                bob.getPublicKey().getPublicKeyHandle());
        long ba = api.createDiffieHellmanKey(lib, bob.getPrivateKey().getPrivateKeyHandle(),
                alice.getPublicKey().getPublicKeyHandle());
        // Sets and expected MAC lengths pair up by index: 32, 32 and 64 bytes.
        DigestParamSet[] sets = {DigestParamSet.HASH_GOST3411_1994_256, DigestParamSet.HASH_GOST3411_2012_256,
                DigestParamSet.HASH_GOST3411_2012_512};
        int[] lengths = {32, 32, 64};
        for (int i = 0; i < sets.length; i++) {
            byte[] mac = api.calcHMAC(DATA, ab, sets[i]);
            assertEquals(lengths[i], mac.length);
            // The key agreed from either side gives the same MAC.
            assertArrayEquals(mac, api.calcHMAC(DATA, ba, sets[i]));
            // The first 5 bytes of DATA give a different MAC.
            assertFalse(Arrays.equals(mac, api.calcHMAC(Arrays.copyOf(DATA, 5), ab, sets[i])));
        }
        // The 1994 and 2012 256-bit sets give different MACs on the same key and data.
        assertFalse(Arrays.equals(api.calcHMAC(DATA, ab, sets[0]), api.calcHMAC(DATA, ab, sets[1])));
        // The Test digest set is refused for HMAC with ERR_BAD_PARAM.
        assertEquals(BicryptError.ERR_BAD_PARAM.value(), assertThrows(BicryptException.class,
                () -> api.calcHMAC(DATA, ab, DigestParamSet.Test)).getError());
        api.closeSecretKey(ab);
        api.closeSecretKey(ba);
        api.uninitLibrary(lib);
    }
}
