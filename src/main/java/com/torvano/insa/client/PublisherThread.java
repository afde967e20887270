/*
 * Sends statistic records as UDP datagrams from a background thread. Callers hand maps to enqueue,
 * which puts them on a queue; run takes them one at a time, encodes each with toDatagram and sends
 * it from one socket bound to a random local port. The target host and port are static, so every
 * instance shares them, and they are read each time a packet is built. If no host was set, run
 * falls back to the local host. Send and encoding failures are logged, and the loop goes on.
 */
package com.torvano.insa.client;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class PublisherThread extends Thread {
    /* protocol version */
    public static final short VERSION  = 1;

    /* field IDs */
    public static final byte  ID       = 1;
    public static final byte  VALUE    = 2;
    public static final byte  SOURCE   = 3;
    
    /* types */
    public static final byte  TYPE_STRING = 1;
    public static final byte  TYPE_SHORT  = 2;
    public static final byte  TYPE_INT    = 3;
    public static final byte  TYPE_LONG   = 4;
    public static final byte  TYPE_DOUBLE = 6;
    
    /* lengths */
    public static final byte LEN_SHORT = 2;
    public static final byte LEN_INT   = 4;
    public static final byte LEN_DOUBLE = 8;

    private static final Logger LOG = Logger.getLogger("insa");
    /**
     * InetAddress for the listener.
     */
    private static InetAddress host;
        
    /**
     * Port on above node to send to.
     */
    private static int port;

    /**
     * The queue has no capacity limit, so put in enqueue never waits for space. Each map needs the
     * keys id, value, operator and source.
     */
    private LinkedBlockingQueue<Map> queue = new LinkedBlockingQueue<Map>();


    /**
     * Constructor - use default InetAddress and port.
     */
    public PublisherThread() {
        // Nothing
    }

    public static void setPort(int port) {
        PublisherThread.port = port;
    }

    /**
     * If the name cannot be resolved, the error is only logged and the previous host is kept, so
     * run may still fall back to the local host.
     */
    public static void setHost(String hst) {
        try {
            PublisherThread.host = InetAddress.getByName(hst);
        }
        catch( Exception e ) {
            LOG.error("Cannot resolve host [" + hst + "]: " + e);
        }
    }

        
    public void run() {
        // Load default host address unless one was configured
        if (PublisherThread.host == null) {
            try {
               PublisherThread.host = InetAddress.getLocalHost();
            }
            catch( UnknownHostException e ) {
                LOG.error( "Unable to determine host: " + e);
            }
        }
        
        DatagramSocket socket = null;
        try {
            // Use a random local port
            socket = new DatagramSocket();
        }
        catch( SocketException e ) {
            LOG.fatal( "Error opening UDP socket: " + e);
        }

        Map map = null;        
        while( true ) {
            try {
                // The 60 second timeout returns null when nothing arrives, and that pass sends
                // nothing.
                map = queue.poll(60, TimeUnit.SECONDS);                
            }
            catch( InterruptedException e ) {
                LOG.warn("Read from queue interrupted: " + e);
            }

            if( map != null ) {
                try {
                    DatagramPacket packet = toDatagram(map);
                    socket.send(packet);
                }
                catch( Exception e ) {
                    // A map missing a key, or holding a value of the wrong type, makes toDatagram
                    // throw a runtime exception that is logged here, so the loop keeps running.
                    LOG.error( "Unable to send data: " + e);
                }
            }
        }
    }


    public void enqueue(Map map) {
        try {
            queue.put(map);
        }
        catch( InterruptedException e ) {
            LOG.warn("Write to queue interrupted: " + e);
        }        
    }


    private DatagramPacket toDatagram(Map map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        
        // The timestamp is whole seconds since the epoch, written as an 8-byte long.
        long time = System.currentTimeMillis() / 1000;
        
        out.writeShort(VERSION);
        out.writeLong(time);
        // The operator entry must be a Short; an Integer would fail the cast.
        out.writeShort(((Short) map.get("operator")).shortValue());
        
        // stat id
        String id = (String) map.get("id");
        out.writeByte(ID);
        out.writeByte(TYPE_STRING);
        // The length counts the bytes of the platform encoding, and those are the bytes written.
        out.writeShort(id.getBytes().length);
        out.write(id.getBytes());
        
        // value - only Integer and Double values are encoded
        Number val = (Number) map.get("value");
        // Other Number types, such as Long, write no value field at all, so the message then holds
        // only the id and source fields.
        if (val instanceof Integer) {

            out.writeByte(VALUE);
            out.writeByte(TYPE_INT);
            out.writeShort(LEN_INT);
            out.writeInt(val.intValue());
            
        } else if (val instanceof Double) {

            out.writeByte(VALUE);
            out.writeByte(TYPE_DOUBLE);
            out.writeShort(LEN_DOUBLE);
            out.writeDouble(val.doubleValue());
        }
        
        // source
        String src = (String) map.get("source");
        out.writeByte(SOURCE);
        out.writeByte(TYPE_STRING);
        out.writeShort(src.getBytes().length);
        out.write(src.getBytes());
        
        // construct length field
        ByteArrayOutputStream totalBytes = new ByteArrayOutputStream();
        // The body is prefixed with its own length as a 2-byte short. For example, a 3-byte id, an
        // Integer value and a 5-byte source give 12 header bytes plus 7, 8 and 9 field bytes. So
        // 36 is written as the length, and the datagram is 38 bytes.
        out = new DataOutputStream(totalBytes);
        byte[] data = bytes.toByteArray();
        out.writeShort(data.length);
        out.write(data);        
        byte[] message = totalBytes.toByteArray();
        
        // Create packet
        return new DatagramPacket(message, message.length, host, port);
    }


}
