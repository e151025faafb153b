/*
 * Заглушка (stand-in): структура подписи после данных в файле или буфере (BICS/BICZ).
 */
package stub;

import java.util.Arrays;

/**
 * Структура подписи в том виде, в каком ее пишет {@code BicryptFileSign.createFileSign}:
 * CRC (2 байта, младший первым), подпись, идентификатор (CP866), байт длины идентификатора, тэг
 * "BICS" (подпись 64 байта) или "BICZ" (128 байт). CRC считается по подписи и идентификатору.
 * Подписи стопкой: каждая покрывает все байты перед ней, номер 1 - последняя.
 */
public final class SignStruct {

    /** Начало структуры (длина подписанных ею данных). */
    public final int start;
    /** Длина структуры. */
    public final int length;
    public final byte[] sign;
    public final String ident;
    /** CRC структуры не сошлась. */
    public final boolean damaged;

    private SignStruct(int start, int length, byte[] sign, String ident, boolean damaged) {
        this.start = start;
        this.length = length;
        this.sign = sign;
        this.ident = ident;
        this.damaged = damaged;
    }

    /** CRC-16 как {@code BicryptFileSign.getCrc2}. */
    static int crc(byte[] buf, int off, int len) {
        int crc = 0x90F1;
        for (int i = 0; i < len; i++) {
            crc ^= buf[off + i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return ((crc ^ 0xFFFF) + 1) & 0xFFFF;
    }

    /** Структура для подписи 64 или 128 байт; {@code null}, если подпись или идентификатор не подходят. */
    public static byte[] build(byte[] sign, String ident) {
        byte[] id = ident == null ? new byte[0] : ident.getBytes(Gost.CP866);
        if ((sign.length != 64 && sign.length != 128) || id.length > 32) {
            return null;
        }
        byte[] out = new byte[2 + sign.length + id.length + 1 + 4];
        System.arraycopy(sign, 0, out, 2, sign.length);
        System.arraycopy(id, 0, out, 2 + sign.length, id.length);
        out[2 + sign.length + id.length] = (byte) id.length;
        System.arraycopy((sign.length == 64 ? "BICS" : "BICZ").getBytes(Gost.CP866), 0, out, out.length - 4, 4);
        int crc = crc(out, 2, sign.length + id.length);
        out[0] = (byte) crc;
        out[1] = (byte) (crc >> 8);
        return out;
    }

    /** Структура, которая кончается перед позицией {@code end}, или {@code null}, если ее там нет. */
    public static SignStruct parse(byte[] buf, int end) {
        if (end < 5 || end > buf.length) {
            return null;
        }
        String tag = new String(buf, end - 4, 4, Gost.CP866);
        int signLen = "BICS".equals(tag) ? 64 : "BICZ".equals(tag) ? 128 : 0;
        int identLen = buf[end - 5] & 0xFF;
        int length = 2 + signLen + identLen + 1 + 4;
        if (signLen == 0 || identLen > 32 || length > end) {
            return null;
        }
        int start = end - length;
        int crc = (buf[start] & 0xFF) | (buf[start + 1] & 0xFF) << 8;
        return new SignStruct(start, length, Arrays.copyOfRange(buf, start + 2, start + 2 + signLen),
                new String(buf, start + 2 + signLen, identLen, Gost.CP866),
                crc != crc(buf, start + 2, signLen + identLen));
    }
}
