/*
 * Заглушка (stand-in) нативной криптобиблиотеки (bicr5/cms80): загрузка, сеансы, хэш, параметры,
 * ДСЧ. Методы вызывает JNI-мост stubs/native/bridge.c; аргументы - как у мест вызова в src/main.
 */
package stub;

import java.io.File;
import java.nio.file.Files;

import ru.galtelin.crypto.exception.BicryptError;

/** Функции загрузки, сеанса, хэша, параметров и ДСЧ. */
public final class CryptoLib {

    static final int OK = BicryptError.ERR_OK.value();
    static final int BAD_HANDLE = BicryptError.ERR_BAD_HANDLE.value();
    static final int BAD_PARAM = BicryptError.ERR_BAD_PARAM.value();
    static final int MORE_DATA = BicryptError.ERR_MORE_DATA.value();

    /** Версия заглушки. */
    static final String VERSION = "Bicrypt stand-in 5.0";

    private CryptoLib() {
    }

    /** Копирует результат в выходной буфер или сообщает нужную длину (ERR_MORE_DATA). */
    static int output(byte[] value, byte[] out, int[] outLength) {
        if (out == null || outLength[0] < value.length || out.length < value.length) {
            outLength[0] = value.length;
            return MORE_DATA;
        }
        System.arraycopy(value, 0, out, 0, value.length);
        outLength[0] = value.length;
        return OK;
    }

    /** Заменяет содержимое выходной строки. */
    static void output(StringBuffer out, String value) {
        if (out != null) {
            out.setLength(0);
            out.append(value);
        }
    }

    public static int cr_init_multithread() {
        return OK;
    }

    public static int cr_load_bicr_dll(String path) {
        return new File(path).isDirectory() ? OK : BicryptError.ERR_LOAD_GRN_DLL.value();
    }

    public static int cr_get_version_info(StringBuffer version) {
        output(version, VERSION);
        return OK;
    }

    public static int cr_finalize() {
        Handles.clear();
        return OK;
    }

    public static int cr_init(int mode, String gkPath, String uzPath, String library, byte[] tmNumber,
                              int[] tmNumberLength, int[] initMode, long[] handle) {
        if (mode != 0 && mode != 1 && mode != 4) {
            return BAD_PARAM;
        }
        if (gkPath != null && !gkPath.isEmpty() && !new File(gkPath).isDirectory()) {
            return BicryptError.ERR_GK_READ.value();
        }
        if (uzPath != null && !uzPath.isEmpty() && !new File(uzPath).isDirectory()) {
            return BicryptError.ERR_UZ_READ.value();
        }
        if (initMode != null) {
            initMode[0] = mode;
        }
        handle[0] = Handles.put(new Session(mode, gkPath, uzPath));
        return OK;
    }

    public static int cr_uninit(long handle) {
        return Handles.remove(handle, Session.class) ? OK : BAD_HANDLE;
    }

    /** Подмешивает в ДСЧ соль из файла. */
    public static int cr_init_prnd(long handle, String fileName, int length) {
        if (Handles.get(handle, Session.class) == null) {
            return BAD_HANDLE;
        }
        try {
            Gost.RANDOM.setSeed(Files.readAllBytes(new File(fileName).toPath()));
            return OK;
        } catch (Exception e) {
            return BicryptError.ERR_OPEN_FILE.value();
        }
    }

    public static int cr_hash_open(long[] handle) {
        handle[0] = Handles.put(new HashCtx());
        return OK;
    }

    public static int cr_hash_calc(long handle, byte[] data, int length) {
        HashCtx hash = Handles.get(handle, HashCtx.class);
        if (hash == null) {
            return BAD_HANDLE;
        }
        if (length < 0 || length > data.length) {
            return BicryptError.ERR_BAD_LEN.value();
        }
        hash.update(data, length);
        return OK;
    }

    public static int cr_hash_return(long handle, byte[] out, int[] outLength) {
        HashCtx hash = Handles.get(handle, HashCtx.class);
        if (hash == null) {
            return BAD_HANDLE;
        }
        return output(hash.value(), out, outLength);
    }

    public static int cr_hash_close(long handle) {
        return Handles.remove(handle, HashCtx.class) ? OK : BAD_HANDLE;
    }

    public static int cr_set_param(long handle, int param, int value) {
        Param object = Handles.get(handle, Param.class);
        if (object == null) {
            return BAD_HANDLE;
        }
        return param == 1 && object.setParam(value) ? OK : BAD_PARAM;
    }

    public static int cr_get_param(long handle, int param, int[] value) {
        Param object = Handles.get(handle, Param.class);
        if (object == null) {
            return BAD_HANDLE;
        }
        if (param != 1) {
            return BAD_PARAM;
        }
        value[0] = object.param();
        return OK;
    }

    public static int cr_get32_random(long handle, byte[] out) {
        Gost.RANDOM.nextBytes(out);
        return OK;
    }
}
