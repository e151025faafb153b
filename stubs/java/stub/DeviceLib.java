/*
 * Заглушка (stand-in) нативной криптобиблиотеки (bicr5/cms80): ключи на ТМ и смарт-карте,
 * генераторный ключ, мастер-ключ, ключи КСБ-С. Методы вызывает JNI-мост stubs/native/bridge.c;
 * аргументы - как у мест вызова в src/main.
 */
package stub;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import ru.galtelin.crypto.Bicrypt;
import ru.galtelin.crypto.exception.BicryptError;

import static stub.CryptoLib.BAD_HANDLE;
import static stub.CryptoLib.MORE_DATA;
import static stub.CryptoLib.OK;

/**
 * Функции носителей ({@link TmDevice}) и мастер-ключа. Ключ носителя защищен его номером, ключ под
 * мастер-ключом - секретом установленного мастер-ключа (формат {@link KeyFile}). Ключи набора
 * параметров KSB_S_B ('5') и ключи, что возвращаются буфером (cr_gen_elgkey, cr_gen_elgkey_mk), -
 * ключи КСБ-С.
 */
public final class DeviceLib {

    private static final int NO_TM = BicryptError.ERR_NO_TM_ATTACHED.value();
    private static final int BAD_MK = BicryptError.ERR_INIT_CRYMASK.value();

    /** Длина значения мастер-ключа и секрета установленного мастер-ключа. */
    private static final int MK_SIZE = 32;

    private DeviceLib() {
    }

    /** Блок: метка, тело, контрольная сумма (4 байта хэша ГОСТ Р 34.11-2012 (256) метки и тела). */
    static byte[] block(int tag, byte[] body) {
        byte[] out = new byte[body.length + 5];
        out[0] = (byte) tag;
        System.arraycopy(body, 0, out, 1, body.length);
        System.arraycopy(Gost.hash('F', out, 0, body.length + 1), 0, out, body.length + 1, 4);
        return out;
    }

    /** Тело блока или {@code null}, если метка, длина или контрольная сумма не те. */
    static byte[] unblock(int tag, byte[] buf, int length, int bodyLength) {
        if (buf == null || length != bodyLength + 5 || buf.length < length || buf[0] != (byte) tag) {
            return null;
        }
        byte[] sum = Gost.hash('F', buf, 0, bodyLength + 1);
        return Arrays.equals(Arrays.copyOf(sum, 4), Arrays.copyOfRange(buf, bodyLength + 1, length))
                ? Arrays.copyOfRange(buf, 1, bodyLength + 1) : null;
    }

    /** Секрет установленного мастер-ключа или {@code null}, если это не установленный мастер-ключ. */
    private static byte[] secret(byte[] masterKey, int length) {
        return unblock('I', masterKey, length, MK_SIZE);
    }

    /** Хватит ли выходного буфера; иначе в длину записывается нужная длина. */
    private static boolean fits(byte[] out, int[] outLength, int need) {
        if (out == null || outLength[0] < need || out.length < need) {
            outLength[0] = need;
            return false;
        }
        return true;
    }

    /** Новый ключ набора сеанса. */
    private static PrivKey newKey(Session s, String ident, boolean ksb) {
        return PrivKey.generate(s.param(), ident == null ? "" : ident, ksb);
    }

    /** Мастер-ключ: метка 'M', 32 случайных байта, контрольная сумма. */
    public static int cr_gen_masterkey(long unused, byte[] key, int[] keyLength) {
        return CryptoLib.output(block('M', Gost.random(MK_SIZE)), key, keyLength);
    }

    /** Установленный мастер-ключ: метка 'I', секрет (хэш значения мастер-ключа), контрольная сумма. */
    public static int cr_install_masterkey(long session, byte[] masterKey, int length, byte[] out, int[] outLength) {
        if (Handles.get(session, Session.class) == null) {
            return BAD_HANDLE;
        }
        byte[] value = unblock('M', masterKey, length, MK_SIZE);
        if (value == null) {
            return BAD_MK;
        }
        byte[] data = Arrays.copyOf(new byte[]{'I'}, MK_SIZE + 1);
        System.arraycopy(value, 0, data, 1, MK_SIZE);
        return CryptoLib.output(block('I', Gost.hash('F', data, 0, data.length)), out, outLength);
    }

