/*
 * Holds a command reply's status and a copy of the data bytes from start up to end, excluding end;
 * start greater than end raises IllegalArgumentException.
 */
package ru.galtelin.fpsu;

class ReceivedData {
    private int _Status;
    private byte[] _Data;

    ReceivedData(int status, byte[] data, int start, int end) {
        if (start > end) {
                throw new IllegalArgumentException("FpsuData: start > end");
        }

        this._Status = status;
        _Data = new byte[end - start];
        System.arraycopy(data, start, this._Data, 0, end - start);
    }

    public int getStatus() {
            return _Status;
    }

    public byte[] getData() {
            return _Data;
    }
}
