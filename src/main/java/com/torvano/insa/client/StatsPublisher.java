package com.torvano.insa.client;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sends statistical information over UDP to a statistics collector.
 */
public class StatsPublisher {
    /**
     * Same codes as Operator; both forms are accepted by send.
     */
    public static final short INCREMENT = 1;
    public static final short SET       = 2;
    public static final short TOTAL     = 3;

    public static enum Operator {
        INCREMENT ((short) 1),
        SET       ((short) 2),
        TOTAL     ((short) 3);

        private final short value;

        private Operator(short value) {
            this.value = value;
        }

        public short getValue() { return value; };
    }

    /**
     * Server port used when no configuration file is found.
     */
    private static final int DEFAULT_PORT = 9411;

    /**
     * The constant name of the logger.
     */
    private static final Logger LOG = Logger.getLogger("insa");

    private static final String ID_KEY       = "id";
    private static final String OPERATOR_KEY = "operator";
    private static final String SOURCE_KEY   = "source";
    private static final String VALUE_KEY    = "value";
    /**
     * Used to define ranges for stat ids to appear as, given their value. Maps a stat id
     * to its buckets: the lower bound of each bucket mapped to the stat name to use.
     */
        private static final Map<String, Map<Long, String>> STATBUCKETS = new HashMap<String, Map<Long, String>>();

        /**
     * The pathname of the configuration file.
     */
    private static final String CONFIG_FILE = "/statistics.properties";

    /**
     * Properties holding config information for this class.
     * Keys correspond to property name (fully qualified) and values are the
     * values of those properties.
     */
    private static HashMap<String, String> properties;

    /**
     * The Thread that sends UDP packets.
     */
    private static PublisherThread thread;

    /**
     * The application source.
     */
    private static String source = "";

    /**
     * Flag indicating if sending stats is enabled.
     */
    private static boolean enabled = false;

    /**
     * The node to which stats are sent.
     */
    private static String host = "localhost";
        