    /** Ключ КСБ-С набора сеанса в буфер, защищенный новым паролем. */
    public static int cr_gen_elgkey(long session, StringBuffer password, byte[] keyBuf, int[] keyBufLength,
                                    long[] pubKey, String ident, byte[] unused, int[] unusedLength) {
        Session s = Handles.get(session, Session.class);
        if (s == null) {
            return BAD_HANDLE;
        }
        String pass = KeyLib.newPassword();
        int result = genToBuffer(newKey(s, ident, true), pass.getBytes(Gost.CP866), keyBuf, keyBufLength, pubKey);
        if (result == OK) {
            CryptoLib.output(password, pass);
        }
        return result;
    }

    /** Ключ КСБ-С набора сеанса в буфер под установленным мастер-ключом. */
    public static int cr_gen_elgkey_mk(long session, byte[] masterKey, int masterKeyLength, byte[] keyBuf,
                                       int[] keyBufLength, long[] pubKey, String ident, byte[] unused,
                                       int[] unusedLength) {
        Session s = Handles.get(session, Session.class);
        if (s == null) {
            return BAD_HANDLE;
        }
        byte[] secret = secret(masterKey, masterKeyLength);
        if (secret == null) {
            return BAD_MK;
        }
        return genToBuffer(newKey(s, ident, true), secret, keyBuf, keyBufLength, pubKey);
    }

    /** Ключ в буфер; ключ 512 бит в буфер вызывающих (66 байт) не умещается - ERR_BAD_PARAM. */
    private static int genToBuffer(PrivKey key, byte[] secret, byte[] keyBuf, int[] keyBufLength, long[] pubKey) {
        if (Gost.is512(key.param())) {
            return CryptoLib.BAD_PARAM;
        }
        int result = CryptoLib.output(KeyFile.write(key, secret), keyBuf, keyBufLength);
        if (result == OK) {
            pubKey[0] = Handles.put(key.publicKey());
        }
        return result;
    }

    /** Ключ набора сеанса в файл под установленным мастер-ключом. */
    public static int cr_gen_keypair_mk(long session, byte[] masterKey, int masterKeyLength, String fileName,
                                        long[] pubKey, String ident) {
        Session s = Handles.get(session, Session.class);
        if (s == null) {
            return BAD_HANDLE;
        }
        byte[] secret = secret(masterKey, masterKeyLength);
        if (secret == null) {
            return BAD_MK;
        }
        PrivKey key = newKey(s, ident, false);
        try {
            Files.write(new File(fileName).toPath(), KeyFile.write(key, secret));
        } catch (Exception e) {
            return BicryptError.ERR_WRITE_FILE.value();
        }
        pubKey[0] = Handles.put(key.publicKey());
        return OK;
    }

    /** Загрузка ключа из файла под установленным мастер-ключом; другой мастер-ключ - ERR_INIT_CRYMASK. */
    public static int cr_read_skey_mk(long session, byte[] masterKey, int masterKeyLength, String fileName,
                                      StringBuffer ident, long[] key) {
        if (Handles.get(session, Session.class) == null) {
            return BAD_HANDLE;
        }
        byte[] secret = secret(masterKey, masterKeyLength);
        if (secret == null) {
            return BAD_MK;
        }
        byte[] buf;
        try {
            buf = Files.readAllBytes(new File(fileName).toPath());
        } catch (Exception e) {
            return BicryptError.ERR_OPEN_SK_FILE.value();
        }
        PrivKey k = KeyFile.read(buf, secret);
        if (k == null) {
            return BAD_MK;
        }
        CryptoLib.output(ident, k.ident);
        key[0] = Handles.put(k);
        return OK;
    }

    /** Рабочий и резервный ключи набора сеанса на носитель сеанса, защищенные номером носителя. */
    public static int cr_gen_elgkey_ext(long session, String ident, StringBuffer keyId, byte[] unused,
                                        int[] unusedLength, int mode, long[] pubKey, byte[] number,
                                        int[] numberLength) {
        Session s = Handles.get(session, Session.class);
        if (s == null) {
            return BAD_HANDLE;
        }
        TmDevice dev = TmDevice.of(s);
        if (dev == null) {
            return NO_TM;
        }
        CryptoLib.output(keyId, ident);
        return genOnDevice(s, dev, ident, dev.number(), pubKey, number, numberLength);
    }

