/*
 * Заглушка (stand-in): открытый сеанс криптобиблиотеки (cr_init).
 */
package stub;

/** Сеанс: режим носителя (0 - файлы, 1 - ТМ, 4 - смарт-карта), пути ГК и УЗ, набор параметров. */
public final class Session extends Param {

    public final int mode;
    public final String gkPath;
    public final String uzPath;

    public Session(int mode, String gkPath, String uzPath) {
        super('B');
        this.mode = mode;
        this.gkPath = gkPath;
        this.uzPath = uzPath;
    }
}
