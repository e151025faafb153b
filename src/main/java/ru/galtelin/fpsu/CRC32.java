package ru.galtelin.fpsu;

/**
 * Контрольная сумма CRC-32 (полином 0xEDB88320) пакетов обмена с сервером.
 */
public final class CRC32 {

    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
            }
            TABLE[n] = c;
        }
    }

    private CRC32() {
    }

    /**
     * Вычисляет CRC-32 участка буфера, продолжая с ранее вычисленного значения.
     *
     * @param buf    Буфер.
     * @param offset Смещение начала участка.
     * @param length Длина участка.
     * @param crc    Предыдущее значение CRC-32 (0 для начала вычисления).
     * @return CRC-32.
     */
    public static int calculate(byte[] buf, int offset, int length, int crc) {
        int c = ~crc;
        for (int i = offset; i < offset + length; i++) {
            c = TABLE[(c ^ buf[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }
}
