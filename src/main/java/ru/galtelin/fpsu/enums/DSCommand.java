/*
 * Maps each command name to the 16-bit code that ICommandSet.getValue returns. The codes are not
 * contiguous: none uses 7, and the last three are 0x16, 0x17 and 0x2C.
 */
package ru.galtelin.fpsu.enums;

public enum DSCommand implements ICommandSet {

    CHECK_VERSION((short) 0x0001),
    LOAD_KEY((short) 0x0002),
    SIGN_DIGEST((short) 0x0003),
    CHECK_PKBASE((short) 0x0004),
    FIND_PK((short) 0x0005),
    CHECK_DIGEST((short) 0x0006),
    /**
     * Code 8 directly follows code 6, since no constant takes 7.
     */
    BICR_NET_COMMAND_LOAD_GKUZ((short) 0x0008),
    LOAD_KEY2((short) 0x0016),
    SIGN_DIGEST2((short) 0x0017),
    CLOUD_KEY((short) 0x002C);

    private final short _value;

    DSCommand(short value) {
        this._value = value;
    }

    @Override
    public short getValue() {
        return this._value;
    }
}
