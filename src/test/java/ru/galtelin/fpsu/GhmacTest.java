/*
 * Tests the GHMAC client against a local FpsuServer with a GHMA handler, shared by both tests. A
 * key made with the 256-bit 2012 hash is rebuilt from a copy of its serialized form. It must give
 * a 32-byte MAC that checks on the original data but not on data with one changed bit, and the
 * same MAC after re-masking. A 512-bit key is also checked. A masked key whose last byte is
 * changed must be refused with EC_BAD_IMI.
 */
package ru.galtelin.fpsu;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.galtelin.crypto.Bicrypt;
import ru.galtelin.crypto.enums.DigestParamSet;
import ru.galtelin.fpsu.enums.RetCode;
import ru.galtelin.fpsu.exception.FpsuException;
import stub.FpsuGhmacHandler;
import stub.FpsuServer;

/** GHMAC на замаскированных ключах на заглушке сервера. */
class GhmacTest {

    private static final byte[] DATA = "Реестр платежей № 3".getBytes(StandardCharsets.UTF_8);

    private static FpsuServer server;
    private static GHMAC ghmac;

    @BeforeAll
    static void start() throws Exception {
        new Bicrypt().loadLibrary("");
        server = new FpsuServer().handle("GHMA", new FpsuGhmacHandler());
        ghmac = new GHMAC(server.host(), server.port(), 2000);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void ghmacKeyCalculatesChecksAndSurvivesReMasking() throws Exception {
        MKeyInfo info = ghmac.getMkeyInfo(1);
        GHMACKey created = ghmac.createGHMACKey(DigestParamSet.HASH_GOST3411_2012_256, "ИТП-1");
        // Rebuilding the key from a cloned blob shows that the serialized form alone is enough to
        // use it, and that it is bound to master key 1.
        MaskedKey key = new GHMACKey(created.getSerializedMaskedKey().clone()).getMaskedKey();
        assertArrayEquals(info.getSerial(), key.getSerial());

        byte[] mac = ghmac.calcGHMAC(key, DATA);
        // A 32-byte result matches the 256-bit hash chosen for this key.
        assertEquals(32, mac.length);
        assertTrue(ghmac.checkGHMAC(key, DATA, mac));
        byte[] changed = DATA.clone();
        changed[0] ^= 1;
        assertFalse(ghmac.checkGHMAC(key, changed, mac));

        MaskedKey moved = ghmac.reMaskGHMACKey("ИТП-2", key);
        assertEquals("ИТП-2", moved.getKeyIdent());
        // Re-masking keeps the secret, so the MAC over the same data stays byte-for-byte equal
        // under the new identifier.
        assertArrayEquals(mac, ghmac.calcGHMAC(moved, DATA));

        MaskedKey wide = ghmac.createGHMACKey(DigestParamSet.HASH_GOST3411_2012_512, "ИТП-3").getMaskedKey();
        assertTrue(ghmac.checkGHMAC(wide, DATA, ghmac.calcGHMAC(wide, DATA)));
    }

    @Test
    void maskedKeyWithWrongMacIsRefused() throws Exception {
        byte[] blob = ghmac.createGHMACKey(DigestParamSet.HASH_GOST3411_2012_256, "ИТП-4").getSerializedMaskedKey();
        // Flipping the lowest bit of the last byte damages the serialized key, and the server is
        // expected to answer EC_BAD_IMI.
        blob[blob.length - 1] ^= 1;
        MaskedKey damaged = new GHMACKey(blob).getMaskedKey();
        FpsuException ex = assertThrows(FpsuException.class, () -> ghmac.calcGHMAC(damaged, DATA));
        assertEquals(RetCode.EC_BAD_IMI, ex.getError());
    }
}
