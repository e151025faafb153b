/*
 * Заглушка (stand-in): ключевой носитель ТМ (Touch Memory) или смарт-карта. Содержимое носителя -
 * файлы в каталоге stub.home/tm или stub.home/smartcard.
 */
package stub;

import java.io.File;
import java.nio.file.Files;

/**
 * Носитель: номер (8 байт), рабочий ключ ("key") и резервный ключ ("reserve") в формате
 * {@link KeyFile}, генераторный ключ ("gk", GK_SIZE байт) с узлами замены ("uz", UZ_SIZE байт),
 * ячейка ключа ТМ ("tmkey").
 */
public final class TmDevice {

    static final String KEY = "key";
    static final String RESERVE = "reserve";
    static final String GK = "gk";
    static final String UZ = "uz";
    static final String TM_KEY = "tmkey";

    private final File dir;

    private TmDevice(String sub) {
        dir = Gost.home(sub);
    }

    /** ТМ (ячейка ключа ТМ функций без сеанса тоже на ней). */
    public static TmDevice tm() {
        return new TmDevice("tm");
    }

    /** Носитель сеанса: ТМ в режиме 1, смарт-карта в режиме 4; {@code null} для файлового сеанса. */
    public static TmDevice of(Session session) {
        if (session.mode == 1) {
            return tm();
        }
        return session.mode == 4 ? new TmDevice("smartcard") : null;
    }

    /** Номер носителя; задается при первом обращении. */
    public synchronized byte[] number() {
        byte[] number = read("number");
        if (number == null) {
            number = Gost.random(8);
            write("number", number);
        }
        return number;
    }

    /** Содержимое ячейки или {@code null}, если ячейка пуста. */
    public byte[] read(String slot) {
        try {
            File f = new File(dir, slot);
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Записывает ячейку; {@code false} при ошибке записи. */
    public boolean write(String slot, byte[] value) {
        try {
            Files.write(new File(dir, slot).toPath(), value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Очищает ячейку. */
    public void delete(String slot) {
        new File(dir, slot).delete();
    }
}
