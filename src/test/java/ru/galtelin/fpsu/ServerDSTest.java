/*
 * Tests the ServerDS client against two local FpsuServer instances. Each has an FpsuDsHandler on
 * BICS: one answers as version 103 with key set BD1, the other as version 102 with set BBB.
 * newKeys keeps the newer server's handler, so tests can read its key material and verify
 * signatures locally without asking the server. The tests cover signing by key object, by key
 * number and by digest, lookup in sign.dat, signature checks, the mode reached with port and
 * timeout -1, encryption keys from loadGKUZ, session keys unwrapped by the server, and refusal of
 * corrupted or missing replies.
 */
package ru.galtelin.fpsu;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import ru.galtelin.crypto.Bicrypt;
import ru.galtelin.crypto.BicryptContext;
import ru.galtelin.crypto.BicryptDigest;
import ru.galtelin.crypto.BicryptPublicKey;
import ru.galtelin.crypto.EncryptionKey;
import ru.galtelin.crypto.auxiliary.SessionKey;
import ru.galtelin.crypto.auxiliary.SslEncryptionParameters;
import ru.galtelin.crypto.auxiliary.Tuple2Params;
import ru.galtelin.crypto.enums.DigestParamSet;
import ru.galtelin.crypto.enums.EncryptionParamSet;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.fpsu.enums.RetCode;
import ru.galtelin.fpsu.exception.FpsuException;
import stub.FpsuDsHandler;
import stub.FpsuServer;

/** Сервер подписи ServerDS и расшифрование на сессионном ключе облака на заглушке сервера. */
class ServerDSTest {

    private static final Bicrypt api = new Bicrypt();
    private static final byte[] DATA = "Платежное поручение № 1".getBytes(StandardCharsets.UTF_8);
    private static final int TIMEOUT = 2000;

    private static FpsuServer newServer;
    private static FpsuServer oldServer;
    private static FpsuDsHandler newKeys;

    @BeforeAll
    static void start() throws Exception {
        api.loadLibrary("");
        newServer = new FpsuServer();
        // The handler is given its own server and kept in newKeys, so publicKey and cloudSesKey
        // can read the same key material the server signs with.
        newKeys = new FpsuDsHandler(newServer, 103, "BD1");
        newServer.handle("BICS", newKeys);
        oldServer = new FpsuServer();
        oldServer.handle("BICS", new FpsuDsHandler(oldServer, 102, "BBB"));
    }

    @AfterAll
    static void stop() {
        newServer.close();
        oldServer.close();
    }

    private static ServerDS connect(FpsuServer server) throws FpsuException {
        return new ServerDS(server.host(), server.port(), TIMEOUT);
    }

    /** Открытый ключ ключа сервера с номером keyNo. */
    private static BicryptPublicKey publicKey(int keyNo) throws BicryptException {
        // Builds the public key from the handler's key data and identifier for keyNo, so a check
        // does not depend on the client under test.
        return new BicryptPublicKey(newKeys.key(keyNo).publicKey().bicr, newKeys.key(keyNo).ident);
    }

    private static void assertFpsu(RetCode code, Executable call) {
        // assertThrows returns the thrown FpsuException, and its error code must equal the
        // expected RetCode.
        assertEquals(code, assertThrows(FpsuException.class, call).getError());
    }

