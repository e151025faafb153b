/*
 * Заглушка (stand-in) нативной криптобиблиотеки (bicr5/cms80, Bicr4): общий ключ, шифрование на
 * секретном ключе, сетевые ключи, шифрование в режиме SSL, HMAC. Методы вызывает JNI-мост
 * stubs/native/bridge.c; аргументы - как у мест вызова в src/main.
 */
package stub;

import java.io.File;
import java.nio.file.Files;

import org.bouncycastle.util.Arrays;

import ru.galtelin.crypto.exception.BicryptError;

import static stub.CryptoLib.BAD_HANDLE;
import static stub.CryptoLib.BAD_PARAM;
import static stub.CryptoLib.MORE_DATA;
import static stub.CryptoLib.OK;

/** Функции секретных ключей, сетевых ключей, режима SSL и HMAC. */
public final class CipherLib {

    static final int BAD_LEN = BicryptError.ERR_BAD_LEN.value();
    static final int BAD_CRYP = BicryptError.ERR_BAD_CRYP.value();
    static final int NET_KEY = BicryptError.ERR_NET_KEY.value();

    /** UKM общего ключа: одна на обе стороны, чтобы VKO дал им один ключ. */
    private static final byte[] DH_UKM = {1, 0, 0, 0, 0, 0, 0, 0};

    /** Алгоритм диверсификации упаковки ключа в cr_ssl_encrypt_key и cr_ssl_decrypt_data: CryptoPro. */
    private static final int CRYPTO_PRO = 2;

    private CipherLib() {
    }

    private static boolean badLength(byte[] buf, int len) {
        return buf == null || len < 0 || len > buf.length;
    }

    /** Общий ключ: VKO своего закрытого ключа и открытого ключа другой стороны. */
    public static int cr_load_pcrypt_key(long session, long privKey, long pubKey, int flags, long[] key) {
        PrivKey k = Handles.get(privKey, PrivKey.class);
        PubKey p = Handles.get(pubKey, PubKey.class);
        if (Handles.get(session, Session.class) == null || k == null || p == null) {
            return BAD_HANDLE;
        }
        if (Gost.is512(k.param()) != Gost.is512(p.param())) {
            return BAD_PARAM;
        }
        try {
            key[0] = Handles.put(new SecretKey(Gost.vko(k.param(), k.d, p.raw(), DH_UKM)));
            return OK;
        } catch (RuntimeException e) {
            return BAD_PARAM;
        }
    }

    /** Шифрование буфера: синхропосылка (8), шифртекст CFB, имитовставка (4) по синхропосылке и шифртексту. */
    public static int cr_buf_encode(long key, int flags, byte[] data, int length, byte[] out, int[] outLength) {
        SecretKey k = Handles.get(key, SecretKey.class);
        if (k == null) {
            return BAD_HANDLE;
        }
        if (badLength(data, length)) {
            return BAD_LEN;
        }
        byte[] iv = Gost.random(8);
        byte[] enc = Arrays.concatenate(iv, Gost.cfb(true, k.key, iv, data, 0, length));
        return CryptoLib.output(Arrays.concatenate(enc, Gost.mac(k.key, enc, 0, enc.length)), out, outLength);
    }

    /** Расшифрование буфера cr_buf_encode; измененный буфер отвергается (ERR_BAD_CRYP). */
    public static int cr_buf_decode(long key, byte[] data, int length, byte[] out, int[] outLength) {
        SecretKey k = Handles.get(key, SecretKey.class);
        if (k == null) {
            return BAD_HANDLE;
        }
        if (badLength(data, length)) {
            return BAD_LEN;
        }
        if (length < 12) {
            return BicryptError.ERR_NO_CRYP.value();
        }
        byte[] mac = Gost.mac(k.key, data, 0, length - 4);
        if (!Arrays.constantTimeAreEqual(mac, Arrays.copyOfRange(data, length - 4, length))) {
            return BAD_CRYP;
        }
        return CryptoLib.output(Gost.cfb(false, k.key, Arrays.copyOf(data, 8), data, 8, length - 12), out,
                outLength);
    }

    public static int cr_netkey_close(long key) {
        return Handles.remove(key, SecretKey.class) ? OK : BAD_HANDLE;
    }

