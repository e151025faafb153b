/*
 * Tests that the Profiler singleton writes its log to the file named by the profiler.file key of
 * profiler.settings, reading that file back after each writeLog. The first test adds packet
 * records, writes a raw list, then adds timings and writes averages. Both writes use one instance,
 * so the second log still holds the packet records. The second test loads Profiler in its own
 * class loader that hides profiler.settings.
 */
package ru.galtelin.profiler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Профилировщик пишет журнал в файл из profiler.settings. */
class ProfilerTest {

    /**
     * Loads profiler.settings through Profiler's class loader, so it reads the same file path the
     * profiler uses. It decodes the file as CP866.
     */
    private static String log() throws Exception {
        Properties prop = new Properties();
        try (InputStream in = Profiler.class.getClassLoader().getResourceAsStream("profiler.settings")) {
            prop.load(in);
        }
        return new String(Files.readAllBytes(Paths.get(prop.getProperty("profiler.file"))), Charset.forName("CP866"));
    }

    @Test
    void rawListThenAverageTime() throws Exception {
        Profiler profiler = Profiler.getInstance();
        // Byte 4 (7) shows up as the "I.7"/"O.7" prefix. Byte 12 (1) shows up as "Retcode: 1",
        // expected only for the input record. The length passed is 16, not the array's 20.
        byte[] packet = new byte[20];
        packet[4] = 7;
        packet[12] = 1;
        profiler.addValue("packets", new FPSULogRecord(DataType.FPSUInputData, packet, 16));
        profiler.addValue("packets", new FPSULogRecord(DataType.FPSUOutputData, packet, 16));
        profiler.writeLog(ProfilerOption.RawList);
        String raw = log();
        assertTrue(raw.startsWith("packets\r\nI.7:\tLength: 16\tRetcode: 1\tData:\t"), raw);
        assertTrue(raw.contains("O.7:\tLength: 16\tData:\t"), raw);

        profiler.addValue("sign", 10L);
        profiler.addValue("sign", 21L);
        profiler.writeLog(ProfilerOption.AverageTime);
        String average = log();
        // Expecting 15 for 10 and 21 means the average is truncated: (10 + 21) / 2 = 15 in integer
        // arithmetic.
        assertTrue(average.contains("sign\t15 mks\r\n"), average);
        // The packet records added before the first writeLog are still held by the singleton, and
        // the test expects them averaged as 0 mks.
        assertTrue(average.contains("packets\t0 mks\r\n"), average);
    }

    @Test
    void missingSettingsStillGivesInstance() throws Exception {
        URL classes = Profiler.class.getProtectionDomain().getCodeSource().getLocation();
        // The null parent makes this loader define its own Profiler from the classes location.
        // getResourceAsStream on a URLClassLoader goes through getResource, so the settings file
        // is seen as missing.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes}, null) {
            @Override
            public URL getResource(String name) {
                return "profiler.settings".equals(name) ? null : super.getResource(name);
            }
        }) {
            // Reflection is needed because the class from this loader is distinct from the test's
            // Profiler and cannot be cast to it.
            assertNotNull(loader.loadClass(Profiler.class.getName()).getMethod("getInstance").invoke(null));
        }
    }
}
