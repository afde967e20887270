/*
 * Stand-in for the statistics collector, the server that insa-client sends to; the real one
 * can't be had here. It listens on a UDP port (default 9411), reads each datagram in the layout
 * that PublisherThread writes and prints one line a stat.
 *
 * Run: java stubs/StatsCollector.java [port]
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;

/**
 * Prints each stat it receives as "v<version> source id op=<operator> value".
 */
public class StatsCollector {

    /**
     * Receives datagrams until the process is stopped.
     *
     * @param args the port to listen on, 9411 if none is given
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9411;
        DatagramSocket socket = new DatagramSocket(port);
        System.out.println("Stand-in collector listening on UDP port " + port);
        byte[] buffer = new byte[65535];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, 0, packet.getLength()));
            in.readShort();                    // length of what follows
            short version = in.readShort();
            in.readLong();                     // seconds since the epoch
            short operator = in.readShort();
            String id = null;
            String source = null;
            Object value = null;
            while (in.available() > 0) {
                byte field = in.readByte();
                byte type = in.readByte();
                byte[] data = new byte[in.readShort()];
                in.readFully(data);
                Object read = type == 3 ? (Object) ByteBuffer.wrap(data).getInt()
                    : type == 6 ? (Object) ByteBuffer.wrap(data).getDouble() : new String(data);
                if (field == 1) {
                    id = (String) read;
                } else if (field == 2) {
                    value = read;
                } else if (field == 3) {
                    source = (String) read;
                }
            }
            System.out.println("v" + version + " " + source + " " + id + " op=" + operator + " " + value);
        }
    }
}
