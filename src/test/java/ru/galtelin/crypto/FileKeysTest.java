package ru.galtelin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.galtelin.crypto.auxiliary.BicryptPrivateKeyInfo;
import ru.galtelin.crypto.auxiliary.KeyPair;
import ru.galtelin.crypto.auxiliary.KeyPairParams;
import ru.galtelin.crypto.auxiliary.PublicKeyInfo;
import ru.galtelin.crypto.enums.CryptoSoft;
import ru.galtelin.crypto.enums.DigestParamSet;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;

/** Файловые ключи, подпись и проверка, открытые ключи. */
class FileKeysTest {

    private static final Bicrypt api = new Bicrypt();
    private static final byte[] DATA = "Платежное поручение 42".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    @BeforeAll
    static void load() throws Exception {
        api.loadLibrary("");
    }

    @Test
    void genKeysInSessionSetAndLoadByPassword() throws Exception {
        long lib = api.initLibrary(KeyStorageType.FileSystem).getBicryptHandle();
        api.setParamSet(lib, PublicKeyParamSet.D_TK26_256);
        String file = dir.resolve("user.key").toString();
        KeyPairParams gen = api.genKeys(lib, "0001USR0A", KeyStorageType.FileSystem, 0, file);
        assertEquals(BicryptError.ERR_OK.value(), gen.getStatus());
        BicryptPrivateKeyInfo info = api.loadPrivateKey(lib, 0, gen.getPassword(), file);
        assertEquals(BicryptError.ERR_OK.value(), info.getStatus());
        long key = info.getPrivateKeyHandle();
        assertEquals("0001USR0A", api.getPrivateKeyIdent(key));
        assertEquals(PublicKeyParamSet.D_TK26_256, api.getParamSet(key));
        long derived = api.derivePublicKey(key);
        assertArrayEquals(api.pubKeyInfo(gen.getPubKeyHandle()).getValue(), api.pubKeyInfo(derived).getValue());
        api.closePrivateKey(key);
        api.uninitLibrary(lib);

        BicryptPrivateKey priv = new BicryptPrivateKey(gen.getPassword(), file);
        assertEquals(BicryptError.ERR_OK.value(), priv.getStatus());
        assertEquals(PublicKeyParamSet.D_TK26_256, priv.getParamSet());
        BicryptPublicKey pub = priv.createPublicKey();
        assertTrue(pub.checkBuffer(DATA, priv.signBuffer(DATA)));
        pub.close();
        priv.setParamSet(PublicKeyParamSet.B_TK26_256);
        assertEquals(PublicKeyParamSet.B_TK26_256, priv.getParamSet());
        priv.close();
    }

    @Test
    void wrongPasswordAndDamagedFileAreRefused() throws Exception {
        KeyPair pair = new KeyPair(KeyStorageType.FileSystem, "0001USR0B", PublicKeyParamSet.B, 0,
                dir.resolve("b.key").toString());
        String file = dir.resolve("b.key").toString();
        assertEquals(BicryptError.ERR_CRC_SK_FILE.value(), new BicryptPrivateKey("wrong", file).getStatus());
        byte[] damaged = Files.readAllBytes(Path.of(file));
        damaged[damaged.length - 10] ^= 1;
        Files.write(Path.of(file), damaged);
        assertNotEquals(BicryptError.ERR_OK.value(), new BicryptPrivateKey(pair.getPassword(), file).getStatus());
        pair.close();
    }

    @Test
    void signAndCheckBufferAndHashWith512BitKey() throws Exception {
        KeyPair pair = new KeyPair(KeyStorageType.FileSystem, "0001USR0C", PublicKeyParamSet.A_TK26_512, 0,
                dir.resolve("c.key").toString());
        assertEquals(BicryptError.ERR_OK.value(), pair.getStatus());
        BicryptPrivateKey priv = pair.getPrivateKey();
        BicryptPublicKey pub = pair.getPublicKey();
        // Первая попытка с буфером 64 байта получает ERR_MORE_DATA и повторяется со 128.
        byte[] sign = priv.signBuffer(DATA);
        assertEquals(128, sign.length);
        assertTrue(pub.checkBuffer(DATA, sign));
        byte[] changed = DATA.clone();
        changed[0] ^= 1;
        assertFalse(api.checkBuffer(pub, changed, sign));

        byte[] hash = new BicryptDigest(pub.getDigestParamSet()).getDigest(DATA);
        assertTrue(pub.checkDigest(hash, sign));
        byte[] hashSign = priv.signDigest(hash);
        assertTrue(pub.checkBuffer(DATA, hashSign));
        hashSign[5] ^= 1;
        assertFalse(api.checkHash(pub, hash, hashSign));
        pair.close();
    }

    @Test
    void publicKeyFromBicryptAndX509Forms() throws Exception {
        KeyPair pair = new KeyPair(KeyStorageType.FileSystem, "0001USR0D", PublicKeyParamSet.B, 0,
                dir.resolve("d.key").toString());
        BicryptPublicKey pub = pair.getPublicKey();
        byte[] sign = pair.getPrivateKey().signBuffer(DATA);

        BicryptPublicKey fromBicr = new BicryptPublicKey(pub.getBcryPublicKeyBuffer(), "0001USR0D");
        assertEquals(PublicKeyParamSet.B, fromBicr.getParamSet());
        assertEquals(CryptoSoft.Bicrypt_4, fromBicr.getCryptoSoft());
        assertEquals(DigestParamSet.HASH_GOST3411_1994_256, fromBicr.getDigestParamSet());
        assertTrue(fromBicr.getPrivateKeyExpiredDate().after(Calendar.getInstance()));
        assertTrue(fromBicr.checkBuffer(DATA, sign));

        BicryptPublicKey fromX509 = new BicryptPublicKey(pub.getKeyValue(), "0001USR0D", PublicKeyParamSet.B);
        assertEquals("0001USR0D", fromX509.getKeyIdentifier());
        assertArrayEquals(pub.getKeyValue(), fromX509.getKeyValue());
        assertTrue(fromX509.checkBuffer(DATA, sign));

        long handle = api.getBicrPubKeyHandle(pub.getBcryPublicKeyBuffer(), "0001USR0D");
        PublicKeyInfo info = api.pubKeyInfo(handle);
        assertEquals("0001USR0D", info.getKeyIdent());
        assertArrayEquals(pub.getBcryPublicKeyBuffer(), info.getValue());
        api.setPublicKeyParamSet(handle, PublicKeyParamSet.KSB_S_B);
        assertEquals(PublicKeyParamSet.KSB_S_B, api.getPublicKeyParamSet(handle));
        BicryptPublicKey wrapped = new BicryptPublicKey(handle);
        assertTrue(wrapped.checkBuffer(DATA, sign));
        wrapped.close();
        fromBicr.close();
        fromX509.close();
        pair.close();
    }
}
