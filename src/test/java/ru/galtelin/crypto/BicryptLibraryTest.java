package ru.galtelin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.galtelin.crypto.auxiliary.BicryptInitializeStructure;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;

/** Загрузка библиотеки, версии, сеансы, ДСЧ. */
class BicryptLibraryTest {

    private static final Bicrypt api = new Bicrypt();

    @BeforeAll
    static void load() throws Exception {
        api.loadLibrary("");
        api.loadLibrary(System.getProperty("stub.lib.dir"));
    }

    @Test
    void versionsAndMultithread() throws Exception {
        assertFalse(api.getBicryptVersion().isEmpty());
        assertEquals("1.0.0", Bicrypt.getCryptoLibVersion());
        api.initializeMultithreadContext();
    }

    @Test
    void loadFromMissingDirectoryFails() {
        assertThrows(Exception.class, () -> api.loadLibrary("/nonexistent-dir"));
    }

    @Test
    void sessionsOfEachStorageType(@TempDir Path dir) throws Exception {
        for (KeyStorageType type : new KeyStorageType[]{KeyStorageType.FileSystem, KeyStorageType.Tm,
                KeyStorageType.SmartCard}) {
            BicryptInitializeStructure bis = api.initLibrary(type);
            assertNotEquals(0, bis.getBicryptHandle());
            api.uninitLibrary(bis.getBicryptHandle());
            BicryptException ex = assertThrows(BicryptException.class, () -> api.uninitLibrary(bis.getBicryptHandle()));
            assertEquals(BicryptError.ERR_BAD_HANDLE.value(), ex.getError());
        }
        Path gk = Files.createDirectory(dir.resolve("gk"));
        Path uz = Files.createDirectory(dir.resolve("uz"));
        BicryptInitializeStructure bis = api.initLibraryWGKUZ(KeyStorageType.Tm, gk.toString(), uz.toString());
        api.uninitLibrary(bis.getBicryptHandle());
        BicryptException ex = assertThrows(BicryptException.class, () -> api.initLibraryWGKUZ(
                KeyStorageType.FileSystem, new File(dir.toFile(), "none").getPath(), uz.toString()));
        assertEquals(BicryptError.ERR_GK_READ.value(), ex.getError());
        ex = assertThrows(BicryptException.class, () -> api.initLibraryWGKUZ(
                KeyStorageType.FileSystem, gk.toString(), new File(dir.toFile(), "none").getPath()));
        assertEquals(BicryptError.ERR_UZ_READ.value(), ex.getError());
        assertThrows(UnsupportedOperationException.class,
                () -> api.initLibraryWGKUZ(KeyStorageType.SmartCard, gk.toString(), uz.toString()));

        BicryptContext context = new BicryptContext(KeyStorageType.Tm, gk.toString(), uz.toString());
        context.close();
        context.close();
    }

    @Test
    void prndSaltAndRandom(@TempDir Path dir) throws Exception {
        Path salt = Files.write(dir.resolve("prnd.bin"), new byte[]{1, 2, 3});
        api.setPrndSalt(salt.toString());
        byte[] first = api.get32Random();
        assertEquals(32, first.length);
        assertFalse(java.util.Arrays.equals(first, api.get32Random()));
        assertThrows(BicryptException.class, () -> api.setPrndSalt(dir.resolve("none").toString()));
    }

    @Test
    void finalizeReleasesHandles() throws Exception {
        long hash = api.openHash();
        assertEquals(BicryptError.ERR_OK.value(), api.finalizeHandles());
        assertThrows(BicryptException.class, () -> api.closeHash(hash));
    }
}
