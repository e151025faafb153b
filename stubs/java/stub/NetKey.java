/*
 * Заглушка (stand-in): форматы файлов сетевых ключей (генераторная таблица, таблица нод, ключ ноды,
 * хранилище ключа).
 */
package stub;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Записи сетевых ключей. Числа - 4 байта big-endian, имитовставка - ГОСТ 28147-89 (4 байта) на ключе
 * записи по всем байтам до нее.
 * <ul>
 * <li>генераторная таблица: 'G', номер сети, число нод, генераторный ключ (32), имитовставка;</li>
 * <li>таблица нод: 'N', номер сети, число нод, для каждой ноды 1..n контрольное значение ее ключа (4);</li>
 * <li>ключ ноды ('E') и хранилище ключа ('S'): буква, номер сети, номер ноды, ключ (32), имитовставка.</li>
 * </ul>
 * Ключ ноды - первые 32 байта HMAC (ГОСТ Р 34.11-2012, 256) генераторного ключа от номеров сети и ноды.
 */
public final class NetKey {

    /** Длина записи генераторной таблицы, ключа ноды и хранилища. */
    static final int RECORD = 45;

    public final int tag;
    public final int net;
    /** Номер ноды; для генераторной таблицы - число нод. */
    public final int node;
    public final byte[] key;

    NetKey(int tag, int net, int node, byte[] key) {
        this.tag = tag;
        this.net = net;
        this.node = node;
        this.key = key;
    }

    /** Запись с имитовставкой. */
    byte[] write() {
        byte[] out = ByteBuffer.allocate(RECORD).put((byte) tag).putInt(net).putInt(node).put(key).array();
        System.arraycopy(Gost.mac(key, out, 0, RECORD - 4), 0, out, RECORD - 4, 4);
        return out;
    }

    /** Запись с буквой tag или {@code null}, если буфер - не такая запись или она повреждена. */
    static NetKey read(int tag, byte[] buf, int len) {
        if (len != RECORD || buf.length < RECORD || buf[0] != tag) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(buf, 1, RECORD - 1);
        NetKey k = new NetKey(tag, b.getInt(), b.getInt(), Arrays.copyOfRange(buf, 9, 41));
        byte[] mac = Gost.mac(k.key, buf, 0, RECORD - 4);
        return Arrays.equals(mac, Arrays.copyOfRange(buf, RECORD - 4, RECORD)) ? k : null;
    }

    /** Ключ ноды сети из генераторного ключа. */
    static byte[] nodeKey(byte[] generator, int net, int node) {
        byte[] id = ByteBuffer.allocate(8).putInt(net).putInt(node).array();
        return Arrays.copyOf(Gost.hmac('F', generator, id, 0, id.length), 32);
    }

    /** Контрольное значение ключа: имитовставка нулевого блока. */
    static byte[] check(byte[] key) {
        return Gost.mac(key, new byte[8], 0, 8);
    }

    /** Таблица нод сети для генераторной таблицы. */
    static byte[] nodeTable(NetKey table) {
        ByteBuffer b = ByteBuffer.allocate(9 + 4 * table.node).put((byte) 'N').putInt(table.net).putInt(table.node);
        for (int node = 1; node <= table.node; node++) {
            b.put(check(nodeKey(table.key, table.net, node)));
        }
        return b.array();
    }

    /** Есть ли ключ ноды в таблице нод: та же сеть, нода в таблице, контрольное значение совпадает. */
    static boolean listed(byte[] nodeTable, int len, NetKey nodeKey) {
        if (len < 9 || len > nodeTable.length || nodeTable[0] != 'N') {
            return false;
        }
        ByteBuffer b = ByteBuffer.wrap(nodeTable, 1, len - 1);
        int net = b.getInt();
        int count = b.getInt();
        if (net != nodeKey.net || len != 9 + 4L * count || nodeKey.node < 1 || nodeKey.node > count) {
            return false;
        }
        int off = 9 + 4 * (nodeKey.node - 1);
        return Arrays.equals(check(nodeKey.key), Arrays.copyOfRange(nodeTable, off, off + 4));
    }
}
