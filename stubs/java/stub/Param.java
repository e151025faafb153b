/*
 * Заглушка (stand-in): объект за дескриптором с набором параметров (cr_set_param/cr_get_param).
 */
package stub;

/** Сеанс, хэш или ключ: набор параметров - буква набора (параметр 1). */
public abstract class Param {

    /** Буква набора параметров. */
    protected int param;

    protected Param(int param) {
        this.param = param;
    }

    /** Буква набора параметров. */
    public int param() {
        return param;
    }

    /** Устанавливает набор параметров; {@code false}, если буква не подходит этому объекту. */
    public boolean setParam(int value) {
        if (!Gost.isKnownSet(value)) {
            return false;
        }
        param = value;
        return true;
    }
}
