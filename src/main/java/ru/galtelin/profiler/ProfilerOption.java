package ru.galtelin.profiler;

/**
 * В каком режиме писать данные
 */
public enum ProfilerOption {

    /**
     * value() gives the numeric code. serialize switches on the constant itself.
     */
    AverageTime(0), //!< в режиме подсчета средней длительности выполнения
    RawList(1);     //!< в режиме списка сырых записей

    private int _value;

    ProfilerOption(int value) {
        _value = value;
    }

    public int value() {
        return _value;
    }
}