    @Test
    void newServerSignsFindsAndChecks() throws Exception {
        ServerDS ds = connect(newServer);
        assertEquals(103, ds.getVersion());

        FpsuKey key = ds.getFpsuKey((short) 2);
        // Key 2 on the newer server uses the 256-bit TK26 set and is named FPSU-DS-2.
        assertEquals(PublicKeyParamSet.A_TK26_256, key.getParamSet());
        assertEquals("FPSU-DS-2", ds.getKeyIdentifier((short) 2));
        DSInfo info = ds.sign(key, DATA);
        assertEquals("FPSU-DS-2", info.getKeyIdentifier());
        assertTrue(publicKey(2).checkBuffer(DATA, info.getSignature()));

        byte[] digest = new BicryptDigest(DigestParamSet.HASH_GOST3411_2012_512).getDigest(DATA);
        // Key 3 signs a 512-bit 2012 digest by key number, and the signature is verified locally
        // against the digest.
        assertTrue(publicKey(3).checkDigest(digest, ds.signDigest((short) 3, digest).getSignature()));

        assertEquals(3, ds.isPkBaseExists("sign.dat"));
        // findPk turns the identifier into a key number. sign and check reuse that number, and
        // check passes by not throwing.
        int keyNo = ds.findPk("sign.dat", "FPSU-DS-1");
        byte[] sign = ds.sign((short) keyNo, DATA).getSignature();
        ds.check("FPSU-DS-1", keyNo, DATA, sign);

        // Flipping the lowest bit of byte 5 must make check fail with EC_BAD_SIGN. An identifier
        // missing from sign.dat gives EC_SIGN_NO_REG.
        sign[5] ^= 1;
        assertFpsu(RetCode.EC_BAD_SIGN, () -> ds.check("FPSU-DS-1", keyNo, DATA, sign));
        assertFpsu(RetCode.EC_SIGN_NO_REG, () -> ds.findPk("sign.dat", "FPSU-DS-9"));
    }

    @Test
    void oldServerSignsWith1994DigestOnly() throws Exception {
        ServerDS ds = connect(oldServer);
        assertEquals(102, ds.getVersion());

        FpsuKey key = ds.getFpsuKey((short) 1);
        // The version 102 server offers set B and signs and checks data. Asking it to sign a
        // 256-bit 2012 digest fails with EC_BAD_PARAM.
        assertEquals(PublicKeyParamSet.B, key.getParamSet());
        DSInfo info = ds.sign(key, DATA);
        ds.check(key.getKeyIdent(), 1, DATA, info.getSignature());

        byte[] digest = new BicryptDigest(DigestParamSet.HASH_GOST3411_2012_256).getDigest(DATA);
        assertFpsu(RetCode.EC_BAD_PARAM,
                () -> ds.signDigest(key, digest, DigestParamSet.HASH_GOST3411_2012_256));
    }

    @Test
    void testModeSignsAndChecks() throws Exception {
        // Port and timeout -1 select the mode whose keys are named in TestMode. No server started
        // by this class is involved.
        ServerDS ds = new ServerDS("127.0.0.1", -1, -1);

        int keyNo = ds.findPk("sign.dat", TestMode.KeyIdent2);
        byte[] sign = ds.sign((short) keyNo, DATA).getSignature();
        ds.check(TestMode.KeyIdent2, keyNo, DATA, sign);

        assertFpsu(RetCode.EC_BAD_SIGN, () -> ds.check(TestMode.KeyIdent2, keyNo, "другие".getBytes(), sign));
        // Checking under KeyIdent1 with the key number found for KeyIdent2 gives EC_SIGN_NO_REG,
        // not EC_BAD_SIGN.
        assertFpsu(RetCode.EC_SIGN_NO_REG, () -> ds.check(TestMode.KeyIdent1, keyNo, DATA, sign));
    }

    @Test
    void encryptionKeyFromGkuzEncryptsAndDecrypts() throws Exception {
        ServerDS ds = connect(newServer);
        GKUZInfo gkuz = ds.loadGKUZ();
        // The test expects loadEncryptionKey(2) to give the same key as bytes 32 through 63 of the
        // GK array, since copyOfRange excludes index 64.
        byte[] raw = java.util.Arrays.copyOfRange(gkuz.getGK(), 32, 64);

        EncryptionKey key = ds.loadEncryptionKey(2);
        EncryptionKey same = new EncryptionKey(raw);
        // Encrypting with one handle and decrypting with the other, then comparing HMACs, shows
        // both handles hold the same key.
        byte[] encrypted = api.encryptBuffer(key.getHandle(), DATA);
        assertArrayEquals(DATA, api.decryptBuffer(same.getHandle(), encrypted));
        assertArrayEquals(api.calcHMAC(DATA, key.getHandle(), DigestParamSet.HASH_GOST3411_2012_256),
                api.calcHMAC(DATA, same.getHandle(), DigestParamSet.HASH_GOST3411_2012_256));

        // The handle is saved before close, so the test can show that a closed handle is refused
        // with BicryptException.
        long handle = key.getHandle();
        key.close();
        same.close();
        assertThrows(BicryptException.class, () -> api.encryptBuffer(handle, DATA));
    }

