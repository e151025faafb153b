/*
 * Maps each command name to the 16-bit code that ICommandSet.getValue returns. The codes run from
 * 1 to 7 in declaration order.
 */
package ru.galtelin.fpsu.enums;

public enum GHMACCommand implements ICommandSet {

    CHECK_VERSION((short) 0x0001),
    SERVER_DEBUG((short) 0x0002),
    CALC_GHMAC((short) 0x0003),
    CHECK_GHMAC((short) 0x0004),
    GET_ID((short) 0x0005),
    GEN_GHMAC_KEY((short) 0x0006),
    DERIVE_KEY((short) 0x0007);

    private final short _value;

    GHMACCommand(short value) {
        this._value = value;
    }

    @Override
    public short getValue() {
        return this._value;
    }
}