    /** Рабочий и резервный ключи набора сеанса на ТМ под установленным мастер-ключом. */
    public static int cr_gen_elgkey_mk_ext(long session, String ident, byte[] masterKey, int masterKeyLength,
                                           byte[] unused, int[] unusedLength, int mode, long[] pubKey,
                                           byte[] number, int[] numberLength) {
        Session s = Handles.get(session, Session.class);
        if (s == null) {
            return BAD_HANDLE;
        }
        TmDevice dev = TmDevice.of(s);
        if (dev == null) {
            return NO_TM;
        }
        byte[] secret = secret(masterKey, masterKeyLength);
        if (secret == null) {
            return BAD_MK;
        }
        return genOnDevice(s, dev, ident, secret, pubKey, number, numberLength);
    }

    private static int genOnDevice(Session s, TmDevice dev, String ident, byte[] secret, long[] pubKey,
                                   byte[] number, int[] numberLength) {
        byte[] tmNumber = dev.number();
        if (!fits(number, numberLength, tmNumber.length)) {
            return MORE_DATA;
        }
        PrivKey key = newKey(s, ident, false);
        if (!dev.write(TmDevice.KEY, KeyFile.write(key, secret))
                || !dev.write(TmDevice.RESERVE, KeyFile.write(newKey(s, ident, false), secret))) {
            return BicryptError.ERR_WRITE_TM.value();
        }
        pubKey[0] = Handles.put(key.publicKey());
        return CryptoLib.output(tmNumber, number, numberLength);
    }

    /** Загрузка рабочего ключа носителя сеанса (пароля у носителя заглушки нет). */
    public static int cr_load_elgkey_ext(long session, String password, byte[] unused, int unusedLength,
                                         byte[] number, int[] numberLength, StringBuffer ident, int mode,
                                         long[] key) {
        Session s = Handles.get(session, Session.class);
        if (s == null) {
            return BAD_HANDLE;
        }
        TmDevice dev = TmDevice.of(s);
        if (dev == null) {
            return NO_TM;
        }
        return loadFromDevice(dev, dev.number(), BicryptError.ERR_CRC_TM.value(), number, numberLength, ident, key);
    }

    /** Загрузка рабочего ключа ТМ под установленным мастер-ключом; другой мастер-ключ - ERR_INIT_CRYMASK. */
    public static int cr_load_elgkey_mk_ext(long session, byte[] masterKey, int masterKeyLength, byte[] unused,
                                            int unusedLength, byte[] number, int[] numberLength,
                                            StringBuffer ident, int mode, long[] key) {
        Session s = Handles.get(session, Session.class);
        if (s == null) {
            return BAD_HANDLE;
        }
        TmDevice dev = TmDevice.of(s);
        if (dev == null) {
            return NO_TM;
        }
        byte[] secret = secret(masterKey, masterKeyLength);
        if (secret == null) {
            return BAD_MK;
        }
        return loadFromDevice(dev, secret, BAD_MK, number, numberLength, ident, key);
    }

    private static int loadFromDevice(TmDevice dev, byte[] secret, int wrongSecret, byte[] number,
                                      int[] numberLength, StringBuffer ident, long[] key) {
        byte[] buf = dev.read(TmDevice.KEY);
        if (buf == null) {
            return BicryptError.ERR_READ_TM.value();
        }
        PrivKey k = KeyFile.read(buf, secret);
        if (k == null) {
            return wrongSecret;
        }
        byte[] tmNumber = dev.number();
        if (!fits(number, numberLength, tmNumber.length)) {
            return MORE_DATA;
        }
        CryptoLib.output(ident, k.ident);
        key[0] = Handles.put(k);
        return CryptoLib.output(tmNumber, number, numberLength);
    }

    /** Резервный ключ носителя становится рабочим; резервного больше нет. */
    public static int cr_change_elgkey(long session, byte[] number, int[] numberLength) {
        Session s = Handles.get(session, Session.class);
        if (s == null) {
            return BAD_HANDLE;
        }
        TmDevice dev = TmDevice.of(s);
        if (dev == null) {
            return NO_TM;
        }
        byte[] reserve = dev.read(TmDevice.RESERVE);
        if (reserve == null) {
            return BicryptError.ERR_LOAD_KEY.value();
        }
        byte[] tmNumber = dev.number();
        if (!fits(number, numberLength, tmNumber.length)) {
            return MORE_DATA;
        }
        if (!dev.write(TmDevice.KEY, reserve)) {
            return BicryptError.ERR_WRITE_TM.value();
        }
        dev.delete(TmDevice.RESERVE);
        return CryptoLib.output(tmNumber, number, numberLength);
    }

