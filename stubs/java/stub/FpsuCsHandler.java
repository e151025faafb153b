/*
 * Заглушка (stand-in): набор команд CSCommand (сигнатура "CSGN") сервера облачной подписи ФПСУ для
 * stub.FpsuServer. Форматы данных - как их пишут и читают CloudSign, CSKeyPair и MaskedKey32/64.
 */
package stub;

import java.math.BigInteger;
import java.util.Arrays;

import ru.galtelin.fpsu.enums.CSCommand;
import ru.galtelin.fpsu.enums.RetCode;
import stub.FpsuServer.Reply;

/**
 * Сервер облачной подписи: закрытые ключи подписи хранятся у клиента только замаскированными на
 * мастер-ключе сервера (stub.FpsuMasking; ключ - d, big-endian, 32 или 64 байта).
 */
public final class FpsuCsHandler implements FpsuServer.Handler {

    private final FpsuMasking masking = new FpsuMasking("CSGN-MK");

    @Override
    public Reply handle(short command, byte[] data) {
        if (command == CSCommand.CHECK_VERSION.getValue()) {
            return Reply.ok(FpsuMasking.VERSION.clone());
        } else if (command == CSCommand.GET_ID.getValue()) {
            return masking.info(data);
        } else if (command == CSCommand.GEN_KEYPAIR.getValue()) {
            return genKeyPair(data);
        } else if (command == CSCommand.SIGN_DIGEST.getValue()) {
            return signDigest(data);
        } else if (command == CSCommand.DERIVE_KEY.getValue()) {
            return masking.remask(data);
        } else if (command == CSCommand.CLOUD_KEY.getValue()) {
            return cloudKey(data);
        }
        return Reply.error(RetCode.EC_BAD_PARAM);
    }

    /**
     * GEN_KEYPAIR: буква набора, длина идентификатора (1 байт), идентификатор -> открытый ключ
     * Бикрипт (256 байт) и замаскированный закрытый ключ.
     */
    private Reply genKeyPair(byte[] data) {
        String ident = FpsuMasking.ident(data);
        if (ident == null || !Gost.isKnownSet(data[0])) {
            return Reply.error(RetCode.EC_BAD_PARAM);
        }
        PrivKey key = PrivKey.generate(data[0], ident, false);
        byte[] masked = masking.mask(Gost.be(key.d, Gost.coordLength(data[0])), data[0], ident);
        if (masked == null) {
            return Reply.error(RetCode.EC_BAD_LEN);
        }
        return Reply.ok(org.bouncycastle.util.Arrays.concatenate(key.publicKey().bicr, masked));
    }

    /** SIGN_DIGEST: хэш (32 или 64 байта по набору ключа), замаскированный ключ -> подпись. */
    private Reply signDigest(byte[] data) {
        int set = FpsuMasking.param(data);
        if (!Gost.isKnownSet(set)) {
            return Reply.error(RetCode.EC_BAD_PARAM);
        }
        int len = Gost.coordLength(set);
        if (data.length != len + FpsuMasking.length(len)) {
            return Reply.error(RetCode.EC_BAD_LEN);
        }
        byte[] d = masking.unmask(Arrays.copyOfRange(data, len, data.length));
        return d == null ? Reply.error(RetCode.EC_BAD_IMI)
                : Reply.ok(Gost.sign(set, new BigInteger(1, d), Arrays.copyOf(data, len)));
    }

    /**
     * CLOUD_KEY: буква набора, имитовставка (4 байта), упакованный ключ (32), эфемерный открытый
     * ключ X || Y, UKM (8), замаскированный ключ -> сессионный ключ (32 байта), распакованный
     * закрытым ключом из замаскированного (VKO, упаковка CryptoPro).
     */
    private Reply cloudKey(byte[] data) {
        if (data.length == 0 || !Gost.isKnownSet(data[0])) {
            return Reply.error(RetCode.EC_BAD_PARAM);
        }
        int ukm = 37 + 2 * Gost.coordLength(data[0]);
        byte[] d = data.length > ukm + 8 ? masking.unmask(Arrays.copyOfRange(data, ukm + 8, data.length)) : null;
        byte[] sessionKey = d == null ? null : Gost.sslUnwrap(data[0], new BigInteger(1, d),
                Arrays.copyOfRange(data, 37, ukm), Arrays.copyOfRange(data, ukm, ukm + 8),
                Arrays.copyOfRange(data, 5, 37), Arrays.copyOfRange(data, 1, 5), 2);
        return sessionKey == null ? Reply.error(RetCode.EC_BAD_IMI) : Reply.ok(sessionKey);
    }
}
