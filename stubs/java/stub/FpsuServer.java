/*
 * Заглушка (stand-in): сервер ФПСУ. UDP-сервер на 127.0.0.1 и свободном порту, говорящий в формате
 * пакетов ru.galtelin.fpsu.Connection; наборы команд - обработчики по сигнатуре (FpsuDsHandler - "BICS").
 */
package stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.galtelin.fpsu.CRC32;
import ru.galtelin.fpsu.enums.RetCode;

/**
 * Сервер ФПСУ. Пакет: CRC32 (байты 0-3, по байтам с 4-го до конца), номер пакета (4-7), сигнатура
 * (8-11), команда в запросе и код возврата в ответе (12-13), длина данных (14-15), данные с 16-го
 * байта; числа little-endian. Ответ несет номер запроса плюс один и ту же сигнатуру. Пакет с неверной
 * CRC, длиной или незнакомой сигнатурой остается без ответа.
 */
public final class FpsuServer implements AutoCloseable {

    /** Набор команд одной сигнатуры. */
    public interface Handler {
        /** Ответ на команду с данными запроса. */
        Reply handle(short command, byte[] data);
    }

    /** Ответ обработчика: код возврата и данные. */
    public static final class Reply {
        public final int status;
        public final byte[] data;

        private Reply(int status, byte[] data) {
            this.status = status;
            this.data = data;
        }

        /** Успешный ответ с данными. */
        public static Reply ok(byte[] data) {
            return new Reply(RetCode.EC_OK.getValue(), data);
        }

        /** Ответ с кодом ошибки без данных. */
        public static Reply error(RetCode code) {
            return new Reply(code.getValue(), new byte[0]);
        }
    }

    /** Порча ответов для проверки клиента. */
    public enum Fault {
        NONE, CRC, SIGNATURE
    }

    private static final int HEADER = 16;

    private final DatagramSocket socket;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private volatile Fault fault = Fault.NONE;
    private volatile int okPackets;
    private volatile int badPackets;

    /** Запускает сервер на 127.0.0.1 и свободном порту. */
    public FpsuServer() throws SocketException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "fpsu-stub-" + socket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    /** Подключает набор команд сигнатуры (4 символа: "BICS", "CSGN", "GHMA"). */
    public FpsuServer handle(String signature, Handler handler) {
        handlers.put(signature, handler);
        return this;
    }

    /** Адрес сервера. */
    public String host() {
        return socket.getLocalAddress().getHostAddress();
    }

    /** Порт сервера. */
    public int port() {
        return socket.getLocalPort();
    }

    /** Задает порчу следующих ответов. */
    public void setFault(Fault fault) {
        this.fault = fault;
    }

    @Override
    public void close() {
        socket.close();
    }

    /**
     * Ответ на CHECK_VERSION (28 байт): мажорный и минорный номера (0-1, 2-3), номер сборки (4-8) и
     * дата сборки (9-19) в CP866, счетчики верных (20-23) и плохих (24-27) пакетов.
     */
    public byte[] version(int major, int minor, int build) {
        ByteBuffer out = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
        out.putShort((short) major).putShort((short) minor);
        out.put(String.format(Locale.ROOT, "%-5d", build).getBytes(Gost.CP866));
        out.put("Dec 17 2026".getBytes(Gost.CP866));
        out.putInt(okPackets).putInt(badPackets);
        return out.array();
    }

    private void serve() {
        byte[] buf = new byte[64 * 1024];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException ex) {
                continue;
            }
            byte[] reply = answer(buf, packet.getLength());
            if (reply == null) {
                badPackets++;
                continue;
            }
            okPackets++;
            try {
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException ex) {
                badPackets++;
            }
        }
    }

    /** Ответный пакет или {@code null}, если запрос плохой. */
    private byte[] answer(byte[] in, int length) {
        ByteBuffer req = ByteBuffer.wrap(in, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        if (length < HEADER || req.getInt(0) != CRC32.calculate(in, 4, length - 4, 0)
                || (req.getShort(14) & 0xFFFF) != length - HEADER) {
            return null;
        }
        Handler handler = handlers.get(new String(in, 8, 4, Gost.CP866));
        if (handler == null) {
            return null;
        }
        byte[] data = Arrays.copyOfRange(in, HEADER, length);
        Reply r;
        try {
            r = handler.handle(req.getShort(12), data);
        } catch (RuntimeException ex) {
            r = Reply.error(RetCode.FPSU_EC_DRIVER_INTERNAL);
        }
        ByteBuffer out = ByteBuffer.allocate(HEADER + r.data.length).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0).putInt(req.getInt(4) + 1).put(in, 8, 4);
        out.putShort((short) r.status).putShort((short) r.data.length).put(r.data);
        byte[] reply = out.array();
        if (fault == Fault.SIGNATURE) {
            reply[8] ^= 0x20;
        }
        out.putInt(0, CRC32.calculate(reply, 4, reply.length - 4, 0));
        if (fault == Fault.CRC) {
            reply[0] ^= 1;
        }
        return reply;
    }
}