    /** HMAC данных на секретном ключе с хэшем по букве (H, F - 32 байта, G - 64). */
    public static int cr_core_hmac_calc(long unused, long key, byte[] data, int length, int letter, byte[] hmac,
                                        int[] hmacLength) {
        SecretKey k = Handles.get(key, SecretKey.class);
        if (k == null) {
            return BAD_HANDLE;
        }
        if (badLength(data, length)) {
            return BAD_LEN;
        }
        if (Gost.digest(letter) == null) {
            return BAD_PARAM;
        }
        return CryptoLib.output(Gost.hmac(letter, k.key, data, 0, length), hmac, hmacLength);
    }

    /** Генераторная таблица (новый генераторный ключ) и таблица нод сети в файлы. */
    public static int cr_gen_netkey_table(long session, int net, int count, String tableFile, String nodeFile) {
        if (Handles.get(session, Session.class) == null) {
            return BAD_HANDLE;
        }
        if (net < 0 || count < 1 || count > 0xFFFF) {
            return BAD_PARAM;
        }
        NetKey table = new NetKey('G', net, count, Gost.random(32));
        try {
            Files.write(new File(tableFile).toPath(), table.write());
            Files.write(new File(nodeFile).toPath(), NetKey.nodeTable(table));
            return OK;
        } catch (Exception e) {
            return BicryptError.ERR_WRITE_FILE.value();
        }
    }

    /** Ключ ноды из генераторной таблицы, сверенный с таблицей нод, в файл path. */
    public static int cr_gen_enckey(long session, int net, int node, byte[] table, int tableLength,
                                    byte[] nodeTable, int nodeTableLength, String path) {
        if (Handles.get(session, Session.class) == null) {
            return BAD_HANDLE;
        }
        NetKey t = NetKey.read('G', table, tableLength);
        if (t == null) {
            return BicryptError.ERR_READ_NET_FILE.value();
        }
        if (t.net != net || node < 1 || node > t.node) {
            return BAD_PARAM;
        }
        NetKey key = new NetKey('E', net, node, NetKey.nodeKey(t.key, net, node));
        if (!NetKey.listed(nodeTable, nodeTableLength, key)) {
            return NET_KEY;
        }
        try {
            Files.write(new File(path).toPath(), key.write());
            return OK;
        } catch (Exception e) {
            return BicryptError.ERR_WRITE_FILE.value();
        }
    }

    /** Файл хранилища; без имени - хранилище по умолчанию в stub.home. */
    private static File storage(String name) {
        return name == null || name.isEmpty() ? new File(Gost.home("netkey"), "storage.key") : new File(name);
    }

    /** Установка ключа ноды, сверенного с таблицей нод, в хранилище. */
    public static int cr_install_netkey(long session, String keyFile, String nodeFile, String storageFile) {
        if (Handles.get(session, Session.class) == null) {
            return BAD_HANDLE;
        }
        byte[] key;
        byte[] nodes;
        try {
            key = Files.readAllBytes(new File(keyFile).toPath());
            nodes = Files.readAllBytes(new File(nodeFile).toPath());
        } catch (Exception e) {
            return BicryptError.ERR_OPEN_FILE.value();
        }
        NetKey k = NetKey.read('E', key, key.length);
        if (k == null) {
            return BicryptError.ERR_READ_NET_FILE.value();
        }
        if (!NetKey.listed(nodes, nodes.length, k)) {
            return NET_KEY;
        }
        try {
            Files.write(storage(storageFile).toPath(), new NetKey('S', k.net, k.node, k.key).write());
            return OK;
        } catch (Exception e) {
            return BicryptError.ERR_WRITE_FILE.value();
        }
    }

    /** Открытие ключа из файла хранилища (как cr_netbuf_load). */
    public static int cr_netfile_load(long session, String fileName, int flags, long[] key) {
        if (Handles.get(session, Session.class) == null) {
            return BAD_HANDLE;
        }
        byte[] buf;
        try {
            buf = Files.readAllBytes(storage(fileName).toPath());
        } catch (Exception e) {
            return BicryptError.ERR_OPEN_FILE.value();
        }
        return cr_netbuf_load(session, buf, buf.length, flags, key);
    }

