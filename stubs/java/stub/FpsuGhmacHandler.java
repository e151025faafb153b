/*
 * Заглушка (stand-in): набор команд GHMACCommand (сигнатура "GHMA") сервера ФПСУ для stub.FpsuServer.
 * Форматы данных - как их пишут и читают GHMAC, GHMACKey и MaskedKey32/64.
 */
package stub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;

import ru.galtelin.fpsu.enums.GHMACCommand;
import ru.galtelin.fpsu.enums.RetCode;
import stub.FpsuServer.Reply;

/**
 * Сервер GHMAC: секретные ключи HMAC (32 байта, 64 для хэша G) хранятся у клиента только
 * замаскированными на мастер-ключе сервера (stub.FpsuMasking; буква набора - буква хэша H, T, F или G).
 */
public final class FpsuGhmacHandler implements FpsuServer.Handler {

    private final FpsuMasking masking = new FpsuMasking("GHMA-MK");

    @Override
    public Reply handle(short command, byte[] data) {
        if (command == GHMACCommand.CHECK_VERSION.getValue()) {
            return Reply.ok(FpsuMasking.VERSION.clone());
        } else if (command == GHMACCommand.GET_ID.getValue()) {
            return masking.info(data);
        } else if (command == GHMACCommand.GEN_GHMAC_KEY.getValue()) {
            return genKey(data);
        } else if (command == GHMACCommand.CALC_GHMAC.getValue() || command == GHMACCommand.CHECK_GHMAC.getValue()) {
            return ghmac(data, command == GHMACCommand.CHECK_GHMAC.getValue());
        } else if (command == GHMACCommand.DERIVE_KEY.getValue()) {
            return masking.remask(data);
        }
        return Reply.error(RetCode.EC_BAD_PARAM);
    }

    /** GEN_GHMAC_KEY: буква хэша, длина идентификатора (1 байт), идентификатор -> замаскированный ключ. */
    private Reply genKey(byte[] data) {
        String ident = FpsuMasking.ident(data);
        if (ident == null || Gost.digest(data[0]) == null) {
            return Reply.error(RetCode.EC_BAD_PARAM);
        }
        byte[] masked = masking.mask(Gost.random(data[0] == 'G' ? 64 : 32), data[0], ident);
        return masked == null ? Reply.error(RetCode.EC_BAD_LEN) : Reply.ok(masked);
    }

    /**
     * CALC_GHMAC: длина замаскированного ключа (2 байта), ключ, длина данных (2), данные -> HMAC
     * (32 или 64 байта). CHECK_GHMAC: то же, затем длина HMAC (2) и HMAC -> EC_OK или
     * EC_ERR_GHMAC_CHECK.
     */
    private Reply ghmac(byte[] data, boolean check) {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int keyLength = data.length >= 2 ? in.getShort(0) & 0xFFFF : data.length;
        int start = 4 + keyLength;
        int end = data.length >= start ? start + (in.getShort(start - 2) & 0xFFFF) : -1;
        int macStart = check ? end + 2 : end;
        int macLength = check && end >= 0 && data.length >= macStart ? in.getShort(end) & 0xFFFF : 0;
        if (end < 0 || data.length != macStart + macLength) {
            return Reply.error(RetCode.EC_BAD_LEN);
        }
        byte[] blob = Arrays.copyOfRange(data, 2, 2 + keyLength);
        byte[] key = masking.unmask(blob);
        if (key == null) {
            return Reply.error(RetCode.EC_BAD_IMI);
        }
        byte[] mac = Gost.hmac(FpsuMasking.param(blob), key, data, start, end - start);
        if (!check) {
            return Reply.ok(mac);
        }
        return MessageDigest.isEqual(mac, Arrays.copyOfRange(data, macStart, data.length))
                ? Reply.ok(new byte[0]) : Reply.error(RetCode.EC_ERR_GHMAC_CHECK);
    }
}
