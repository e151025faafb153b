package ru.galtelin.crypto.exception;

/** Исключение при работе с библиотекой Бикрипт */
public class BicryptException extends Exception {
	/** Код ошибки */
	private int _errorCode = 0;
	/** Сообщение об ошибке */
	private String _errorString = "";

	/**
	 * Конструктор
	 * 
	 * @param errorCode
	 *            Код ошибки
	 */
	public BicryptException(int errorCode) {
		_errorCode = errorCode;
		// An unknown code still gets a message, e.g. 7 gives "Ошибка Бикрипт #7".
		BicryptError error = BicryptError.lookup(errorCode);
		if (error == null) {
			_errorString = "Ошибка Бикрипт #" + errorCode;
		} else {
			_errorString = error.info();
		}
	}

	/**
	 * Конструктор
	 * 
	 * @param errorCode
	 *            Код ошибки
	 * @param errorString
	 *            Сообщение об ошибке
	 */
	public BicryptException(int errorCode, String errorString) {
		// errorString may be null or empty, and getMessage then falls back to the code.
		_errorCode = errorCode;
		_errorString = errorString;
	}

	/**
	 * Конструктор
	 * 
	 * @param error
	 *            Тип ошибки
	 */
	public BicryptException(BicryptError error) {
		// error must not be null, or this line throws NullPointerException.
		_errorCode = error.value();
		_errorString = error.info();
	}

	/**
	 * Конструктор
	 * 
	 * @param error
	 *            Тип ошибки
	 * @param errorString
	 *            Сообщение об ошибке
	 */
	public BicryptException(BicryptError error, String errorString) {
		_errorCode = error.value();
		_errorString = errorString;
	}

	/**
	 * Возвращает код ошибки
	 * 
	 * @return Код ошибки
	 */
	public int getError() {
		// Raw code, which may match no BicryptError constant.
		return _errorCode;
	}

	/**
	 * Возвращает описание ошибки
	 * 
	 * @return Описание ошибки
	 */
	@Override
	public String getMessage() {
		// Supplied text takes precedence over the enum's standard description.
		if ((_errorString != null) && (_errorString.length() > 0)) {
			return "Ошибка работы с библиотекой Бикрипт: '" + _errorString + "'";
		}

		// Reached only when the stored text is null or empty.
		BicryptError error = BicryptError.lookup(_errorCode);
		if (error == null) {
			return "Ошибка работы с библиотекой Бикрипт #'" + _errorCode + "'";
		}
		return "Ошибка работы с библиотекой Бикрипт: '" + error.info() + "'";
	}
}