    /** Сессионный ключ данных, упакованный на ключ 1 сервера и распакованный сервером (CLOUD_KEY). */
    private static byte[] cloudSesKey(ServerDS ds, SessionKey session) throws Exception {
        // The session key is wrapped on the raw public key of server key 1 with set B.
        // createSesKey sends the MAC, wrapped key, ephemeral key and UKM with key number 1, and
        // the server returns the unwrapped session key.
        Tuple2Params wrapped = api.encryptSslKey(session.getSessionKey(), newKeys.key(1).publicRaw(),
                PublicKeyParamSet.B);
        SslEncryptionParameters params = (SslEncryptionParameters) wrapped.get_object1();
        return ds.createSesKey(PublicKeyParamSet.B, params.getMac(), (byte[]) wrapped.get_object2(),
                params.getEphemeralPubKey(), params.getUkm(), (short) 1);
    }

    @Test
    void cloudSessionKeyDecryptsSslData() throws Exception {
        ServerDS ds = connect(newServer);
        Tuple2Params encrypted = api.encryptSslBuffer(DATA);
        SessionKey session = (SessionKey) encrypted.get_object1();
        byte[] sesKey = cloudSesKey(ds, session);
        assertArrayEquals(DATA, api.decryptCloudSslBuffer((byte[]) encrypted.get_object2(), session.getIv(), sesKey));

        // Data encrypted with Param_Z has its own session key, so it is unwrapped separately. The
        // first ciphertext is decrypted again through the context, so both decryption paths are
        // compared.
        Tuple2Params encrypted2 = api.encryptSslBuffer2(DATA, EncryptionParamSet.Param_Z);
        SessionKey session2 = (SessionKey) encrypted2.get_object1();
        BicryptContext context = new BicryptContext(KeyStorageType.FileSystem);
        try {
            assertArrayEquals(DATA, context.decryptBufferByCloudSslMethod((byte[]) encrypted.get_object2(),
                    session.getIv(), sesKey));
            assertArrayEquals(DATA, context.decryptBufferByCloudSslMethod2((byte[]) encrypted2.get_object2(),
                    session2.getIv(), cloudSesKey(ds, session2), EncryptionParamSet.Param_Z));
        } finally {
            context.close();
        }
    }

    @Test
    void connectionRefusesBadRepliesAndSilence() throws Exception {
        FpsuServer server = new FpsuServer();
        // The socket is bound to a free loopback port and never answers, so a ServerDS with a 20
        // ms timeout fails with FPSU_EC_CONNECT.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.handle("BICS", new FpsuDsHandler(server, 103, "B"));
            // Fault.CRC and Fault.SIGNATURE make the server send damaged replies. Both surface as
            // FPSU_EC_BAD_PACKET while ServerDS is constructed, because connect only constructs
            // the client.
            server.setFault(FpsuServer.Fault.CRC);
            assertFpsu(RetCode.FPSU_EC_BAD_PACKET, () -> connect(server));
            server.setFault(FpsuServer.Fault.SIGNATURE);
            assertFpsu(RetCode.FPSU_EC_BAD_PACKET, () -> connect(server));
            assertFpsu(RetCode.FPSU_EC_CONNECT, () -> new ServerDS(server.host(), silent.getLocalPort(), 20));
        } finally {
            server.close();
        }
    }
}
