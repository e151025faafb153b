/*
 * Ties numeric result codes to message text. A raw code is resolved back to its constant through a
 * map built once at class load. Some constants share a number, so a numeric lookup cannot tell
 * those apart.
 */
package ru.galtelin.fpsu.enums;

import java.util.HashMap;

public enum RetCode {

    /**
     * Success is code 0, and its message text is empty.
     */
    EC_OK(0, ""),
    EC_BAD_SIGN(2, "Подпись не верна"),
    EC_BAD_LEN(3, "Длина не верна"),
    EC_BAD_VERSION(11, "Неподдерживаемая версия клиента"),
    EC_BAD_KEY(12, "Ошибка ключа"),
    EC_NEED_ENCR(13, "Необходимо перешифрование"),
    EC_BAD_IMI(14, "Имитовставка не сошлась"),
    EC_BAD_PARAM(15, "Ошибочный параметр"),
    EC_ERR_NET_KEY(16, "Ошибка сетевого ключа"),
    EC_ERR_GHMAC_CHECK(17, "Ошибка проверки GHMAC"),
    EC_SIGN_NO_REG(19, "Пользователь не зарегистрирован"),

    EC_BAD_PARAM_CS(32, "Неверный входной параметр"),
    EC_BAD_VERSION_CS(71, "Неподдерживаемая версия клиента"),
    EC_BAD_ENCODING(72, "Ошибка кодировки"),

    /**
     * The values 109 to 111 are reused by later constants, so get never returns these three
     * constants.
     */
    ERR_DRIVER_INTERNAL(109, "Ошибка сервера ЭП. Внутренняя ошибка драйвера"),
    ERR_TIMEOUT(110, "Ошибка сервера ЭП. Превышено время ожидания"),
    ERR_BAD_VERSION(111, "Ошибка сервера ЭП. Некорректная версия"),

    FPSU_EC_DEVICE_NOT_FOUND(101, "Ошибка сервера ЭП. Устройство не найдено"),
    FPSU_EC_NO_SOCKET(102, "Ошибка сервера ЭП. Нет сокета"),
    FPSU_EC_NO_RESOLVE(103, "Ошибка сервера ЭП. ERR_NO_RESOLVE"),
    FPSU_EC_CONNECT(104, "Сервер ЭП не отвечает на запросы"),
    FPSU_EC_BAD_PACKET(105, "Ошибка связи с Сервером ЭП, протокол обмена ошибочен"),
    FPSU_EC_NO_TCPIP(106, "Ошибка сервера ЭП. Не поддерживается протокол TCPIP"),
    FPSU_EC_NO_KEY(107, "Ошибка сервера ЭП. Ключ не найден"),
    FPSU_EC_BAD_PARAM(108, "Ошибка сервера ЭП. Некорректный параметр"),
    FPSU_EC_DRIVER_INTERNAL(109, "Внутренняя ошибка драйвера"),
    FPSU_EC_TIMEOUT(110, "Сервер ЭП не отвечает (timeout)"),
    BICR_EC_BAD_VERSION(111, "Версия не поддерживается"),
    FPSU_EC_BAD_KEY_ID(112, "Ошибка сервера ЭП. Ключ сменился."),
    FPSU_EC_BAD_HASH_ALG(113, "Ошибка сервера ЭП. Алгоритм сменился."),
    FPSU_EC_NO_FPSU_ACK(120, "Нет ответа от ФПСУ");

    private final int _value;
    private final String _info;

    private RetCode(int value, String info) {
        this._value = value;
        this._info = info;
    }

    public int getValue() {
        return _value;
    }

    public String getInfo() {
        return _info;
    }

    /**
     * Filled once by the static block below and only read afterwards.
     */
    private static final HashMap<Integer, RetCode> lookup = new HashMap<>();

    static {
        for (RetCode rc : RetCode.values()) {
            // A later constant replaces an earlier one with the same value. For 109 the loop first
            // stores ERR_DRIVER_INTERNAL and then overwrites it with FPSU_EC_DRIVER_INTERNAL.
            lookup.put(rc.getValue(), rc);
        }
    }

    /**
     * Returns null for a code that no constant uses, for example get(1).
     */
    public static RetCode get(int error) {
        return lookup.get(error);
    }
}
