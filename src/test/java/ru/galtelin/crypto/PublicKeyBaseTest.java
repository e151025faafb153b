/*
 * Tests a public key base file through two interfaces. The low-level pkBase calls open, add (by
 * key handle, or by identifier plus key buffer), save, close, find and enumerate. BicryptBOK reads
 * the same file or builds base content from a list of public keys. Two key pairs made in
 * @BeforeAll are shared by both tests and closed in @AfterAll. The second test covers a missing
 * file, the comment length limit given on open, and a base opened read-only.
 */
package ru.galtelin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.galtelin.crypto.auxiliary.KeyPair;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.crypto.interfaces.PublicKey;

/** Справочник открытых ключей (БОК). */
class PublicKeyBaseTest {

    private static final Bicrypt api = new Bicrypt();
    private static final byte[] DATA = "data".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path dir;
    private static KeyPair first;
    private static KeyPair second;

    @BeforeAll
    static void load() throws Exception {
        api.loadLibrary("");
        first = new KeyPair(KeyStorageType.FileSystem, "0001USR01", PublicKeyParamSet.B, 0,
                dir.resolve("1.key").toString());
        second = new KeyPair(KeyStorageType.FileSystem, "0001USR02", PublicKeyParamSet.A_TK26_512, 0,
                dir.resolve("2.key").toString());
    }

    @AfterAll
    static void close() throws Exception {
        first.close();
        second.close();
    }

    @Test
    void createSaveReopenFindAndEnumerate() throws Exception {
        String file = dir.resolve("pk.bin").toString();
        // With this four-argument form a base is created at a path that has no file yet. The
        // three-argument form fails there with ERR_OPEN_PUB, as the second test shows.
        long created = api.pkBaseOpen(file, 0, true, true);
        api.pkBaseAdd(created, first.getPublicKey().getPublicKeyHandle(), null);
        // The second key is added by identifier and raw key buffer instead of by handle.
        api.pkBaseAdd(created, "0001USR02", second.getPublicKey().getBcryPublicKeyBuffer(), null);
        api.pkBaseSave(created, file);
        api.pkBaseClose(created);

        long base = api.pkBaseOpen(file, 0, false);
        StringBuffer comment = new StringBuffer();
        // A known identifier returns a handle that verifies the second key's signature. An unknown
        // identifier returns 0 rather than throwing.
        long found = api.pkBaseFind(base, "0001USR02", comment);
        assertTrue(api.checkBuffer(found, DATA, second.getPrivateKey().signBuffer(DATA)));
        assertEquals(0, api.pkBaseFind(base, "0001USR99", comment));
        // Enumeration returns keys in the order they were added. A call after the last one throws
        // ERR_SIGN_NO_REG.
        assertEquals("0001USR01", api.pubKeyInfo(api.pkBaseFindFirst(base, comment)).getKeyIdent());
        assertEquals("0001USR02", api.pubKeyInfo(api.pkBaseFindNext(base, comment)).getKeyIdent());
        BicryptException ex = assertThrows(BicryptException.class, () -> api.pkBaseFindNext(base, comment));
        assertEquals(BicryptError.ERR_SIGN_NO_REG.value(), ex.getError());
        api.pkBaseClose(base);
        // A closed base handle is refused with ERR_BAD_HANDLE.
        ex = assertThrows(BicryptException.class, () -> api.pkBaseFindNext(base, comment));
        assertEquals(BicryptError.ERR_BAD_HANDLE.value(), ex.getError());

        // BicryptBOK reads the file saved above and sees both keys. findPublicKey returns null for
        // an unknown identifier.
        BicryptBOK bok = new BicryptBOK(file);
        assertEquals(2, bok.getPublicKeys().size());
        assertTrue(((BicryptPublicKey) bok.findPublicKey("0001USR01")).checkBuffer(DATA,
                first.getPrivateKey().signBuffer(DATA)));
        assertNull(bok.findPublicKey("0001USR99"));
        // The overload that also takes the file path returns the same key buffer that was stored.
        assertArrayEquals(second.getPublicKey().getBcryPublicKeyBuffer(),
                bok.findPublicKey("0001USR02", file).getBcryPublicKeyBuffer());
        bok.close();

        // База из списка ключей с датой в конце читается из файла так же.
        List<PublicKey> keys = Arrays.asList(first.getPublicKey(), second.getPublicKey());
        // getContent is written to disk and read back. The reloaded base yields identical bytes,
        // so this content round-trips through a file.
        Path listFile = Files.write(dir.resolve("list.bin"), new BicryptBOK(keys, true).getContent());
        bok = new BicryptBOK(listFile.toString());
        assertEquals(2, bok.getPublicKeys().size());
        assertArrayEquals(Files.readAllBytes(listFile), bok.getContent());
        bok.close();
    }

    @Test
    void missingFileAndReadOnlyAndComments() throws Exception {
        String missing = dir.resolve("none.bin").toString();
        BicryptException ex = assertThrows(BicryptException.class, () -> api.pkBaseOpen(missing, 0, true));
        assertEquals(BicryptError.ERR_OPEN_PUB.value(), ex.getError());
        assertThrows(BicryptException.class, () -> new BicryptBOK(missing));

        // An empty file already exists, so the three-argument open succeeds here, unlike on the
        // missing path above.
        Path file = Files.write(dir.resolve("comments.bin"), new byte[0]);
        // 16 caps the comment length. The 7-byte CP866 comment fits; a 17-byte one is refused with
        // ERR_BAD_LEN.
        long base = api.pkBaseOpen(file.toString(), 16, true);
        api.pkBaseAdd(base, first.getPublicKey().getPublicKeyHandle(), "отдел 5".getBytes("CP866"));
        ex = assertThrows(BicryptException.class,
                () -> api.pkBaseAdd(base, second.getPublicKey().getPublicKeyHandle(), new byte[17]));
        assertEquals(BicryptError.ERR_BAD_LEN.value(), ex.getError());
        api.pkBaseSave(base, file.toString());
        api.pkBaseClose(base);

        long readOnly = api.pkBaseOpen(file.toString(), 16, false);
        StringBuffer comment = new StringBuffer();
        // Only the comment is wanted, so the handle from the find is freed at once. The comment
        // comes back as the same text that was stored in CP866.
        api.freePubKeyHandle(api.pkBaseFind(readOnly, "0001USR01", comment));
        assertEquals("отдел 5", comment.toString());
        // A base opened with false as the third argument refuses additions.
        assertThrows(BicryptException.class,
                () -> api.pkBaseAdd(readOnly, second.getPublicKey().getPublicKeyHandle(), null));
        api.pkBaseClose(readOnly);
    }
}
