/*
 * Заглушка (stand-in): закрытый ключ подписи за дескриптором.
 */
package stub;

import java.math.BigInteger;

/** Закрытый ключ ГОСТ Р 34.10 с идентификатором владельца. */
public final class PrivKey extends Param {

    /** Длина секрета, из которого выводится новый ключ. */
    public static final int SEED_SIZE = 16;

    public final BigInteger d;
    /** Секрет, из которого выведен ключ, или {@code null}, если ключ задан значением. */
    public final byte[] seed;
    public final String ident;
    /** Ключ КСБ-С: так помечен и каждый ключ набора KSB_S_B ('5'). */
    public final boolean ksb;

    public PrivKey(int set, BigInteger d, String ident, boolean ksb) {
        this(set, d, null, ident, ksb);
    }

    /** Ключ, выведенный из секрета (так его хранит {@link KeyFile}). */
    public PrivKey(int set, byte[] seed, String ident, boolean ksb) {
        this(set, Gost.privateFromSeed(set, seed), seed, ident, ksb);
    }

    private PrivKey(int set, BigInteger d, byte[] seed, String ident, boolean ksb) {
        super(set);
        this.d = d;
        this.seed = seed;
        this.ident = ident;
        this.ksb = ksb || set == '5';
    }

    /** Новый ключ набора параметров из случайного секрета. */
    public static PrivKey generate(int set, String ident, boolean ksb) {
        return new PrivKey(set, Gost.random(SEED_SIZE), ident, ksb);
    }

    /** Открытый ключ X || Y. */
    public byte[] publicRaw() {
        return Gost.publicRaw(param, d);
    }

    /** Открытый ключ этого ключа. */
    public PubKey publicKey() {
        return new PubKey(Gost.bicrKey(param, publicRaw(), Gost.expiry(), ksb), ident);
    }

    /** Подпись хэша. */
    public byte[] sign(byte[] hash) {
        return Gost.sign(param, d, hash);
    }

    /** Набор параметров меняется только на набор той же длины ключа. */
    @Override
    public boolean setParam(int value) {
        return Gost.is512(value) == Gost.is512(param) && super.setParam(value);
    }
}
