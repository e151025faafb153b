package ru.galtelin.fpsu;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import ru.galtelin.fpsu.enums.ICommandSet;
import ru.galtelin.fpsu.enums.RetCode;
import ru.galtelin.fpsu.exception.FpsuException;

/**
 * Класс соединения
 */
public class Connection {
    //--------------Описание заголовка пакета-----------------------------------

    //1. Максимально допустимая длина пакета(с учетом 2-х байт на длину данных)
    public static final int FPSU_PACKET_MAX_LENGTH = 64 * 1024;
    //2. Номер сигнатуры, указывает на какую структуру будет пытаться преобразовать данные сервер
    public static final int FPSU_PACKET_SIGNATURE_LENGTH = 4;
    //3. Длина заголовочной части пакета
    public static final int FPSU_PACKET_HEADER_LENGTH = 16;
    //4. Смещение чексуммы для тела заголовка
    public static final int FPSU_PACKET_HEADER_CRC_OFFSET = 0;
    //5. Смещение номера пакета для тела заголовка
    public static final int FPSU_PACKET_HEADER_NUMBER_OFFSET = 4;
    //6. Смещение номера сигнатуры для тела заголовка
    public static final int FPSU_PACKET_HEADER_SIGNATURE_OFFSET = 8;
    //7. Смещение номера команды для тела заголовка
    public static final int FPSU_PACKET_HEADER_COMMAND_OFFSET = 12;
    //8. Смещение кода ошибки приложения для тела заголовка
    public static final int FPSU_PACKET_HEADER_APPERROR_OFFSET = 12;
    //9. Смещение длины данных для тела заголовка
    public static final int FPSU_PACKET_HEADER_LENGTH_OFFSET = 14;
    //10. Смещение поля данных (всегда идет сразу после поля длины данных)
    public static final int FPSU_PACKET_DATA_OFFSET = 2 + 14;
    /**
     * One address serves every call; a new socket is opened per request.
     */
    private SocketAddress m_SocketAddress;
    private int m_ServerTimeOut;
    private int m_PacketNumber = 0;

    /**
     * Synchronized so that concurrent requests on the same Connection get distinct packet numbers.
     * Each call uses one number.
     */
    private synchronized int incrementPacketNumber() { // НЕ ПЕРЕСЕКАТЬСЯ!
        return m_PacketNumber++;
    }

    private byte[] m_Signature = new byte[FPSU_PACKET_SIGNATURE_LENGTH];

    private Connection() {
        ;
    }

    /**
     * Конструктор
     *
     * @param sign Сигнатура сервера
     * @param addr Адрес сервера
     * @param port Порт сервера
     * @param timeout Таймаут
     */
    public Connection(byte[] sign, String addr, int port, int timeout) throws FpsuException {
        bytesToBytes(sign, 0, m_Signature, 0, FPSU_PACKET_SIGNATURE_LENGTH);
        m_ServerTimeOut = timeout;
        m_SocketAddress = new InetSocketAddress(addr, port);
        // Numbering starts at 1, replacing the 0 from the field initializer.
        m_PacketNumber = 1;
    }

    //функция, рассматривающая два байта как short  (младший байт, старший байт), а затем записывающая его в массив начиная с ind
    public void shortToBytes(short value, byte[] retvalue, int ind) {
        // Little-endian: the value 0x1234 is written as 34 12.
        retvalue[0 + ind] = (byte) (value & 0xFF);
        retvalue[1 + ind] = (byte) ((value >> 8) & 0xFF);
    }

    //функция, записывающая int в четыре байта массива начиная с ind (младший байт первым)
    public void intToBytes(int value, byte[] retvalue, int ind) {
        retvalue[0 + ind] = (byte) (value & 0xFF);
        retvalue[1 + ind] = (byte) ((value >> 8) & 0xFF);
        retvalue[2 + ind] = (byte) ((value >> 16) & 0xFF);
        retvalue[3 + ind] = (byte) ((value >> 24) & 0xFF);
    }

