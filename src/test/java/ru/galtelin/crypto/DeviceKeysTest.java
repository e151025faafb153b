package ru.galtelin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.galtelin.crypto.auxiliary.KeyPair;
import ru.galtelin.crypto.auxiliary.KeyPairParams;
import ru.galtelin.crypto.auxiliary.Tuple2Params;
import ru.galtelin.crypto.enums.CryptoSoft;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;

/** Ключи на ТМ и смарт-карте, генераторный ключ и ключ ТМ, ключи КСБ-С. */
class DeviceKeysTest {

    private static final Bicrypt api = new Bicrypt();
    private static final byte[] DATA = "платежное поручение".getBytes(StandardCharsets.UTF_8);
    private static final int OK = BicryptError.ERR_OK.value();

    @BeforeAll
    static void load() throws Exception {
        api.loadLibrary("");
    }

    @Test
    void tmAndSmartCardKeysSignAndReserveKeyActivates() throws Exception {
        KeyPair tm = new KeyPair(KeyStorageType.Tm, "tm-user", PublicKeyParamSet.B, 0, null);
        assertEquals(OK, tm.getStatus());
        assertEquals("tm-user", tm.getPrivateKey().getKeyIdent());
        assertTrue(tm.getPublicKey().checkBuffer(DATA, tm.getPrivateKey().signBuffer(DATA)));

        KeyPair card = new KeyPair(KeyStorageType.SmartCard, "card-user", PublicKeyParamSet.A_TK26_512, 0, null);
        assertEquals(PublicKeyParamSet.A_TK26_512, card.getPublicKey().getParamSet());
        assertTrue(card.getPublicKey().checkBuffer(DATA, card.getPrivateKey().signBuffer(DATA)));
        assertNotEquals(tm.getPrivateKey().getTmNumber(), card.getPrivateKey().getTmNumber());

        BicryptContext context = new BicryptContext(KeyStorageType.Tm);
        assertEquals(tm.getPrivateKey().getTmNumber(), context.getTmNumber().getValue());
        assertEquals(OK, context.activateReserveKey().getStatus());
        BicryptPrivateKey reserve = new BicryptPrivateKey(KeyStorageType.Tm, 0);
        BicryptPublicKey reservePub = reserve.createPublicKey();
        assertFalse(Arrays.equals(tm.getPublicKey().getKeyValue(), reservePub.getKeyValue()));
        byte[] sign = reserve.signBuffer(DATA);
        assertTrue(reservePub.checkBuffer(DATA, sign));
        assertFalse(tm.getPublicKey().checkBuffer(DATA, sign));
        context.close();
        tm.close();
        card.close();
        reserve.close();
    }

    @Test
    void generatorKeyAndTmKey() throws Exception {
        BicryptContext context = new BicryptContext(KeyStorageType.Tm);
        byte[] gk = (byte[]) context.createGk(KeyStorageType.FileSystem).getValue();
        assertEquals(Bicrypt.GK_SIZE, gk.length);
        byte[] number = (byte[]) context.copyGk(gk).getValue();
        assertEquals(context.getTmNumber().getValue(), HelperFuncs.byteArrayToHexString(number, true, false));
        Tuple2Params read = (Tuple2Params) context.readGk().getValue();
        assertArrayEquals(gk, (byte[]) read.get_object1());
        assertEquals(Bicrypt.UZ_SIZE, ((byte[]) read.get_object2()).length);

        assertArrayEquals(number, (byte[]) context.createGk(KeyStorageType.Tm, "password").getValue());
        byte[] onTm = (byte[]) ((Tuple2Params) context.readGk().getValue()).get_object1();
        assertFalse(Arrays.equals(gk, onTm));
        assertEquals(OK, context.copyGk(onTm).getStatus());

        byte[] tmKey = api.get32Random();
        context.writeTmKey(tmKey);
        assertArrayEquals(tmKey, context.readTmKey());
        context.clearMainKey();
        assertArrayEquals(new byte[64], context.readTmKey());
        context.close();
    }