    /*
     * Loader
     */
    static {
        // A missing config still enables sending, to the local host on DEFAULT_PORT.
        URL url = StatsPublisher.class.getResource(CONFIG_FILE);
        if (url == null) {
            LOG.warn("statistics.properties not found.  Using default port "
                     + DEFAULT_PORT);
            enabled = true;
            properties = new HashMap<String, String>(0);
            thread = new PublisherThread();
            thread.setPort(DEFAULT_PORT);
            thread.setDaemon(true);
            thread.start();
        } else {
            properties = PropertiesLoader.loadPropertyMap(url);
            // A config without "port" makes parseInt fail and this static initializer throw,
            // leaving the class unusable.
            int port = Integer.parseInt(properties.get("port"));
            LOG.debug("Using port [" + port + "]");

            // Get hostname, override default
            String tmpHost = properties.get("host");
            if (tmpHost != null) {
                host = tmpHost;
                LOG.debug("Using host [" + host + "]");
            }

            // A missing DEFAULT.enabled parses as false.
            enabled = Boolean.parseBoolean(properties.get("DEFAULT.enabled"));
            if (!enabled) {
                LOG.debug("Statistics are disabled.");
            }

            //  Override enabled flag if one is specified for this application
            //  Otherwise leave alone (can still be toggled later)
            String app = System.getProperty("app");
            if (app != null) {
                String appEnabled = properties.get(app + ".enabled");
                if (appEnabled != null) {
                    enabled = Boolean.parseBoolean(appEnabled);
                }
            }

            for (Map.Entry<String, String> entry : properties.entrySet()) {
                if (entry.getKey().startsWith("STATBUCKET")) {
                    // Format "statId,lower:name,lower:name"; e.g. "latency,0:fast,100:slow" maps
                    // 150 to "slow". A malformed bucket throws during class loading.
                    String[] params = entry.getValue().split(",");
                    String statId = params[0];
                    Map<Long, String> buckets = new HashMap<Long, String>();
                    for (int i = 1; i < params.length; ++i) {
                        String[] bucketSetting = params[i].split(":");
                        buckets.put(Long.parseLong(bucketSetting[0]), bucketSetting[1]);
                    }
                    STATBUCKETS.put(statId, buckets);
                }
            }


            thread = new PublisherThread();
            thread.setPort(port);
            thread.setHost(host);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Sends a stat value using the current source.
     *
     * @param id the stat id
     * @param value the stat value
     * @param operator the operator to apply
     */
    public static void send(String id, int value, short operator) {
        send(id, new Integer(value), operator);
    }

    public static void send(String id, int value, Operator operator) {
        send(id, new Integer(value), operator.getValue());
    }

    public static void send(String id, double value, short operator) {
        send(id, new Double(value), operator);
    }

    public static void send(String id, double value, Operator operator) {
        send(id, new Double(value), operator.getValue());
    }

    private static void send(String id, Number value, short operator) {
        String app = System.getProperty("app");
        // Source is filled from the "app" system property only while it is still empty, on first
        // send.
        if (source.equals("") && app != null) {
            source =  app;
        }

        if (enabled) {
            String newId = getActualStatId(id, value);
            // The original ID is sent as well as the bucketed one
            if (!newId.equals(id)) {
                Map<String, Object> map = new HashMap<String, Object>(4);
                map.put(SOURCE_KEY, source);
                map.put(ID_KEY, id);
                map.put(VALUE_KEY, value);
                map.put(OPERATOR_KEY, operator);

                thread.enqueue(map);
            }
            Map<String, Object> map = new HashMap<String, Object>(4);
            map.put(SOURCE_KEY, source);
            map.put(ID_KEY, newId);
            map.put(VALUE_KEY, value);
            map.put(OPERATOR_KEY, operator);

            thread.enqueue(map);
        }
    }

    /**
     * Sends a stat value for the given source application.
     *
     * @param id the stat id
     * @param value the stat value
     * @param operator the operator to apply
     * @param source the source application
     */
    public static void send(String id, int value, short operator, String source) {
        send(id, new Integer(value), operator, source);
    }

    public static void send(String id, int value, Operator operator, String source) {
        send(id, new Integer(value), operator.getValue(), source);
    }

    public static void send(String id, double value, short operator, String source) {
        send(id, new Double(value), operator, source);
    }

    public static void send(String id, double value, Operator operator, String source) {
        send(id, new Double(value), operator.getValue(), source);
    }

    private static void send(String id, Number value, short operator, String source) {
        boolean send;

        // Determine if stat should be published for this app.
        String sourceEnabled = properties.get(source + ".enabled");
        if (sourceEnabled != null) {
            send = Boolean.parseBoolean(sourceEnabled);
        } else {
            send = enabled;
        }

        if (send) {
            String newId = getActualStatId(id, value);
            // Same double send as the other overload, but the bucket id is enqueued first.
            if (!newId.equals(id)) {
                Map<String, Object> map = new HashMap<String, Object>(4);
                map.put(SOURCE_KEY, source);
                map.put(ID_KEY, newId);
                map.put(VALUE_KEY, value);
                map.put(OPERATOR_KEY, operator);

                thread.enqueue(map);
            }
            Map<String, Object> map = new HashMap<String, Object>(4);
            map.put(SOURCE_KEY, source);
            map.put(ID_KEY, id);
            map.put(VALUE_KEY, value);
            map.put(OPERATOR_KEY, operator);

            thread.enqueue(map);
        }
    }

    public static void setSource(String src) {
        StatsPublisher.source = src;

        // Unlike the per-call source overloads, this changes the global enabled flag for all later
        // sends.
        String sourceEnabled = properties.get(src + ".enabled");
        if (sourceEnabled != null) {

            enabled = Boolean.parseBoolean(sourceEnabled);
            if (enabled) {
                LOG.debug("Statistics are enabled for ["  + src + "]");
            } else {
                LOG.debug("Statistics are disabled for ["  + src + "]");
            }
        }
    }

    private static String getActualStatId(String statId, Number value) {
        Map<Long, String> buckets = STATBUCKETS.get(statId);
        if (buckets == null) {
            return statId;
        }
        String newStatId = statId;
        // Hold on to the last value actually compared to
        // (ensures most specific bucket is used first in case
        //  multiple buckets are applicable)
        Long highestComparedValue = 0L;
        for (Map.Entry<Long, String> entry : buckets.entrySet()) {
            long lowerBound = entry.getKey();
            // Use largest lower bound possible
            if (value.doubleValue() >= lowerBound && lowerBound >= highestComparedValue) {
                highestComparedValue= lowerBound;
                newStatId = entry.getValue();
            }
        }
        return newStatId;
    }
}
