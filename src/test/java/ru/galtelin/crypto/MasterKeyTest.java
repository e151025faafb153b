/*
 * Tests keys kept under a master key. A context generates and installs a master key, and the
 * installed bytes are then passed in when key pairs are created on the file system and on a TM
 * carrier, and when private keys are opened. The second test calls the session API in this order:
 * initLibrary, installMasterKey, genKeysMK, uninitLibrary. It shows that the raw master key and a
 * second installed master key are both refused with the init-mask error, while the installed bytes
 * that created the key open it with OK.
 */
package ru.galtelin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.galtelin.crypto.auxiliary.KeyPair;
import ru.galtelin.crypto.enums.CryptoSoft;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;

/** Ключи под мастер-ключом в файле и на ТМ. */
class MasterKeyTest {

    private static final Bicrypt api = new Bicrypt();
    private static final byte[] DATA = "реестр платежей".getBytes(StandardCharsets.UTF_8);
    private static final int OK = BicryptError.ERR_OK.value();
    /**
     * Status expected when a key is opened or generated with master-key bytes other than those it
     * was made under.
     */
    private static final int BAD_MK = BicryptError.ERR_INIT_CRYMASK.value();

    @BeforeAll
    static void load() throws Exception {
        api.loadLibrary("");
    }

    /**
     * Checks both statuses, then signs DATA with the private key and verifies with the public key.
     * It closes the pair at the end, so callers pass a fresh pair and must not reuse it.
     */
    private static void assertSigns(KeyPair pair) throws Exception {
        assertEquals(OK, pair.getStatus());
        assertEquals(OK, pair.getPrivateKey().getStatus());
        assertTrue(pair.getPublicKey().checkBuffer(DATA, pair.getPrivateKey().signBuffer(DATA)));
        pair.close();
    }

    @Test
    void keysUnderMasterKeyInFileAndOnTm(@TempDir Path dir) throws Exception {
        BicryptContext context = new BicryptContext(KeyStorageType.FileSystem);
        // The bytes returned by installMasterKey are what later calls take. The test shows they
        // stay usable after the context that produced them is closed.
        byte[] installed = context.installMasterKey(context.generateMasterKey());
        context.close();

        assertSigns(new KeyPair(KeyStorageType.FileSystem, "mk-file", PublicKeyParamSet.A_TK26_256, installed,
                "", "", dir.resolve("mk.key").toString()));
        // A TM pair is given null where the file pair is given a key file path.
        assertSigns(new KeyPair(KeyStorageType.Tm, "mk-tm", PublicKeyParamSet.B, installed, "", "", null));
        KeyPair ksb = new KeyPair(KeyStorageType.FileSystem, "Иванов Иван Иванович, КСБ-С 0002",
                PublicKeyParamSet.KSB_S_B, installed, "", "", dir.resolve("ksb.key").toString());
        // The KSB_S_B parameter set makes the public key report Bicrypt_KSB_S as its crypto
        // software.
        assertEquals(CryptoSoft.Bicrypt_KSB_S, ksb.getPublicKey().getCryptoSoft());
        assertSigns(ksb);
    }

    @Test
    void anotherMasterKeyRefused(@TempDir Path dir) throws Exception {
        byte[] masterKey = api.createMasterKey();
        long session = api.initLibrary(KeyStorageType.Tm).getBicryptHandle();
        byte[] installed = api.installMasterKey(session, masterKey);
        // A second master key installed in the same session serves below as the wrong key for the
        // file written under installed.
        byte[] other = api.installMasterKey(session, api.createMasterKey());
        String file = dir.resolve("mk.key").toString();
        assertEquals(OK, api.genKeysMK(session, "mk-user", installed, file, 0, false).getResult());
        assertEquals(OK, api.genKeysMK(session, "mk-user", installed, null, 0, true).getResult());
        // The same call with the raw, not yet installed, master key fails, so genKeysMK needs the
        // installed form.
        assertEquals(BAD_MK, api.genKeysMK(session, "mk-user", masterKey, null, 0, true).getResult());
        api.uninitLibrary(session);

        String gk = Files.createDirectory(dir.resolve("gk")).toString();
        String uz = Files.createDirectory(dir.resolve("uz")).toString();
        // The same key file opened with another installed master key is refused, and with its own
        // it opens with OK.
        assertEquals(BAD_MK, new BicryptPrivateKey(file, other, gk, uz).getStatus());
        BicryptPrivateKey fileKey = new BicryptPrivateKey(file, installed, gk, uz);
        assertEquals(OK, fileKey.getStatus());
        fileKey.close();
        // The constructor without a key file path behaves the same way: wrong installed bytes are
        // refused and the right ones accepted.
        assertEquals(BAD_MK, new BicryptPrivateKey(other, "", "").getStatus());
        BicryptPrivateKey key = new BicryptPrivateKey(installed, "", "");
        assertEquals(OK, key.getStatus());
        key.close();
    }
}