    @Test
    void ksbKeysInFileAndOnTm(@TempDir Path dir) throws Exception {
        String file = dir.resolve("ksb.key").toString();
        long session = api.initLibrary(KeyStorageType.FileSystem).getBicryptHandle();
        String ident = "Иванов Иван Иванович, КСБ-С 0001";
        KeyPairParams params = api.genKeys_Ksb_S(session, ident, false, 0, file);
        api.uninitLibrary(session);
        assertEquals(OK, params.getStatus());
        // Неудачная генерация не затирает файл ключа.
        assertEquals(BicryptError.ERR_BAD_HANDLE.value(), api.genKeys_Ksb_S(session, ident, false, 0, file).getStatus());
        BicryptPublicKey pub = new BicryptPublicKey(params.getPubKeyHandle());
        assertEquals(CryptoSoft.Bicrypt_KSB_S, pub.getCryptoSoft());
        assertEquals(BicryptError.ERR_CRC_SK_FILE.value(), new BicryptPrivateKey("wrong", file).getStatus());
        BicryptPrivateKey key = new BicryptPrivateKey(params.getPassword(), file);
        assertEquals(ident, key.getKeyIdent());
        assertTrue(pub.checkBuffer(DATA, key.signBuffer(DATA)));
        assertEquals(CryptoSoft.Bicrypt_KSB_S, key.createPublicKey().getCryptoSoft());
        KeyPair pair = new KeyPair(KeyStorageType.FileSystem, "KSB file", PublicKeyParamSet.KSB_S_B, 0,
                dir.resolve("pair.key").toString());
        assertEquals(CryptoSoft.Bicrypt_KSB_S, pair.getPublicKey().getCryptoSoft());
        pair.close();

        session = api.initLibrary(KeyStorageType.Tm).getBicryptHandle();
        api.setParamSet(session, PublicKeyParamSet.KSB_S_B);
        params = api.genKeys_Ksb_S(session, "ksb-tm", true, 0, null);
        api.uninitLibrary(session);
        BicryptPublicKey tmPub = new BicryptPublicKey(params.getPubKeyHandle());
        assertEquals(CryptoSoft.Bicrypt_KSB_S, tmPub.getCryptoSoft());
        assertEquals(PublicKeyParamSet.KSB_S_B, tmPub.getParamSet());
        BicryptPrivateKey tmKey = new BicryptPrivateKey(KeyStorageType.Tm, 0);
        assertTrue(tmPub.checkBuffer(DATA, tmKey.signBuffer(DATA)));
        key.close();
        tmKey.close();
    }

    @Test
    void deviceRefusals() throws Exception {
        BicryptContext context = new BicryptContext(KeyStorageType.Tm);
        assertEquals(BicryptError.ERR_BAD_PARAM.value(), context.createGk(KeyStorageType.SmartCard).getStatus());
        byte[] gk = (byte[]) context.createGk(KeyStorageType.FileSystem).getValue();
        gk[10] ^= 1;
        assertEquals(BicryptError.ERR_CRC_GKUZ.value(), context.copyGk(gk).getStatus());

        long session = api.initLibrary(KeyStorageType.Tm).getBicryptHandle();
        assertEquals(OK, api.genKeys(session, "once", KeyStorageType.Tm, 0, null).getStatus());
        assertEquals(OK, api.activateReserveKey(session).getStatus());
        assertEquals(BicryptError.ERR_LOAD_KEY.value(), api.activateReserveKey(session).getStatus());
        api.uninitLibrary(session);

        session = api.initLibrary(KeyStorageType.FileSystem).getBicryptHandle();
        assertEquals(BicryptError.ERR_NO_TM_ATTACHED.value(),
                api.genKeys(session, "none", KeyStorageType.Tm, 0, null).getStatus());
        api.uninitLibrary(session);
        context.close();
    }
}
