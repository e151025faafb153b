/*
 * Заглушка (stand-in): открытый справочник (база) открытых ключей за дескриптором (cr_pkbase_*).
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Справочник открытых ключей. Файл: записи из 256 байт ключа Бикрипт, 32 байт идентификатора
 * (CP866, дополнен нулями) и {@code commentLen} байт комментария (дополнен нулями); в конце может
 * стоять 16 байт {@code ****dd.MM.yy****}, которые пишет {@code BicryptBOK(list, true)}.
 */
public final class PkBase {

    /** Запись справочника: ключ, идентификатор и комментарий. */
    static final class Record {
        final byte[] key;
        final String ident;
        final byte[] comment;

        Record(byte[] key, String ident, byte[] comment) {
            this.key = key;
            this.ident = ident;
            this.comment = comment;
        }
    }

    final int commentLen;
    final boolean writable;
    final List<Record> records = new ArrayList<>();
    /** Номер записи, которую вернет следующий cr_pkbase_findnext. */
    int next;

    PkBase(int commentLen, boolean writable) {
        this.commentLen = commentLen;
        this.writable = writable;
    }

    /** Справочник из содержимого файла или {@code null}, если это не справочник. */
    static PkBase parse(byte[] data, int commentLen, boolean writable) {
        int recLen = 288 + commentLen;
        int len = data.length;
        if (len % recLen == 16 && new String(data, len - 16, 16, Gost.CP866).matches("\\*{4}.{8}\\*{4}")) {
            len -= 16;
        }
        if (len % recLen != 0) {
            return null;
        }
        PkBase base = new PkBase(commentLen, writable);
        for (int off = 0; off < len; off += recLen) {
            byte[] key = Arrays.copyOfRange(data, off, off + 256);
            if (!Gost.isKnownSet(key[255])) {
                return null;
            }
            base.records.add(new Record(key, zString(data, off + 256, 32),
                    Arrays.copyOfRange(data, off + 288, off + recLen)));
        }
        return base;
    }

    /** Строка CP866 до первого нулевого байта в поле. */
    static String zString(byte[] data, int off, int max) {
        int len = 0;
        while (len < max && data[off + len] != 0) {
            len++;
        }
        return new String(data, off, len, Gost.CP866);
    }

    /** Содержимое файла справочника. */
    byte[] content() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Record r : records) {
            out.write(r.key, 0, 256);
            out.write(Arrays.copyOf(r.ident.getBytes(Gost.CP866), 32), 0, 32);
            out.write(r.comment, 0, commentLen);
        }
        return out.toByteArray();
    }

    /** Запись по идентификатору или {@code null}. */
    Record find(String ident) {
        for (Record r : records) {
            if (r.ident.equals(ident)) {
                return r;
            }
        }
        return null;
    }

    /** Добавляет запись; запись с тем же идентификатором заменяется. */
    void put(Record record) {
        Record old = find(record.ident);
        if (old != null) {
            records.set(records.indexOf(old), record);
        } else {
            records.add(record);
        }
    }
}
