package ru.galtelin.profiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ru.galtelin.crypto.HelperFuncs;

/**
 * Профайлер для обмера скорости разных блоков приложения
 */
public class Profiler {

    /**
     * Neither the lazy creation nor the value map uses locking, so all calls are expected from one
     * thread.
     */
    private static Profiler ourInstance = null; //!< инстанс

    private Profiler() {
    }
    private String _logPath;
    private HashMap<String, List<Object>> _valuesMap = new HashMap<>(); //!< значения

    /**
     * Вернуть инстанс
     *
     * @return инстанс профайлера
     */
    public static Profiler getInstance() {
        if (ourInstance == null) {
            ourInstance = new Profiler();

            // Пробуем получить имя файла с логом из файла конфигурации
            try {
                // The log path comes from profiler.settings on the classpath, key profiler.file; a
                // missing key or file leaves the path null. An IOException is only printed, and the
                // instance is still returned.
                Properties prop = new Properties();
                InputStream in = null;
                try {
                    in = Profiler.class.getClassLoader().getResourceAsStream("profiler.settings");
                    if (in == null) {
                        throw new IOException("profiler.settings not found");
                    }
                    prop.load(in);
                    ourInstance.setPath(prop.getProperty("profiler.file"));

                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } catch (IOException ioEx) {
                System.err.println("Error get profiler properties: " + ioEx.getMessage());
            }
        }
        return ourInstance;
    }

    /**
     * Связать с файлом журналирования
     *
     * @param logPath путь к файлу журнала
     */
    public void setPath(String logPath) {
        _logPath = logPath;
    }

    /**
     * Добавить в словарь значение
     *
     * @param key ключ
     * @param value значение
     */
    public void addValue(String key, Object value) {
        // Values are grouped per key in call order. What is stored must suit the option later
        // given to writeLog: Long durations for AverageTime, FPSULogRecord objects for RawList.
        List<Object> lVals = _valuesMap.get(key);
        if (lVals == null) {
            lVals = new ArrayList<>();
            lVals.add(value);
            _valuesMap.put(key, lVals);
        } else {
            lVals.add(value);
        }
    }

    /**
     * Сериализовать
     *
     * @return сериализованные данные
     * @throws java.io.IOException
     */
    private byte[] serialize(ProfilerOption option) throws IOException {

        StringBuilder sBuf = new StringBuilder();
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            switch (option) {
                case AverageTime: {
                    // HashMap order, so keys appear in the output in no defined order.
                    for (Map.Entry<String, List<Object>> entry : _valuesMap.entrySet()) {
                        sBuf.append(entry.getKey()).append("\t");
                        long sumTime = 0;
                        for (Object l : entry.getValue()) {
                            // Non-Long values are left out of the sum but still counted in the
                            // divisor. For example, 10, 20 and a String give 30 / 3 = 10; the
                            // division truncates.
                            if (l instanceof Long) {
                                sumTime += (long) l;
                            }
                        }
                        // addValue never stores an empty list, so the divisor is at least 1.
                        sBuf.append(sumTime / entry.getValue().size()).append(" mks"); // mks = 10^-6 sec
                        sBuf.append("\r\n");
                    }
                    byteStream.write(sBuf.toString().getBytes("CP866"));
                    break;
                }
                case RawList: {
                    for (Map.Entry<String, List<Object>> entry : _valuesMap.entrySet()) {
                        byteStream.write((entry.getKey() + "\r\n").getBytes("CP866"));
                        for (Object obj : entry.getValue()) {
                            // Every value is cast, so any value that is not an FPSULogRecord
                            // throws ClassCastException.
                            byteStream.write(((FPSULogRecord) obj).getRecord());
                        }
                    }
                    break;
                }
            }

            return byteStream.toByteArray();

        } finally {
            byteStream.close();
        }
    }

    /**
     * Записать лог-файл
     *
     * @param option режим записи
     */
    public void writeLog(ProfilerOption option) {
        try {
            // The whole log is built in memory first, then written to the configured path in one
            // call.
            HelperFuncs.writeFile(serialize(option), _logPath);
        } catch (IOException ioEx) {
            System.err.println("Error write log file: " + ioEx.getMessage());
        }
    }
}