    public static int cr_get_tm_number(long session, byte[] number, int[] numberLength) {
        Session s = Handles.get(session, Session.class);
        if (s == null) {
            return BAD_HANDLE;
        }
        TmDevice dev = TmDevice.of(s);
        return dev == null ? NO_TM : CryptoLib.output(dev.number(), number, numberLength);
    }

    /**
     * Новый генераторный ключ (GK_SIZE байт: метка 'G', случайные байты, контрольная сумма): в буфер
     * gk, если он задан, иначе на носитель сеанса с новыми узлами замены. Пароля носители заглушки
     * не поддерживают.
     */
    public static int cr_gen_gk(long session, String password, byte[] gk, int[] gkLength, byte[] number,
                                int[] numberLength) {
        Session s = Handles.get(session, Session.class);
        if (s == null) {
            return BAD_HANDLE;
        }
        byte[] value = block('G', Gost.random(Bicrypt.GK_SIZE - 5));
        if (gk != null) {
            return CryptoLib.output(value, gk, gkLength);
        }
        TmDevice dev = TmDevice.of(s);
        return dev == null ? NO_TM : writeGk(dev, value, number, numberLength);
    }

    /** Записывает генераторный ключ из буфера на носитель сеанса с новыми узлами замены. */
    public static int cr_gk_copy_tm(long session, byte[] gk, int gkLength, byte[] number, int[] numberLength) {
        Session s = Handles.get(session, Session.class);
        if (s == null) {
            return BAD_HANDLE;
        }
        TmDevice dev = TmDevice.of(s);
        if (dev == null) {
            return NO_TM;
        }
        if (unblock('G', gk, gkLength, Bicrypt.GK_SIZE - 5) == null) {
            return BicryptError.ERR_CRC_GKUZ.value();
        }
        return writeGk(dev, Arrays.copyOf(gk, gkLength), number, numberLength);
    }

    /** Узлы замены (UZ_SIZE байт): метка 'U', случайные байты, контрольная сумма. */
    private static int writeGk(TmDevice dev, byte[] gk, byte[] number, int[] numberLength) {
        byte[] tmNumber = dev.number();
        if (!fits(number, numberLength, tmNumber.length)) {
            return MORE_DATA;
        }
        if (!dev.write(TmDevice.GK, gk) || !dev.write(TmDevice.UZ, block('U', Gost.random(Bicrypt.UZ_SIZE - 5)))) {
            return BicryptError.ERR_WRITE_TM.value();
        }
        return CryptoLib.output(tmNumber, number, numberLength);
    }

    /** Генераторный ключ и узлы замены с носителя сеанса. */
    public static int cr_gk_read_tm(long session, byte[] gk, int[] gkLength, byte[] uz, int[] uzLength,
                                    byte[] number, int[] numberLength) {
        Session s = Handles.get(session, Session.class);
        if (s == null) {
            return BAD_HANDLE;
        }
        TmDevice dev = TmDevice.of(s);
        if (dev == null) {
            return NO_TM;
        }
        byte[] gkValue = dev.read(TmDevice.GK);
        if (gkValue == null) {
            return BicryptError.ERR_GK_READ.value();
        }
        byte[] uzValue = dev.read(TmDevice.UZ);
        if (uzValue == null) {
            return BicryptError.ERR_UZ_READ.value();
        }
        byte[] tmNumber = dev.number();
        boolean fit = fits(gk, gkLength, gkValue.length) & fits(uz, uzLength, uzValue.length)
                & fits(number, numberLength, tmNumber.length);
        if (!fit) {
            return MORE_DATA;
        }
        CryptoLib.output(gkValue, gk, gkLength);
        CryptoLib.output(uzValue, uz, uzLength);
        return CryptoLib.output(tmNumber, number, numberLength);
    }

    /** Ячейка ключа ТМ: то, что записал cr_write_tmkey (пустая ячейка - 0 байт). */
    public static int cr_read_tmkey(byte[] out, int[] outLength) {
        byte[] value = TmDevice.tm().read(TmDevice.TM_KEY);
        return CryptoLib.output(value == null ? new byte[0] : value, out, outLength);
    }

    public static int cr_write_tmkey(byte[] data, int length) {
        if (data == null || length < 0 || length > data.length) {
            return BicryptError.ERR_BAD_LEN.value();
        }
        return TmDevice.tm().write(TmDevice.TM_KEY, Arrays.copyOf(data, length))
                ? OK : BicryptError.ERR_WRITE_TM.value();
    }
}
