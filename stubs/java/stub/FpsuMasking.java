/*
 * Заглушка (stand-in): мастер-ключ и замаскированные ключи серверов облачной подписи ("CSGN") и
 * GHMAC ("GHMA") для stub.FpsuServer. Форматы - как их читают MKeyInfo, MaskedKey32 и MaskedKey64.
 */
package stub;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import ru.galtelin.fpsu.enums.RetCode;
import stub.FpsuServer.Reply;

/**
 * Мастер-ключ сервера (ГОСТ 28147-89, 32 байта, номер 1) и маскирование ключей на нем.
 * Замаскированный ключ - 131 байт для ключа 32 байта и 167 для ключа 64 байта: версия 01 00 00,
 * 2 нулевых байта, серийный номер мастер-ключа (16), его идентификатор (10), ключ, упакованный на
 * мастер-ключе частями по 32 байта (упаковка CryptoPro, UKM - первые 8 байт серийного номера),
 * имитовставки упаковки (по 4 байта на часть), идентификатор ключа (32 байта CP866), даты создания и
 * окончания действия (по 12 байт, ddMMyyyyHHmm), 2 нулевых байта, буква набора параметров, нулевой
 * байт, имитовставка ГОСТ 28147-89 на мастер-ключе по всем предыдущим байтам (4). Ключ с
 * несовпавшей имитовставкой или чужим серийным номером не принимается.
 */
public final class FpsuMasking {

    /** Ответ на CHECK_VERSION. */
    public static final byte[] VERSION = {1, 0, 0, 0};

    private static final int IDENT = 32;
    private static final int KEY_OFFSET = 31;

    private final byte[] master = Gost.random(32);
    private final byte[] serial = Gost.random(16);
    private final byte[] if10;
    private final byte[] created = date(0);
    private final byte[] valid = date(5);

    /** Новый мастер-ключ с идентификатором name (до 10 байт CP866). */
    public FpsuMasking(String name) {
        if10 = Arrays.copyOf(name.getBytes(Gost.CP866), 10);
    }

    /**
     * GET_ID: номер мастер-ключа (4 байта) -> MKeyInfo (52 байта): флаг основного ключа, серийный
     * номер, идентификатор, даты создания и окончания действия, признак активности.
     */
    public Reply info(byte[] request) {
        if (request.length != 4 || request[0] != 1 || request[1] != 0) {
            return Reply.error(RetCode.EC_BAD_PARAM);
        }
        return Reply.ok(ByteBuffer.allocate(52).put((byte) 1).put(serial).put(if10).put(created).put(valid)
                .put((byte) 1).array());
    }

    /** Идентификатор из запроса создания ключа: буква набора, длина (1 байт), идентификатор CP866. */
    public static String ident(byte[] request) {
        return request.length >= 2 && request.length == 2 + (request[1] & 0xFF)
                ? new String(request, 2, request.length - 2, Gost.CP866) : null;
    }

    /** Буква набора параметров замаскированного ключа, стоящего в конце data. */
    public static int param(byte[] data) {
        return data.length > 6 ? data[data.length - 6] : 0;
    }

    /** Длина замаскированного ключа для ключа длины keyLength (32 или 64). */
    public static int length(int keyLength) {
        return keyLength == 64 ? 167 : 131;
    }

    /** Замаскированный ключ; {@code null}, если идентификатор длиннее 32 байт. */
    public byte[] mask(byte[] key, int param, String ident) {
        byte[] id = ident.getBytes(Gost.CP866);
        if (id.length > IDENT) {
            return null;
        }
        int parts = key.length / 32;
        ByteBuffer out = ByteBuffer.allocate(length(key.length)).put(VERSION, 0, 3).putShort((short) 0)
                .put(serial).put(if10);
        byte[][] wrapped = new byte[parts][];
        for (int i = 0; i < parts; i++) {
            wrapped[i] = Gost.wrap(master, ukm(), Arrays.copyOfRange(key, 32 * i, 32 * i + 32), 2);
            out.put(wrapped[i], 0, 32);
        }
        for (byte[] w : wrapped) {
            out.put(w, 32, 4);
        }
        out.put(Arrays.copyOf(id, IDENT)).put(date(0)).put(date(1)).putShort((short) 0).put((byte) param).put((byte) 0);
        return out.put(Gost.mac(master, out.array(), 0, out.position())).array();
    }

    /** Ключ из замаскированного ключа; {@code null}, если тот поврежден или замаскирован не здесь. */
    public byte[] unmask(byte[] blob) {
        int parts = blob.length == 167 ? 2 : blob.length == 131 ? 1 : 0;
        int end = blob.length - 4;
        if (parts == 0 || !Arrays.equals(serial, Arrays.copyOfRange(blob, 5, 21))
                || !MessageDigest.isEqual(Gost.mac(master, blob, 0, end), Arrays.copyOfRange(blob, end, blob.length))) {
            return null;
        }
        byte[] key = new byte[32 * parts];
        int macs = KEY_OFFSET + key.length;
        for (int i = 0; i < parts; i++) {
            byte[] wrapped = new byte[36];
            System.arraycopy(blob, KEY_OFFSET + 32 * i, wrapped, 0, 32);
            System.arraycopy(blob, macs + 4 * i, wrapped, 32, 4);
            byte[] part = Gost.unwrap(master, ukm(), wrapped, 2);
            if (part == null) {
                return null;
            }
            System.arraycopy(part, 0, key, 32 * i, 32);
        }
        return key;
    }

    /**
     * DERIVE_KEY: длина нового идентификатора (1 байт), идентификатор CP866, замаскированный ключ ->
     * тот же ключ, замаскированный с новым идентификатором.
     */
    public Reply remask(byte[] request) {
        int idLength = request.length > 0 ? request[0] & 0xFF : 0;
        byte[] key = request.length > 1 + idLength ? unmask(Arrays.copyOfRange(request, 1 + idLength, request.length)) : null;
        if (key == null) {
            return Reply.error(RetCode.EC_BAD_IMI);
        }
        byte[] blob = mask(key, param(request), new String(request, 1, idLength, Gost.CP866));
        return blob == null ? Reply.error(RetCode.EC_BAD_LEN) : Reply.ok(blob);
    }

    private byte[] ukm() {
        return Arrays.copyOf(serial, 8);
    }

    /** Дата через years лет от текущей: 12 байт ddMMyyyyHHmm. */
    private static byte[] date(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, years);
        return new SimpleDateFormat("ddMMyyyyHHmm").format(c.getTime()).getBytes(Gost.CP866);
    }
}
