/*
 * Maps each command name to the 16-bit code that ICommandSet.getValue returns. The codes run from
 * 1 to 8 in declaration order.
 */
package ru.galtelin.fpsu.enums;

public enum CSCommand implements ICommandSet {
    CHECK_VERSION((short) 0x0001),
    SERVER_DEBUG((short) 0x0002),
    SERIAL((short) 0x0003),
    GET_ID((short) 0x0004),
    GEN_KEYPAIR((short) 0x0005),
    SIGN_DIGEST((short) 0x0006),
    DERIVE_KEY((short) 0x0007),
    CLOUD_KEY((short) 0x0008);

    /**
     * Fixed per constant by its constructor argument.
     */
    private final short _value;

    CSCommand(short value) {
        this._value = value;
    }

    @Override
    public short getValue() {
        return this._value;
    }
}
