/*
 * Заглушка (stand-in): формат файла (буфера) закрытого ключа.
 */
package stub;

import java.util.Arrays;

/**
 * Закрытый ключ, защищенный секретом (паролем или установленным мастер-ключом):
 * 'K', буква набора (старший бит - признак КСБ-С), длина идентификатора, идентификатор (CP866),
 * соль 8 байт, зашифрованный секрет ключа ({@link PrivKey#SEED_SIZE} байт), имитовставка 4 байта.
 * Ключ с идентификатором до 32 байт умещается в 66 байт.
 */
public final class KeyFile {

    /** Длина заголовка, соли и имитовставки. */
    private static final int OVERHEAD = 3 + 8 + 4;

    private KeyFile() {
    }

    /** Ключ защиты из секрета и соли. */
    private static byte[] protection(byte[] secret, byte[] salt) {
        byte[] data = Arrays.copyOf(secret, secret.length + salt.length);
        System.arraycopy(salt, 0, data, secret.length, salt.length);
        return Gost.hash('F', data, 0, data.length);
    }

    /** Имитовставка заголовка и секрета ключа. */
    private static byte[] mac(byte[] prot, byte[] buf, byte[] seed) {
        int headLength = buf.length - 4 - seed.length;
        byte[] mac = Gost.mac(prot, buf, 0, headLength);
        byte[] smac = Gost.mac(prot, seed, 0, seed.length);
        for (int i = 0; i < 4; i++) {
            mac[i] ^= smac[i];
        }
        return Arrays.copyOf(mac, 4);
    }

    /** Буфер ключа, выведенного из секрета ({@link PrivKey#generate}), защищенный секретом. */
    public static byte[] write(PrivKey key, byte[] secret) {
        byte[] ident = key.ident.getBytes(Gost.CP866);
        int len = key.seed.length;
        byte[] salt = Gost.random(8);
        byte[] out = new byte[OVERHEAD + ident.length + len];
        out[0] = 'K';
        out[1] = (byte) (key.param() | (key.ksb ? 0x80 : 0));
        out[2] = (byte) ident.length;
        System.arraycopy(ident, 0, out, 3, ident.length);
        System.arraycopy(salt, 0, out, 3 + ident.length, 8);
        byte[] prot = protection(secret, salt);
        System.arraycopy(Gost.cfb(true, prot, salt, key.seed, 0, len), 0, out, 11 + ident.length, len);
        System.arraycopy(mac(prot, out, key.seed), 0, out, out.length - 4, 4);
        return out;
    }

    /** Ключ из буфера или {@code null}, если буфер поврежден или секрет не тот. */
    public static PrivKey read(byte[] buf, byte[] secret) {
        try {
            int set = buf[1] & 0x7F;
            int identLen = buf[2] & 0xFF;
            if (buf[0] != 'K' || !Gost.isKnownSet(set) || buf.length != OVERHEAD + identLen + PrivKey.SEED_SIZE) {
                return null;
            }
            byte[] salt = Arrays.copyOfRange(buf, 3 + identLen, 11 + identLen);
            byte[] prot = protection(secret, salt);
            byte[] seed = Gost.cfb(false, prot, salt, buf, 11 + identLen, PrivKey.SEED_SIZE);
            if (!Arrays.equals(mac(prot, buf, seed), Arrays.copyOfRange(buf, buf.length - 4, buf.length))) {
                return null;
            }
            return new PrivKey(set, seed, new String(buf, 3, identLen, Gost.CP866), (buf[1] & 0x80) != 0);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
