package com.torvano.insa.client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torvano.insa.client.StatsPublisher.Operator;

/**
 * Sends stats through StatsPublisher, configured by the test statistics.properties, and reads
 * the datagrams on the port that file names.
 */
public class StatsPublisherTest {

    /**
     * The port named in the test statistics.properties.
     */
    private static final int PORT = 19411;

    /**
     * Receives what StatsPublisher sends.
     */
    private static DatagramSocket collector;

    @BeforeClass
    public static void listen() throws IOException {
        // Bound once for the whole class, so datagrams from every test arrive here; if the port is
        // taken, every test fails.
        collector = new DatagramSocket(PORT);
        // With a timeout, receive throws SocketTimeoutException instead of blocking forever when a
        // stat that should come never does.
        collector.setSoTimeout(5000);
    }

    @AfterClass
    public static void close() {
        collector.close();
    }

    /**
     * Receives one datagram and reads it per the layout PublisherThread writes.
     *
     * @return the operator, id, value and source of the stat
     */
    private static Map<String, Object> receive() throws IOException {
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        collector.receive(packet);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, 0, packet.getLength()));
        // The leading short counts only the bytes after itself, so it is the packet length less
        // its own 2 bytes.
        assertEquals(packet.getLength() - 2, in.readShort());
        assertEquals(1, in.readShort());
        // The timestamp is in seconds; it may differ from now by up to 5 seconds.
        assertEquals(System.currentTimeMillis() / 1000, in.readLong(), 5);
        Map<String, Object> stat = new HashMap<String, Object>();
        stat.put("operator", in.readShort());
        while (in.available() > 0) {
            // Each field is one byte field number, one byte type and a short length, followed by
            // that many bytes of data.
            byte field = in.readByte();
            byte type = in.readByte();
            byte[] data = new byte[in.readShort()];
            in.readFully(data);
            Object value = type == PublisherThread.TYPE_INT ? (Object) ByteBuffer.wrap(data).getInt()
                : type == PublisherThread.TYPE_DOUBLE ? (Object) ByteBuffer.wrap(data).getDouble()
                : new String(data);
            // The field number indexes this list (1 id, 2 value, 3 source); a number above 3
            // throws.
            stat.put(Arrays.asList("", "id", "value", "source").get(field), value);
        }
        return stat;
    }

    /**
     * Checks the operator, id, value and source of a received stat.
     */
    private static void assertStat(int operator, String id, Object value, String source,
                                   Map<String, Object> stat) {
        // readShort values are stored boxed as Short, so the expected value must be a short too;
        // an Integer would never be equal.
        assertEquals((short) operator, stat.get("operator"));
        assertEquals(id, stat.get("id"));
        assertEquals(value, stat.get("value"));
        assertEquals(source, stat.get("source"));
    }

    /**
     * Sends under the current source: an int with an Operator and a double with a short code.
     * The id is not ASCII, so the fields after it read right only if its length is its bytes'.
     */
    @Test
    public void sendsUnderCurrentSource() throws IOException {
        StatsPublisher.setSource("web");
        StatsPublisher.send("café.visits", 3, Operator.INCREMENT);
        // The expected id goes through the platform charset, as receive decodes it, so the check
        // holds whatever that charset is.
        assertStat(1, new String("café.visits".getBytes()), 3, "web", receive());

        StatsPublisher.send("cart.value", 42.5, StatsPublisher.SET);
        assertStat(2, "cart.value", 42.5, "web", receive());
    }

    /**
     * A disabled named source sends nothing; an enabled one is sent with its own name.
     */
    @Test
    public void sendsForNamedSource() throws IOException {
        // If this disabled source sent anything, it would be the next datagram received and the
        // check below would fail on it.
        StatsPublisher.send("debug.hits", 1, Operator.INCREMENT, "sandbox");
        StatsPublisher.send("jobs.done", 7.0, StatsPublisher.TOTAL, "batch");
        assertStat(3, "jobs.done", 7.0, "batch", receive());
    }

    /**
     * setSource moves later sends to the new source, and its switch turns sending off and on.
     */
    @Test
    public void setSourceSwitchesSending() throws IOException {
        StatsPublisher.setSource("sandbox");
        // Nothing may arrive for this send, or the next receive would read "hidden" instead of
        // "shown".
        StatsPublisher.send("hidden", 1, Operator.INCREMENT);
        StatsPublisher.setSource("web");
        StatsPublisher.send("shown", 2, Operator.INCREMENT);
        assertStat(1, "shown", 2, "web", receive());
    }

    /**
     * A value in a bucket sends the original id and the name of the largest bound it reaches,
     * under the current source and for a named one.
     */
    @Test
    public void sendsBucketName() throws IOException {
        StatsPublisher.setSource("web");
        StatsPublisher.send("latency", 150, Operator.SET);
        // The two datagrams may arrive in either order, so their ids are compared as a set.
        assertEquals(new HashSet<Object>(Arrays.asList("latency", "latency.high")), receiveIds(2));
        StatsPublisher.send("latency", 7, Operator.SET, "batch");
        assertEquals(new HashSet<Object>(Arrays.asList("latency", "latency.mid")), receiveIds(2));
    }

    /**
     * Receives stats and collects their ids.
     *
     * @param count how many stats to receive
     * @return the ids
     */
    private static HashSet<Object> receiveIds(int count) throws IOException {
        HashSet<Object> ids = new HashSet<Object>();
        for (int i = 0; i < count; ++i) {
            ids.add(receive().get("id"));
        }
        return ids;
    }
}
