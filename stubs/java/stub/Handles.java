/*
 * Заглушка (stand-in): таблица дескрипторов нативной криптобиблиотеки.
 */
package stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Одна таблица дескрипторов для всех заглушек: ненулевые long, освобождаемые при закрытии. */
public final class Handles {

    private static final Map<Long, Object> TABLE = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(0x10000);

    private Handles() {
    }

    /** Регистрирует объект и возвращает его дескриптор. */
    public static long put(Object value) {
        long handle = NEXT.incrementAndGet();
        TABLE.put(handle, value);
        return handle;
    }

    /** Объект по дескриптору или {@code null}, если дескриптора нет или объект другого типа. */
    public static <T> T get(long handle, Class<T> type) {
        Object value = TABLE.get(handle);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /** Освобождает дескриптор объекта заданного типа; {@code false}, если такого нет. */
    public static boolean remove(long handle, Class<?> type) {
        return get(handle, type) != null && TABLE.remove(handle) != null;
    }

    /** Освобождает все дескрипторы. */
    public static void clear() {
        TABLE.clear();
    }
}
