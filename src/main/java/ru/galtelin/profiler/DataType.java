package ru.galtelin.profiler;

/**
 * Тип данных для записи при тестировании
 */
public enum DataType {
    /**
     * value() gives the numeric code. FPSULogRecord picks its prefix by the constant itself, not
     * by this code.
     */
    FPSUInputData(0),  //!< входные данные
    FPSUOutputData(1); //!< выходные данные

    private int _value;

    DataType(int value) {
        _value = value;
    }

    public int value() {
        return _value;
    }
}
