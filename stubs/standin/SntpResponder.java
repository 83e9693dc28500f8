/* Stand-in for the SNTP time server that NTPTrustedTime asks: a UDP responder on 127.0.0.1 answering with its clock plus a set offset. */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class SntpResponder implements AutoCloseable {
    private static final long OFFSET_1900_TO_1970 = (365L * 70 + 17) * 24 * 60 * 60;
    private final DatagramSocket socket;
    private final long offsetMillis;
    private volatile int requests;
    private volatile long lastSentMillis;

    /** Starts on 127.0.0.1 at a free port; answers tell the time as this machine's clock plus offsetMillis. */
    public SntpResponder(long offsetMillis) throws IOException {
        this.offsetMillis = offsetMillis;
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "sntp-responder");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                long received = System.currentTimeMillis() + offsetMillis;
                if (packet.getLength() < 48 || (buffer[0] & 7) != 3) {
                    continue; // not a client request
                }
                requests++;
                int version = (buffer[0] >> 3) & 7;
                System.arraycopy(buffer, 40, buffer, 24, 8); // originate = client's transmit time
                buffer[0] = (byte) (version << 3 | 4); // no leap warning, mode server
                // Unlike a real stratum-1 server, which fills in its reference identifier,
                // reference timestamp, root delay and dispersion, this answer leaves those fields
                // holding whatever bytes the request carried.
                buffer[1] = 1; // stratum: primary reference
                write(buffer, 32, received);
                lastSentMillis = System.currentTimeMillis() + offsetMillis;
                write(buffer, 40, lastSentMillis);
                socket.send(new DatagramPacket(buffer, 48, packet.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void write(byte[] buffer, int offset, long millis) {
        // Real servers fill the 32-bit fraction to their clock's resolution; here it carries only
        // whole milliseconds.
        long raw = (millis / 1000 + OFFSET_1900_TO_1970) << 32 | (millis % 1000) * 0x100000000L / 1000;
        for (int i = 7; i >= 0; i--, raw >>>= 8) {
            buffer[offset + i] = (byte) raw;
        }
    }

    /** "127.0.0.1:port", the form the ntp_server setting takes. */
    public String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public int requests() {
        return requests;
    }

    /** The time told in the last answer, in milliseconds since 1970. */
    public long lastSentMillis() {
        return lastSentMillis;
    }

    @Override
    public void close() {
        socket.close();
    }
}
