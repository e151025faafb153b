/*
 * Turns the Bicrypt library's numeric error codes into enum constants, each carrying a Russian
 * description, and looks constants up again by code. Each constant stores its code and text
 * through the constructor. A static block then indexes every constant by code in a TreeMap, which
 * lookup reads. BicryptException relies on lookup to turn a raw code into a message, and falls
 * back to the bare number when lookup returns null.
 */
package ru.galtelin.crypto.exception;

import java.util.TreeMap;

/** Типы ошибок библиотеки Бикрипт */
public enum BicryptError {
	/**
	 * The codes are not contiguous. 7, 36, 38 and 41, among others, have no constant, so lookup on
	 * them returns null.
	 */
	ERR_OK(0, "Ошибок нет"), // 0x0000
	ERR_MEM(1, "Недостаточно памяти"), // 0x0001
	ERR_BAD_SIGN(2, "Подпись неверна"), // 0x0002
	ERR_BAD_LEN(3, "Длина буфера неверна"), // 0x0003
	ERR_BAD_USER(4, "Номер пользователя неверен"), // 0x0004
	ERR_CRYDRV(5, "Ошибка платы Криптон"), // 0x0005
	ERR_INIT_CRYMASK(6, "Ошибка декодирования мастер-ключа"), // 0x0006
	ERR_NOT_SUPPORTED(8, "Не поддерживаемая функция"), // 0x0008
	ERR_CRC_SK_FILE(9, "Ошибка чтения файла с секретным ключом"), // 0x0009
	ERR_THREAD(10, "Ошибка многопоточности"), // 0x000A
	ERR_NO_SIGN(11, "Нет подписи"), // 0x000B
	ERR_OPEN_FILE(12, "Ошибка открытия файла"), // 0x000C
	ERR_OPEN_MK_FILE(13, "Ошибка открытия файла с мастер ключом"), // 0x000D
	ERR_OPEN_PUB(14, "Ошибка открытия файла с открытым ключом"), // 0x000E
	ERR_OPEN_SK_FILE(15, "Ошибка открытия файла с секретным ключом"), // 0x000F
	ERR_TOO_MANY(16, "Слишком большой буфер"), // 0x0010
	ERR_READ_SK_FILE(17, "Ошибка чтения файла с секретным ключом"), // 0x0011
	ERR_READ_MK_FILE(18, "Ошибка чтения файла с мастер-ключом"), // 0x0012
	ERR_SIGN_NO_REG(19, "Идентификатор подписи не зарегистрирован в базе"), // 0x0013
	ERR_BAD_SELFTEST(20,
			"Ошибка. Компьютер не соответствует требованиям библиотеки Бикрипт"), // 0x0014
	ERR_GK_READ(21, "Ошибка чтения главного ключа"), // 0x0015
	ERR_UZ_READ(22, "Ошибка чтения узлов замены"), // 0x0016
	ERR_CRC_GKUZ(23, "Ошибка контрольной суммы главного ключа"), // 0x0017
	ERR_GKUZ_PSW(24, "Главный ключ требует ввода пароля"), // 0x0018
	ERR_DSCH(25, "Не найден датчик случайных чисел"), // 0x0019
	ERR_CRC_TM(26, "Ошибка контрольных сумм при чтении таблетки"), // 0x001A
	ERR_LOAD_GRN_DLL(27, "Ошибка загрузки зависимых библиотек"), // 0x001B
	ERR_STOP(28, "Ошибка в процессе инициализации ПДСЧ"), // 0x001C
	ERR_TMDRV_NOT_FOUND(29, "Ошибка использования TM-устройства - нет драйвера TMDRV"), // 0x001D
	ERR_NO_TM_ATTACHED(30, "Не приложена таблетка к съемнику"), // 0x001E
	ERR_READ_TM(31, "Ошибка чтения TM"), // 0x001F
	ERR_BAD_PARAM(32, "Ошибка в параметрах функции"), // 0x0020
	ERR_BAD_HANDLE(33, "Используется некорректный хендл"), // 0x0021
	ERR_HANDLE_TYPE(34, "Использован ошибочный хендл"), // 0x0022
	ERR_WRITE_TM(35, "Ошибка работы с программным датчиком - требуется инициализация"), // 0x0023
	ERR_READ_NET_FILE(37, "Ошибка чтения файла сетевых ключей"), // 0x0025
	ERR_INIT(39, "Ошибка инициализации структуры - структура не проинициализована"), // 0x0027
	ERR_LOAD_KEY(40, "Ошибка загрузки ключа"), //0x0028
	ERR_NET_KEY(42, "Ошибка сетевого ключа"), //0x002A
	ERR_NO_CRYP(43, "Буфер незашифрован"), //0x002B
	ERR_BAD_CRYP(44, "Ошибка расшифрования буфера"), //0x002C
	ERR_FILE_KEY(45, "Ошибка файлового ключа"), //0x002D
	ERR_READ_FILE(46, "Ошибка чтения файла"), //0x002E
	ERR_WRITE_FILE(47, "Ошибка записи файла"), //0x002F
	ERR_COMPRESS(48, "Ошибка архивирования данных"), //0x0030
	ERR_MORE_DATA(49, "Ошибка. Длина буфера недостаточна"), //0x0031
	ERR_DEVICE_NOT_FOUND(101, "Ошибка сервера ЭП. Устройство не найдено"), //0x0065
	ERR_NO_SOCKET(102, "Ошибка сервера ЭП. Нет сокета"), //0x0066
	ERR_NO_RESOLVE(103, "Ошибка сервера ЭП. ERR_NO_RESOLVE"), //0x0067
	ERR_NO_RESPONSE(104, "Ошибка сервера ЭП. Нет отклика"), //0x0068
	ERR_BAD_PACKET(105, "Ошибка сервера ЭП. Неверная структура пакета"), //0x0069
	ERR_NO_TCPIP(106, "Ошибка сервера ЭП. Не поддерживается протокол TCPIP"), //0x006A
	ERR_NO_KEY(107, "Ошибка сервера ЭП. Ключ не найден"), //0x006B
	ERR_FPSU_BAD_PARAM(108, "Ошибка сервера ЭП. Некорректный параметр"), //0x006C
	ERR_DRIVER_INTERNAL(109, "Ошибка сервера ЭП. Внутренняя ошибка драйвера"), //0x006D
	ERR_TIMEOUT(110, "Ошибка сервера ЭП. Превышено время ожидания"), //0x006E
	ERR_BAD_VERSION(111, "Ошибка сервера ЭП. Некорректная версия"), //0x006F
	/**
	 * The trailing comments repeat each code in hex, for example 11110 = 0x2B66.
	 */
	ERR_NOT_USED_TMDRV(11110, "Ошибка драйвера TM"), //00002B66
	ERR_NOT_USED_DSCH(11111, "Ошибка ДСЧ"), //00002B67
	ERR_NOT_USED_GKUZ(11112, "Ошибка ГК, УЗ"), //00002B68
	ERR_FPSU_NOT_FOUND(11200, "Сервер ЭП не найден"), //00002BC0
	/**
	 * This code sits out of numeric order after 11200. Lookup is keyed by value, so declaration
	 * order does not affect it.
	 */
	ERR_UNSUPPORTED_ALGORITHM(317, "Обнаружена ошибка в задании параметров алгоритма ГОСТ-3410"); //0x0000013D

	/**
	 * Set once in the constructor and never changed afterwards, although the field is not declared
	 * final.
	 */
	private int _value;
	private String _info;

	/**
	 * The code is not checked here, so any int, including a duplicate, is accepted.
	 */
	private BicryptError(int value, String info) {
		_value = value;
		_info = info;
	}

	public int value() {
		return _value;
	}

	public String info() {
		return _info;
	}

	// ==== REVERSE LOOKUP ====

	private static TreeMap<Integer, BicryptError> _map = new TreeMap<Integer, BicryptError>();
	static {
		// This block runs after all constants have been constructed. _map is declared above it, so
		// it is already initialised. If two constants ever shared a code, the later one would
		// replace the earlier in the map. All current codes are distinct.
		for (BicryptError num : values()) {
			_map.put(num.value(), num);
		}
	}

	/**
	 * The int is boxed to an Integer key. Unknown codes give null rather than an exception:
	 * lookup(7) returns null, while lookup(317) returns ERR_UNSUPPORTED_ALGORITHM. Callers must
	 * check for null.
	 */
	public static BicryptError lookup(int value) {
		return _map.get(value);
	}
}
