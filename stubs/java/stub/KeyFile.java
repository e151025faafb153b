/*
 * Заглушка (stand-in): формат файла (буфера) закрытого ключа.
 */
package stub;

import java.util.Arrays;

/**
 * Закрытый ключ, защищенный секретом (паролем или установленным мастер-ключом):
 * 'K', признак КСБ-С, буква набора, длина идентификатора, идентификатор (CP866), соль 8 байт,
 * зашифрованный ключ (32 или 64 байта), имитовставка 4 байта. Ключ набора 256 бит с
 * идентификатором до 18 байт умещается в 66 байт.
 */
public final class KeyFile {

    private KeyFile() {
    }

    /** Ключ защиты из секрета и соли. */
    private static byte[] protection(byte[] secret, byte[] salt) {
        byte[] data = Arrays.copyOf(secret, secret.length + salt.length);
        System.arraycopy(salt, 0, data, secret.length, salt.length);
        return Gost.hash('F', data, 0, data.length);
    }

    /** Буфер ключа, защищенный секретом. */
    public static byte[] write(PrivKey key, byte[] secret) {
        byte[] ident = key.ident.getBytes(Gost.CP866);
        int len = Gost.coordLength(key.param());
        byte[] salt = Gost.random(8);
        byte[] out = new byte[4 + ident.length + 8 + len + 4];
        out[0] = 'K';
        out[1] = (byte) (key.ksb ? 1 : 0);
        out[2] = (byte) key.param();
        out[3] = (byte) ident.length;
        System.arraycopy(ident, 0, out, 4, ident.length);
        System.arraycopy(salt, 0, out, 4 + ident.length, 8);
        byte[] prot = protection(secret, salt);
        byte[] d = Gost.le(key.d, len);
        System.arraycopy(Gost.cfb(true, prot, salt, d, 0, len), 0, out, 12 + ident.length, len);
        byte[] mac = Gost.mac(prot, Arrays.copyOf(out, out.length - 4 - len), 0, out.length - 4 - len);
        byte[] dmac = Gost.mac(prot, d, 0, len);
        for (int i = 0; i < 4; i++) {
            out[out.length - 4 + i] = (byte) (mac[i] ^ dmac[i]);
        }
        return out;
    }

    /** Ключ из буфера или {@code null}, если буфер поврежден или секрет не тот. */
    public static PrivKey read(byte[] buf, byte[] secret) {
        try {
            if (buf[0] != 'K' || !Gost.isKnownSet(buf[2])) {
                return null;
            }
            int identLen = buf[3] & 0xFF;
            int len = Gost.coordLength(buf[2]);
            if (buf.length != 4 + identLen + 8 + len + 4) {
                return null;
            }
            byte[] salt = Arrays.copyOfRange(buf, 4 + identLen, 12 + identLen);
            byte[] prot = protection(secret, salt);
            byte[] d = Gost.cfb(false, prot, salt, buf, 12 + identLen, len);
            byte[] mac = Gost.mac(prot, buf, 0, buf.length - 4 - len);
            byte[] dmac = Gost.mac(prot, d, 0, len);
            for (int i = 0; i < 4; i++) {
                if (buf[buf.length - 4 + i] != (byte) (mac[i] ^ dmac[i])) {
                    return null;
                }
            }
            return new PrivKey(buf[2], Gost.fromLe(d, 0, len), new String(buf, 4, identLen, Gost.CP866),
                    buf[1] == 1);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
