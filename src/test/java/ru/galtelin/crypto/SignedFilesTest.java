/*
 * Tests signatures appended to files. signFile adds a signature in place, and addSignToFile
 * appends one that signBuffer made over the already signed bytes, so signatures nest with the
 * latest outermost. getSignes and BicryptFileSign read that nested structure. BicryptBOK, built
 * over a base holding only the first two keys, checks every signature and can strip checked ones
 * from the file. The third pair is absent from the base and acts as an unknown signer.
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

import ru.galtelin.crypto.auxiliary.BicryptFileSignInfo;
import ru.galtelin.crypto.auxiliary.BicryptSignInfo;
import ru.galtelin.crypto.auxiliary.KeyPair;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.interfaces.PublicKey;

/** Подписанные файлы и буферы, несколько подписей, проверка по справочнику. */
class SignedFilesTest {

    private static final Bicrypt api = new Bicrypt();
    private static final byte[] DATA = "Реестр платежей".getBytes(StandardCharsets.UTF_8);
    private static final int OK = BicryptError.ERR_OK.value();

    @TempDir
    static Path dir;
    private static KeyPair first;
    private static KeyPair second;
    private static KeyPair stranger;
    private static String baseFile;

    @BeforeAll
    static void load() throws Exception {
        api.loadLibrary("");
        first = new KeyPair(KeyStorageType.FileSystem, "0001USR01", PublicKeyParamSet.D_TK26_256, 0,
                dir.resolve("1.key").toString());
        second = new KeyPair(KeyStorageType.FileSystem, "0001USR02", PublicKeyParamSet.A_TK26_512, 0,
                dir.resolve("2.key").toString());
        stranger = new KeyPair(KeyStorageType.FileSystem, "0001USR03", PublicKeyParamSet.B, 0,
                dir.resolve("3.key").toString());
        List<PublicKey> keys = Arrays.asList(first.getPublicKey(), second.getPublicKey());
        // The base holds only first and second, so a signature by stranger has no registered key.
        baseFile = Files.write(dir.resolve("pk.bin"), new BicryptBOK(keys, false).getContent()).toString();
    }

    @AfterAll
    static void close() throws Exception {
        first.close();
        second.close();
        stranger.close();
    }

    /** Файл с данными, подписанный первым ключом (signFile) и вторым (addSignToFile). */
    private static Path signedTwice(String name) throws Exception {
        // The second signature is made over the file bytes that already include the first
        // signature, which makes it the outer one.
        Path file = Files.write(dir.resolve(name), DATA);
        first.getPrivateKey().signFile(file.toString());
        api.addSignToFile(file.toString(), second.getPrivateKey().signBuffer(Files.readAllBytes(file)), "0001USR02");
        return file;
    }

    @Test
    void signFileTwiceAndCheckEverySignature() throws Exception {
        Path file = signedTwice("twice.bin");
        byte[] signed = Files.readAllBytes(file);

        // Signatures are listed from the outside in: index 0 is the second key and index 1 the
        // first. The innermost entry's unsigned content is the original DATA.
        List<BicryptFileSignInfo> signes = api.getSignes(signed);
        assertEquals(2, signes.size());
        assertEquals("0001USR02", signes.get(0).getKeyIdentifier());
        // A signature by the A_TK26_512 key is 128 bytes.
        assertEquals(128, signes.get(0).getSignLength());
        assertEquals("0001USR01", signes.get(1).getKeyIdentifier());
        assertArrayEquals(DATA, signes.get(1).getUnsignedContent());

        BicryptBOK bok = new BicryptBOK(baseFile);
        for (BicryptSignInfo info : bok.checkMultiplySignes(signed)) {
            assertTrue(info.isCheckResult());
        }
        long base = api.pkBaseOpen(baseFile, 0, false);
        StringBuffer ident = new StringBuffer();
        // Numbers count signatures from the outside starting at 1, so number 2 is the inner
        // signature by 0001USR01. Number 3 does not exist among the two signatures and gives
        // ERR_NO_SIGN.
        assertEquals(OK, api.checkFile(0, base, file.toString(), 2, ident, false));
        assertEquals("0001USR01", ident.toString());
        assertEquals(BicryptError.ERR_NO_SIGN.value(), api.checkFile(0, base, file.toString(), 3, ident, false));
        api.pkBaseClose(base);

        // With true, checked signatures are removed, leaving only DATA in the file afterwards.
        List<BicryptSignInfo> checked = bok.checkFile(file.toString(), true);
        assertEquals(2, checked.size());
        assertTrue(checked.get(0).isCheckResult() && checked.get(1).isCheckResult());
        assertArrayEquals(DATA, Files.readAllBytes(file));
        // Data with no signature gives an empty list rather than an error.
        assertTrue(bok.checkMultiplySignes(DATA).isEmpty());
        bok.close();
    }

    @Test
    void changedDataAndUnknownSigner() throws Exception {
        Path file = signedTwice("bad.bin");
        // Stranger's signature becomes the outermost of three.
        stranger.getPrivateKey().signFile(file.toString());
        byte[] signed = Files.readAllBytes(file);
        // Структуру, которую пишет библиотека, читает и BicryptFileSign.
        BicryptFileSignInfo outer = new BicryptFileSign().getOuterFileSign(signed);
        assertEquals("0001USR03", outer.getKeyIdentifier());
        assertTrue(stranger.getPublicKey().checkBuffer(outer.getUnsignedContent(), outer.getSign()));
        // The first byte lies in the innermost data, so the change breaks every signature that is
        // checked.
        signed[0] ^= 1;
        Files.write(file, signed);

        BicryptBOK bok = new BicryptBOK(baseFile);
        List<BicryptSignInfo> infos = bok.checkMultiplySignes(signed);
        assertEquals(3, infos.size());
        // For the unregistered outer signer the result is ERR_SIGN_NO_REG. For a registered signer
        // with a broken signature, checkMultiplySignes reports OK as the result and false as the
        // check result.
        assertEquals(BicryptError.ERR_SIGN_NO_REG.value(), infos.get(0).getResult());
        assertFalse(infos.get(0).isCheckResult());
        assertEquals(OK, infos.get(1).getResult());
        assertFalse(infos.get(1).isCheckResult());

        List<BicryptSignInfo> checked = bok.checkFile(file.toString(), false);
        // checkFile reports the same case as ERR_BAD_SIGN instead.
        assertEquals(Arrays.asList(BicryptError.ERR_SIGN_NO_REG.value(), BicryptError.ERR_BAD_SIGN.value(),
                BicryptError.ERR_BAD_SIGN.value()), checked.stream().map(BicryptSignInfo::getResult).toList());
        // Неверная подпись не удаляется, и проверка с удалением на ней заканчивается.
        assertEquals(1, bok.checkFile(file.toString(), true).size());
        // The unchanged size confirms the stopped check removed nothing.
        assertEquals(signed.length, Files.size(file));
        bok.close();
    }
}