    /** Открытие ключа из буфера: содержимое файла хранилища или ключ 32 байта; сеанс 0 допустим. */
    public static int cr_netbuf_load(long session, byte[] buf, int length, int flags, long[] key) {
        if (session != 0 && Handles.get(session, Session.class) == null) {
            return BAD_HANDLE;
        }
        if (badLength(buf, length)) {
            return BAD_LEN;
        }
        NetKey k = NetKey.read('S', buf, length);
        if (k == null && length != 32) {
            return NET_KEY;
        }
        key[0] = Handles.put(new SecretKey(k != null ? k.key : Arrays.copyOf(buf, 32)));
        return OK;
    }

    /** Шифрование на месте на новом сессионном ключе и синхропосылке (набор 0). */
    public static int cr_ssl_encrypt_data(long unused, byte[] data, int length, byte[] iv, byte[] sessionKey) {
        if (badLength(data, length) || iv.length < 8 || sessionKey.length < 32) {
            return BAD_LEN;
        }
        encrypt(data, length, 0, iv, sessionKey);
        return OK;
    }

    private static void encrypt(byte[] data, int length, int paramSet, byte[] iv, byte[] sessionKey) {
        byte[] key = Gost.random(32);
        byte[] sync = Gost.random(8);
        System.arraycopy(Gost.cfb(true, paramSet, key, sync, data, 0, length), 0, data, 0, length);
        System.arraycopy(sync, 0, iv, 0, 8);
        System.arraycopy(key, 0, sessionKey, 0, 32);
    }

    /** То же с набором параметров шифрования (EncryptionParamSet 0 или 3). */
    public static int cr_ssl_encrypt_data2(long unused, byte[] data, int length, int paramSet, byte[] iv,
                                           int[] ivLength, byte[] sessionKey, int[] sessionKeyLength, byte[] ctx,
                                           int[] ctxLength) {
        if (paramSet != 0 && paramSet != 3) {
            return BAD_PARAM;
        }
        if (badLength(data, length)) {
            return BAD_LEN;
        }
        if (iv.length < 8 || ivLength[0] < 8 || sessionKey.length < 32 || sessionKeyLength[0] < 32) {
            ivLength[0] = 8;
            sessionKeyLength[0] = 32;
            return MORE_DATA;
        }
        encrypt(data, length, paramSet, iv, sessionKey);
        ivLength[0] = 8;
        sessionKeyLength[0] = 32;
        ctxLength[0] = 0;
        return OK;
    }

