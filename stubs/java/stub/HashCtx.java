/*
 * Заглушка (stand-in): структура вычисления хэша (cr_hash_open).
 */
package stub;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.util.Memoable;

/** Промежуточное значение хэша; набор параметров - буква хэша H, T, F или G. */
public final class HashCtx extends Param {

    private Digest digest;

    public HashCtx() {
        super('H');
        digest = Gost.digest('H');
    }

    /** Новый набор начинает вычисление заново. */
    @Override
    public boolean setParam(int value) {
        Digest d = Gost.digest(value);
        if (d == null) {
            return false;
        }
        param = value;
        digest = d;
        return true;
    }

    public void update(byte[] data, int len) {
        digest.update(data, 0, len);
    }

    public int size() {
        return digest.getDigestSize();
    }

    /** Текущее значение хэша; вычисление можно продолжать. */
    public byte[] value() {
        Digest copy = (Digest) ((Memoable) digest).copy();
        byte[] out = new byte[copy.getDigestSize()];
        copy.doFinal(out, 0);
        return out;
    }
}