    /**
     * Побайтно переносит значение из массива buf1, начиная с позиции s1, в
     * массив buf2 с позиции s2. Количество копируемых байт равно length. Новый
     * массив заполняется до нужной длины путем добавления байт с нулевыми
     * значениями.
     */
    public void bytesToBytes(byte[] buf1, int s1, byte[] buf2, int s2, int length) {
        int i;

        // Copies min(available, length) bytes and zero-fills the rest. A 3-byte source with length
        // 4 gives three copied bytes and one 0. If s1 is past the end, all bytes are zero.
        int valueLength = buf1.length - s1;
        if (valueLength > length) {
            valueLength = length;
        }
        for (i = 0; i < valueLength; i++) {
            buf2[i + s2] = buf1[i + s1];
        }
        for (; i < length; i++) {
            buf2[i + s2] = 0;
        }
    }

    /**
     * Сравнение двух массивов байт. Возвращается true, если все байты из
     * массивов равны и false во всех других случаях.
     */
    public boolean compareBytes(byte[] buf1, int s1, byte[] buf2, int s2, int length) {
        int i;

        // There are no bounds checks; callers must keep both ranges inside their arrays.
        for (i = 0; i < length; i++) {
            if (buf1[i + s1] != buf2[i + s2]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Передать и принять запрос
     *
     * @param f_command код протокола атрибута
     * @param outdata выходной массив байт
     * @param outdata_len длина выходного массива байт
     * @return Полученные данные
     */
    public ReceivedData sendReceive(ICommandSet f_command, byte[] outdata, int outdata_len) throws FpsuException {

        // Счетчик таймаутов: первые попытки пересоздают сокет, после восьмой - ошибка
        int flag_reset_connection = 0;

        // A fresh UDP socket is opened for every request and closed in the finally block.
        DatagramSocket socket;

        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(m_ServerTimeOut);
            socket.connect(m_SocketAddress);
        } catch (SocketException sockEx) {
            throw new FpsuException(RetCode.FPSU_EC_CONNECT, sockEx);
        }

        try {
            // Header layout: CRC 0-3, packet number 4-7, signature 8-11, command (in the request)
            // or status (in the reply) 12-13, data length 14-15, data from 16. All fields are
            // little-endian.
            byte[] sPacket = new byte[FPSU_PACKET_MAX_LENGTH]; // пакет отосланный
            byte[] rPacket = new byte[FPSU_PACKET_MAX_LENGTH]; // пакет полученный
            byte[] num = new byte[FPSU_PACKET_SIGNATURE_LENGTH]; // номер пакета ожидаемый
            int startNum = incrementPacketNumber();   // номер пакета
            short command = f_command.getValue(); // код команды

            // Формируем пакет
            intToBytes(startNum, sPacket, FPSU_PACKET_HEADER_NUMBER_OFFSET);
            // The reply is expected to carry the request number plus one, for example request 5
            // and reply 6.
            startNum++;
            intToBytes(startNum, num, 0);

            bytesToBytes(m_Signature, 0, sPacket, FPSU_PACKET_HEADER_SIGNATURE_OFFSET, FPSU_PACKET_SIGNATURE_LENGTH);
            shortToBytes(command, sPacket, FPSU_PACKET_HEADER_COMMAND_OFFSET);
            // Data longer than 65520 bytes does not fit into sPacket, and the copy below throws
            // ArrayIndexOutOfBoundsException.
            shortToBytes((short) outdata_len, sPacket, FPSU_PACKET_HEADER_LENGTH_OFFSET);
            bytesToBytes(outdata, 0, sPacket, FPSU_PACKET_DATA_OFFSET, outdata_len);
            // The CRC covers everything from the packet number to the end of the data, which is
            // outdata_len + 12 bytes. A 4-byte payload gives 16 bytes. It must be computed after
            // every other field is written.
            int icrc = CRC32.calculate(sPacket, FPSU_PACKET_HEADER_NUMBER_OFFSET, outdata_len + FPSU_PACKET_HEADER_LENGTH - FPSU_PACKET_HEADER_NUMBER_OFFSET, 0);
            intToBytes(icrc, sPacket, FPSU_PACKET_HEADER_CRC_OFFSET);

            // Отправляем пакет
            DatagramPacket sPack = new DatagramPacket(sPacket, outdata_len + FPSU_PACKET_HEADER_LENGTH);
            DatagramPacket rPack = new DatagramPacket(rPacket, FPSU_PACKET_MAX_LENGTH);

            // переприсоединение:
            byte data[], bcrc[], len[];
            // Each pass resends the same packet. A reply with a different packet number is ignored
            // and the request is sent again.
            while (true) {
                try {
                    socket.send(sPack);
                } catch (IOException ex) {
                    throw new FpsuException(RetCode.FPSU_EC_CONNECT, ex);
                }

                try {
                    socket.receive(rPack);
                } catch (SocketTimeoutException ex) {
                    // Timeouts 1 and 2 also recreate the socket, timeouts 3-7 only resend, and the
                    // 8th throws. That allows 8 sends in all.
                    flag_reset_connection++;
                    if (flag_reset_connection < 3) {
                        socket.disconnect();
                        socket.close();
                        try {
                            socket = new DatagramSocket();
                            socket.setSoTimeout(m_ServerTimeOut);
                            socket.connect(m_SocketAddress);
                        } catch (SocketException sockEx) {
                            throw new FpsuException(RetCode.FPSU_EC_CONNECT, sockEx);
                        }
                    }
                    if (flag_reset_connection < 8) {
                        continue;
                    }
                    throw new FpsuException(RetCode.FPSU_EC_CONNECT, ex);
                } catch (IOException ioEx) {
                    throw new FpsuException(RetCode.FPSU_EC_CONNECT, ioEx);
                }

                // Разбираем полученный пакет
                if (rPack.getLength() < FPSU_PACKET_HEADER_LENGTH) {
                    throw new FpsuException(RetCode.FPSU_EC_BAD_PACKET);
                }

                data = rPack.getData();

                bcrc = new byte[4];
                len = new byte[2];
                // The CRC is recomputed over the received bytes from offset 4 to the end of the
                // datagram.
                icrc = CRC32.calculate(data, FPSU_PACKET_HEADER_NUMBER_OFFSET, rPack.getLength() - FPSU_PACKET_HEADER_NUMBER_OFFSET, 0);

                intToBytes(icrc, bcrc, 0);
                // The expected data length is the datagram size minus the 16-byte header.
                shortToBytes((short) (rPack.getLength() - FPSU_PACKET_HEADER_LENGTH), len, 0);

                // Only the packet number selects the reply. Signature, CRC and length are checked
                // after the loop, and a mismatch there throws instead of retrying.
                if (compareBytes(num, 0, data, FPSU_PACKET_HEADER_NUMBER_OFFSET, FPSU_PACKET_SIGNATURE_LENGTH)) {
                    break;
                }
            }

            // Проверяем сигнатуру, контрольную сумму и длину данных
            if (compareBytes(m_Signature, 0, data, FPSU_PACKET_HEADER_SIGNATURE_OFFSET, FPSU_PACKET_SIGNATURE_LENGTH)
                    && compareBytes(bcrc, 0, data, FPSU_PACKET_HEADER_CRC_OFFSET, 4)
                    && compareBytes(len, 0, data, FPSU_PACKET_HEADER_LENGTH_OFFSET, 2)) {
                // Получаем код возврата
                int appError = data[FPSU_PACKET_HEADER_APPERROR_OFFSET + 1] & 0xFF;
                // The status is read from the same offset 12 that held the command in the request,
                // as an unsigned 16-bit value.
                appError = (appError << 8) + (data[FPSU_PACKET_HEADER_APPERROR_OFFSET] & 0xFF);

                return (new ReceivedData(appError, data, FPSU_PACKET_HEADER_LENGTH, rPack.getLength()));
            }

            throw new FpsuException(RetCode.FPSU_EC_BAD_PACKET);
        } finally {
            // This runs on every exit path, including exceptions, and closes whichever socket the
            // retry loop last created.
            socket.disconnect();
            socket.close();
        }
    }
}
