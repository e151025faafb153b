/*
 * Carries an FPSU result both as a RetCode and as its raw integer, and prefixes the message with a
 * fixed header. The integer constructors also accept codes the enum does not know, in which case
 * the RetCode is left null.
 */
package ru.galtelin.fpsu.exception;

import ru.galtelin.fpsu.enums.RetCode;

public class FpsuException extends Exception {

    private static final String MSG_HEADER = "FPSU: ";
    private RetCode _retCode;
    private int _code;

    public FpsuException(RetCode rc) {
        super(MSG_HEADER + rc.getInfo());
        this._retCode = rc;
        this._code = rc.getValue();
    }

    public FpsuException(RetCode rc, Throwable inner) {
        super(MSG_HEADER + rc.getInfo(), inner);
        this._retCode = rc;
        this._code = rc.getValue();
    }

    public FpsuException(int err) {
        // An unknown code gets fallback text that contains the number, so 50 yields the header,
        // the code phrase and 50.
        super(MSG_HEADER + (RetCode.get(err) != null ? RetCode.get(err).getInfo() : " Код ошибки: " + err));
        this._retCode = RetCode.get(err);
        this._code = err;
    }

    public FpsuException(int err, Throwable inner) {
        super(MSG_HEADER + (RetCode.get(err) != null ? RetCode.get(err).getInfo() : " Код ошибки: " + err), inner);
        this._retCode = RetCode.get(err);
        this._code = err;
    }

    /**
     * This is null when the exception was built from an integer that no RetCode matches;
     * getErrorCode still returns that integer.
     */
    public RetCode getError() {
        return _retCode;
    }

    public int getErrorCode() {
        return _code;
    }

}
