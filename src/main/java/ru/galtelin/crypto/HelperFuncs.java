package ru.galtelin.crypto;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;

/**
 * Вспомогательные функции для работы с массивами байт и файлами.
 */
public final class HelperFuncs {

    private HelperFuncs() {
    }

    /**
     * Возвращает первые {@code length} байт массива.
     *
     * @param array  Исходный массив.
     * @param length Количество байт.
     */
    public static byte[] copyArray(byte[] array, int length) {
        byte[] result = new byte[length];
        System.arraycopy(array, 0, result, 0, length);
        return result;
    }

    /**
     * Возвращает массив длины {@code length}: обрезанный или дополненный нулями.
     *
     * @param array  Исходный массив.
     * @param length Новая длина.
     */
    public static byte[] resizeArray(byte[] array, int length) {
        byte[] result = new byte[length];
        System.arraycopy(array, 0, result, 0, Math.min(length, array.length));
        return result;
    }

    /**
     * Возвращает массив длины {@code length}: обрезанный или дополненный байтом {@code pad}.
     *
     * @param array  Исходный массив.
     * @param length Длина поля.
     * @param pad    Байт заполнения.
     */
    public static byte[] padTo(byte[] array, int length, byte pad) {
        byte[] result = new byte[length];
        int copied = Math.min(length, array.length);
        System.arraycopy(array, 0, result, 0, copied);
        for (int i = copied; i < length; i++) {
            result[i] = pad;
        }
        return result;
    }

    /**
     * Читает файл целиком.
     *
     * @param fileName Имя файла.
     * @throws BicryptException ERR_READ_FILE, если файл не удалось прочитать.
     */
    public static byte[] readFile(String fileName) throws BicryptException {
        InputStream in = null;
        try {
            in = new FileInputStream(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException ex) {
            throw new BicryptException(BicryptError.ERR_READ_FILE, ex.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Записывает массив в файл, заменяя его содержимое. Ошибка записи выводится в System.err.
     *
     * @param data     Данные.
     * @param fileName Имя файла.
     */
    public static void writeFile(byte[] data, String fileName) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            out.write(data);
        } catch (IOException ex) {
            System.err.println("Error write file " + fileName + ": " + ex.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Представляет массив байт шестнадцатеричной строкой.
     *
     * @param array     Массив байт; для {@code null} возвращается пустая строка.
     * @param upperCase Цифры A-F в верхнем регистре?
     * @param separate  Разделять байты пробелом?
     */
    public static String byteArrayToHexString(byte[] array, boolean upperCase, boolean separate) {
        if (array == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (separate && i > 0) {
                sb.append(' ');
            }
            sb.append(String.format(upperCase ? "%02X" : "%02x", array[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Читает строку из массива байт: не более {@code maxLength} байт с позиции {@code offset},
     * до первого нулевого байта.
     *
     * @param array     Массив байт.
     * @param offset    Смещение начала строки.
     * @param maxLength Наибольшая длина строки в байтах.
     * @param charset   Кодировка.
     * @throws BicryptException ERR_BAD_LEN, если диапазон выходит за пределы массива.
     */
    public static String byteArrayToString(byte[] array, int offset, int maxLength, Charset charset)
            throws BicryptException {
        if (array == null || offset < 0 || maxLength < 0 || offset + maxLength > array.length) {
            throw new BicryptException(BicryptError.ERR_BAD_LEN, "Диапазон вне массива");
        }
        int length = 0;
        while (length < maxLength && array[offset + length] != 0) {
            length++;
        }
        return new String(array, offset, length, charset);
    }
}
