/*
 * Заглушка (stand-in): закрытый ключ подписи за дескриптором.
 */
package stub;

import java.math.BigInteger;

/** Закрытый ключ ГОСТ Р 34.10 с идентификатором владельца. */
public final class PrivKey extends Param {

    public final BigInteger d;
    public final String ident;
    /** Ключ КСБ-С. */
    public final boolean ksb;

    public PrivKey(int set, BigInteger d, String ident, boolean ksb) {
        super(set);
        this.d = d;
        this.ident = ident;
        this.ksb = ksb;
    }

    /** Новый ключ набора параметров. */
    public static PrivKey generate(int set, String ident, boolean ksb) {
        return new PrivKey(set, Gost.newPrivate(set), ident, ksb);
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
