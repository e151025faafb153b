/*
 * Turns one packet into a CP866 log line: a header tagged "I." or "O." with byte 4 of the packet
 * and the length, plus, for input only, a return code read from bytes 12 and 13. The header is
 * followed by a copy of the first length bytes and then CR LF. Profiler in RawList mode writes
 * these bytes from getRecord.
 */
package ru.galtelin.profiler;

import java.io.UnsupportedEncodingException;

public class FPSULogRecord {

    /**
     * Данные записи
     */
    private byte[] m_Record;

    /**
     * Конструктор по умолчанию
     */
    private FPSULogRecord() {
    }

    /**
     * Конструктор
     *
     * @param dataType тип данных записи
     * @param data исходные данные
     * @param length длина данных
     */
    public FPSULogRecord(DataType dataType, byte[] data, int length) {
        try {
            StringBuilder sb = new StringBuilder();
            byte[] record_data;
            byte[] record_header;

            // A null dataType throws NullPointerException at this switch.
            switch (dataType) {
                case FPSUInputData: {
                    // Выделим данные нужной рахмерности
                    record_data = new byte[length];
                    // length must not exceed data.length, and data needs at least 14 bytes here (5
                    // on the output path), or arraycopy and indexing throw.
                    System.arraycopy(data, 0, record_data, 0, length);

                    // data[4] prints as a signed decimal, so 0xC8 shows as -56.
                    sb.append("I.").append(data[4]).append(":\t");
                    sb.append("Length: ").append(length).append("\t");
                    int appError = data[13];
                    // Little-endian 16-bit value with a signed high byte: data[12]=0xF4 and
                    // data[13]=0x01 give 256+244=500, while data[13]=0xFF gives -256+244=-12.
                    appError = (appError << 8) + (data[12] & 0xFF);
                    sb.append("Retcode: ").append(appError).append("\t");
                    sb.append("Data:\t");

                    // Получим заголовок записи
                    record_header = sb.toString().getBytes("CP866");

                    // Подготовим кусочек для вывода
                    m_Record = new byte[record_header.length + record_data.length + 2];

                    // header
                    System.arraycopy(record_header, 0, m_Record, 0, record_header.length);

                    // data
                    System.arraycopy(record_data, 0, m_Record, record_header.length, record_data.length);

                    // crlf
                    System.arraycopy(new byte[]{'\r', '\n'}, 0, m_Record, record_header.length + record_data.length, 2);
                    break;
                }
                case FPSUOutputData: {
                    record_data = new byte[length];
                    System.arraycopy(data, 0, record_data, 0, length);

                    // Same layout as the input path but with no Retcode field, so byte 4 is the
                    // only header byte read from data.
                    sb.append("O.").append(data[4]).append(":\t");
                    sb.append("Length: ").append(length).append("\t");
                    sb.append("Data:\t");

                    // Получим заголовок записи
                    record_header = sb.toString().getBytes("CP866");


                    // Подготовим кусочек для вывода
                    m_Record = new byte[record_header.length + record_data.length + 2];

                    // header
                    System.arraycopy(record_header, 0, m_Record, 0, record_header.length);

                    // data
                    System.arraycopy(record_data, 0, m_Record, record_header.length, record_data.length);

                    // crlf
                    System.arraycopy(new byte[]{'\r', '\n'}, 0, m_Record, record_header.length + record_data.length, 2);
                    break;
                }
            }

        } catch (UnsupportedEncodingException ex) {
            // m_Record is assigned only after encoding succeeds, so here it stays null and
            // getRecord returns null.
            System.err.println();
        }

    }

    /**
     * Результат сериализации записи
     *
     * @return байты записи
     */
    public byte[] getRecord() {
        // Returns the internal array itself, not a copy.
        return m_Record;
    }
}
