/*
 * Заглушка (stand-in): набор команд DSCommand (сигнатура "BICS") сервера подписи ФПСУ для stub.FpsuServer.
 * Форматы данных - как их пишут и читают ServerDS, DSInfo, FpsuKey, GKUZInfo и FPSUSoftwareVersion.
 */
package stub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import ru.galtelin.fpsu.enums.DSCommand;
import ru.galtelin.fpsu.enums.RetCode;
import stub.FpsuServer.Reply;

/**
 * Сервер подписи: нумерованные ключи (с 1), созданные при запуске, с идентификаторами
 * {@code FPSU-DS-<номер>}; связка ключей {@value #PK_BASE} из всех ключей; блок ГК и УЗ (780 байт),
 * случайный при запуске. Номер сборки задается: сервер сборки ниже 103 не знает команд LOAD_KEY2,
 * SIGN_DIGEST2 и CLOUD_KEY, и все его ключи набора B (старый LOAD_KEY набора не сообщает).
 */
public final class FpsuDsHandler implements FpsuServer.Handler {

    /** Имя связки ключей сервера. */
    public static final String PK_BASE = "sign.dat";

    private static final int NEW_BUILD = 103;
    private static final int ID_LENGTH = 33;
    private static final Charset CP1251 = Charset.forName("windows-1251");

    private final FpsuServer server;
    private final int build;
    private final PrivKey[] keys;
    private final Map<String, PrivKey[]> bases;
    private final byte[] gkuz = Gost.random(780);

    /**
     * Набор команд сервера сборки build; наборы параметров ключей 1, 2, ... - буквы sets (для
     * сборки ниже 103 - только 'B').
     */
    public FpsuDsHandler(FpsuServer server, int build, String sets) {
        this.server = server;
        this.build = build;
        keys = new PrivKey[sets.length()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = PrivKey.generate(build < NEW_BUILD ? 'B' : sets.charAt(i), "FPSU-DS-" + (i + 1), false);
        }
        bases = Collections.singletonMap(PK_BASE, keys);
    }

    /** Ключ с номером keyNo (с 1) или {@code null}. */
    public PrivKey key(int keyNo) {
        return keyNo >= 1 && keyNo <= keys.length ? keys[keyNo - 1] : null;
    }

    @Override
    public Reply handle(short command, byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        boolean old = build < NEW_BUILD;
        if (command == DSCommand.CHECK_VERSION.getValue()) {
            return Reply.ok(server.version(1, 0, build));
        } else if (command == DSCommand.LOAD_KEY.getValue() || command == DSCommand.LOAD_KEY2.getValue() && !old) {
            return loadKey(in, command == DSCommand.LOAD_KEY2.getValue());
        } else if (command == DSCommand.SIGN_DIGEST.getValue()) {
            return signDigest(in);
        } else if (command == DSCommand.SIGN_DIGEST2.getValue() && !old) {
            return signDigest2(in);
        } else if (command == DSCommand.CHECK_PKBASE.getValue()) {
            return checkPkBase(data);
        } else if (command == DSCommand.FIND_PK.getValue()) {
            return findPk(data);
        } else if (command == DSCommand.CHECK_DIGEST.getValue()) {
            return checkDigest(in, data);
        } else if (command == DSCommand.BICR_NET_COMMAND_LOAD_GKUZ.getValue()) {
            return Reply.ok(gkuz.clone());
        } else if (command == DSCommand.CLOUD_KEY.getValue() && !old) {
            return cloudKey(in, data);
        }
        return Reply.error(RetCode.EC_BAD_PARAM);
    }

    /** LOAD_KEY: номер ключа (2 байта) -> идентификатор (33 байта); LOAD_KEY2 - и буква набора. */
    private Reply loadKey(ByteBuffer in, boolean withSet) {
        PrivKey key = in.remaining() == 2 ? key(in.getShort(0)) : null;
        if (key == null) {
            return Reply.error(RetCode.EC_BAD_PARAM);
        }
        byte[] out = Arrays.copyOf(ident(key), withSet ? ID_LENGTH + 1 : ID_LENGTH);
        if (withSet) {
            out[ID_LENGTH] = (byte) key.param();
        }
        return Reply.ok(out);
    }

    /** SIGN_DIGEST: номер ключа (2 байта), хэш (32 байта) -> подпись. */
    private Reply signDigest(ByteBuffer in) {
        PrivKey key = in.remaining() == 34 ? key(in.getShort(0)) : null;
        if (key == null || Gost.is512(key.param())) {
            return Reply.error(RetCode.EC_BAD_PARAM);
        }
        return Reply.ok(key.sign(Arrays.copyOfRange(in.array(), 2, 34)));
    }