    /** Упаковка сессионного ключа на открытый ключ X || Y набора set; {@code null}, если ключ не подходит. */
    private static byte[][] wrap(int set, byte[] recipient, byte[] sessionKey, int diversify) {
        if (!Gost.isKnownSet(set) || sessionKey == null || sessionKey.length != 32) {
            return null;
        }
        try {
            return Gost.sslWrap(set, recipient, sessionKey, diversify);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Упаковка сессионного ключа (CryptoPro): упакованный ключ (32), имитовставка (4), UKM (8) и
     * эфемерный ключ (64; ключ набора 512 бит не умещается - ERR_MORE_DATA).
     */
    public static int cr_ssl_encrypt_key(long unused, byte[] wrappedKey, byte[] mac, byte[] sessionKey, byte[] ukm,
                                         byte[] recipient, byte set, byte[] ephemeral) {
        byte[][] w = wrap(set, recipient, sessionKey, CRYPTO_PRO);
        if (w == null) {
            return BAD_PARAM;
        }
        if (ephemeral.length < w[0].length || ukm.length < 8 || wrappedKey.length < 32 || mac.length < 4) {
            return MORE_DATA;
        }
        System.arraycopy(w[0], 0, ephemeral, 0, w[0].length);
        System.arraycopy(w[1], 0, ukm, 0, 8);
        System.arraycopy(w[2], 0, wrappedKey, 0, 32);
        System.arraycopy(w[3], 0, mac, 0, 4);
        return OK;
    }

    /**
     * Упаковка сессионного ключа с алгоритмом диверсификации (DiversifyAlgSet 0-4): имитовставка, UKM,
     * эфемерный ключ (64 или 128), упакованный ключ; длина открытого ключа получателя -1 - по набору.
     */
    public static int cr_ssl_encrypt_key2(long unused, byte[] sessionKey, int sessionKeyLength, byte[] recipient,
                                          int recipientLength, int set, int diversify, byte[] mac, int[] macLength,
                                          byte[] ukm, int[] ukmLength, byte[] ephemeral, int[] ephemeralLength,
                                          byte[] wrappedKey, int[] wrappedKeyLength) {
        if (diversify < 0 || diversify > 4 || badLength(sessionKey, sessionKeyLength)
                || recipientLength >= 0 && badLength(recipient, recipientLength)) {
            return BAD_PARAM;
        }
        byte[][] w = wrap(set, recipientLength < 0 ? recipient : Arrays.copyOf(recipient, recipientLength),
                Arrays.copyOf(sessionKey, sessionKeyLength), diversify);
        if (w == null) {
            return BAD_PARAM;
        }
        byte[][] values = {w[3], w[1], w[0], w[2]};
        byte[][] outs = {mac, ukm, ephemeral, wrappedKey};
        int[][] lengths = {macLength, ukmLength, ephemeralLength, wrappedKeyLength};
        boolean fit = true;
        for (int i = 0; i < 4; i++) {
            fit &= outs[i] != null && outs[i].length >= values[i].length && lengths[i][0] >= values[i].length;
        }
        for (int i = 0; i < 4; i++) {
            if (fit) {
                System.arraycopy(values[i], 0, outs[i], 0, values[i].length);
            }
            lengths[i][0] = values[i].length;
        }
        return fit ? OK : MORE_DATA;
    }

    /**
     * Распаковка сессионного ключа закрытым ключом получателя и расшифрование данных на месте; ключ
     * не распаковался (не тот закрытый ключ, измененные параметры) - ERR_BAD_CRYP.
     */
    private static int decrypt(long privKey, byte[] mac, byte[] wrappedKey, byte[] ephemeral, byte[] ukm, byte[] iv,
                               byte[] data, int length, int diversify, int paramSet) {
        PrivKey k = Handles.get(privKey, PrivKey.class);
        if (k == null) {
            return BAD_HANDLE;
        }
        if (paramSet != 0 && paramSet != 3) {
            return BAD_PARAM;
        }
        if (badLength(data, length) || iv.length != 8 || mac.length != 4 || ukm.length != 8
                || wrappedKey.length != 32) {
            return BAD_LEN;
        }
        byte[] key = Gost.sslUnwrap(k.param(), k.d, ephemeral, ukm, wrappedKey, mac, diversify);
        if (key == null) {
            return BAD_CRYP;
        }
        System.arraycopy(Gost.cfb(false, paramSet, key, iv, data, 0, length), 0, data, 0, length);
        return OK;
    }

    /** Расшифрование в режиме SSL (упаковка CryptoPro, набор шифрования 0). */
    public static int cr_ssl_decrypt_data(long privKey, byte[] mac, byte[] wrappedKey, byte[] ephemeral, byte[] ukm,
                                          byte[] iv, byte[] data, int length) {
        return decrypt(privKey, mac, wrappedKey, ephemeral, ukm, iv, data, length, CRYPTO_PRO, 0);
    }

    /** Расшифрование в режиме SSL с длинами параметров, алгоритмом диверсификации и набором шифрования. */
    public static int cr_ssl_decrypt_data2(long privKey, byte[] mac, int macLength, byte[] wrappedKey,
                                           int wrappedKeyLength, byte[] ephemeral, int ephemeralLength, byte[] ukm,
                                           int ukmLength, byte[] iv, int ivLength, byte[] data, int length,
                                           int diversify, int paramSet, byte[] ctx, int[] ctxLength) {
        if (badLength(mac, macLength) || badLength(wrappedKey, wrappedKeyLength)
                || badLength(ephemeral, ephemeralLength) || badLength(ukm, ukmLength) || badLength(iv, ivLength)) {
            return BAD_LEN;
        }
        int result = decrypt(privKey, Arrays.copyOf(mac, macLength), Arrays.copyOf(wrappedKey, wrappedKeyLength),
                Arrays.copyOf(ephemeral, ephemeralLength), Arrays.copyOf(ukm, ukmLength), Arrays.copyOf(iv, ivLength),
                data, length, diversify, paramSet);
        if (result == OK) {
            ctxLength[0] = 0;
        }
        return result;
    }
}
