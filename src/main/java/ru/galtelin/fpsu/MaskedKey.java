package ru.galtelin.fpsu;

import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.fpsu.exception.FpsuException;

/**
 *
 *   Базовый класс для замаскированной формы ключа ГОСТ 28147-89-ИТП.
 *   Ключ в замаскированной форме рекомендуется хранить и передавать только в виде
 *   маскированных ключевых данных ключа ГОСТ 28147-89-ИТП.
 */
public abstract class MaskedKey {
    /**
     * 
     * @return версия
     */
    public abstract byte[] getVersion();

    /**
     * 
     * @return серийный номер основного мастер-ключа
     */
    public abstract byte[] getSerial();

    /**
     * 
     * @return идентификационное поле основного мастер-ключа
     * @throws FpsuException {@link FpsuException}
     */
    public abstract String getIf10() throws FpsuException;

    /**
     * 
     * @return основной ключ
     */
    public abstract byte[] getKey();

    /**
     * 
     * @return информация о параметрическом наборе ключа ГОСТ 28147-89-ИТП
     */
    public abstract PublicKeyParamSet getPublicKeyParamSet();

    /**
     * 
     * @return идентификационное поле ключа
     * @throws FpsuException {@link FpsuException}
     */
    public abstract String getKeyIdent() throws FpsuException;

    /**
     * 
     * @return сериализованный массив байтов замаскированного ключа ГОСТ 28147-89-ИТП вида byte[]
     */
    public abstract byte[] getSerializedKey();
}