    /**
     * SIGN_DIGEST2: номер ключа (2 байта), длина хэша (2 байта), хэш, 33 байта, буква набора ->
     * длина подписи (2 байта), подпись, идентификатор (33 байта), буква набора.
     */
    private Reply signDigest2(ByteBuffer in) {
        int len = in.remaining() >= 4 ? in.getShort(2) : -1;
        PrivKey key = in.remaining() == 4 + len + ID_LENGTH + 1 ? key(in.getShort(0)) : null;
        if (key == null || in.get(in.remaining() - 1) != key.param()) {
            return Reply.error(RetCode.EC_BAD_PARAM);
        }
        if (len != Gost.coordLength(key.param())) {
            return Reply.error(RetCode.EC_BAD_LEN);
        }
        byte[] sign = key.sign(Arrays.copyOfRange(in.array(), 4, 4 + len));
        ByteBuffer out = ByteBuffer.allocate(2 + sign.length + ID_LENGTH + 1).order(ByteOrder.LITTLE_ENDIAN);
        out.putShort((short) sign.length).put(sign).put(ident(key)).put((byte) key.param());
        return Reply.ok(out.array());
    }

    /** CHECK_PKBASE: имя связки (33 байта) -> число ключей в ней (4 байта). */
    private Reply checkPkBase(byte[] data) {
        PrivKey[] base = data.length == ID_LENGTH ? bases.get(text(data, 0, CP1251)) : null;
        if (base == null) {
            return Reply.error(RetCode.EC_BAD_PARAM);
        }
        return Reply.ok(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(base.length).array());
    }

    /** FIND_PK: имя связки (33 байта), идентификатор (33 байта) -> номер ключа (4 байта). */
    private Reply findPk(byte[] data) {
        PrivKey[] base = data.length == 2 * ID_LENGTH ? bases.get(text(data, 0, CP1251)) : null;
        if (base == null) {
            return Reply.error(RetCode.EC_BAD_PARAM);
        }
        String ident = text(data, ID_LENGTH, Gost.CP866);
        for (PrivKey key : base) {
            if (key.ident.equals(ident)) {
                int keyNo = Arrays.asList(keys).indexOf(key) + 1;
                return Reply.ok(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(keyNo).array());
            }
        }
        return Reply.error(RetCode.EC_SIGN_NO_REG);
    }

    /** CHECK_DIGEST: идентификатор (33 байта), номер ключа (4 байта), хэш (32), подпись (64). */
    private Reply checkDigest(ByteBuffer in, byte[] data) {
        if (data.length != 133) {
            return Reply.error(RetCode.EC_BAD_LEN);
        }
        PrivKey key = key(in.getInt(ID_LENGTH));
        if (key == null || !key.ident.equals(text(data, 0, Gost.CP866))) {
            return Reply.error(RetCode.EC_SIGN_NO_REG);
        }
        boolean ok = !Gost.is512(key.param()) && Gost.verify(key.param(), key.publicRaw(),
                Arrays.copyOfRange(data, 37, 69), Arrays.copyOfRange(data, 69, 133));
        return ok ? Reply.ok(new byte[0]) : Reply.error(RetCode.EC_BAD_SIGN);
    }

    /**
     * CLOUD_KEY: буква набора, имитовставка (4 байта), упакованный ключ (32), эфемерный открытый
     * ключ X || Y, UKM (8), номер ключа (2) -> сессионный ключ (32 байта), распакованный закрытым
     * ключом сервера (VKO по набору из запроса, упаковка CryptoPro).
     */
    private Reply cloudKey(ByteBuffer in, byte[] data) {
        int ephemeral = data.length - 47;
        PrivKey key = ephemeral > 0 ? key(in.getShort(data.length - 2)) : null;
        if (key == null || !Gost.isKnownSet(data[0])) {
            return Reply.error(RetCode.EC_BAD_PARAM);
        }
        byte[] sessionKey = Gost.sslUnwrap(data[0], key.d, Arrays.copyOfRange(data, 37, 37 + ephemeral),
                Arrays.copyOfRange(data, 37 + ephemeral, 45 + ephemeral), Arrays.copyOfRange(data, 5, 37),
                Arrays.copyOfRange(data, 1, 5), 2);
        return sessionKey == null ? Reply.error(RetCode.EC_BAD_IMI) : Reply.ok(sessionKey);
    }

    /** Идентификатор ключа: 33 байта CP866, дополненные нулями. */
    private static byte[] ident(PrivKey key) {
        return Arrays.copyOf(key.ident.getBytes(Gost.CP866), ID_LENGTH);
    }

    /** Строка до первого нуля в 33 байтах с offset (имена связок - Cp1251, идентификаторы - CP866). */
    private static String text(byte[] data, int offset, Charset charset) {
        int end = offset;
        while (end < offset + ID_LENGTH - 1 && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, charset);
    }
}
