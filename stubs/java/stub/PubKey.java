/*
 * Заглушка (stand-in): открытый ключ за дескриптором.
 */
package stub;

/** Открытый ключ в формате Бикрипт (256 байт) с идентификатором владельца. */
public final class PubKey extends Param {

    public final byte[] bicr;
    public final String ident;

    public PubKey(byte[] bicr, String ident) {
        super(bicr[255]);
        this.bicr = bicr.clone();
        this.ident = ident;
    }

    /** Открытый ключ X || Y. */
    public byte[] raw() {
        return Gost.rawFromBicr(bicr, param);
    }

    /** Проверка подписи хэша. */
    public boolean verify(byte[] hash, byte[] sign) {
        return Gost.verify(param, raw(), hash, sign);
    }

    @Override
    public boolean setParam(int value) {
        if (Gost.is512(value) != Gost.is512(param) || !super.setParam(value)) {
            return false;
        }
        bicr[255] = (byte) value;
        return true;
    }
}
