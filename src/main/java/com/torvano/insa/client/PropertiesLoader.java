package com.torvano.insa.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Generic Utility class used to load Property files. The format of the
 * property expected is the standard property format with keys and values
 * delimited by an "=" sign. Comments should begin with a "#" sign.
 */
public class PropertiesLoader {

    /**
     * The constant name of the logger.
     */
    private static final Logger LOG = Logger.getLogger("common");

    /**
     * Not instantiable.
     */
    protected PropertiesLoader() {
        // Reached only from a subclass constructor, since every method here is static; the
        // exception makes any such subclass impossible to construct.
        throw new UnsupportedOperationException();
    }

    /**
     * Loads a property file and returns a HashMap of the contents.
     *
     * @param url The URL to load.
     * @return A map containing key/value pairs read from the properties file.
     */
    public static HashMap<String, String> loadPropertyMap(URL url) {
        // Read through the URL itself, so a resource inside a jar or at an escaped path is found.
        HashMap<String, String> properties = new HashMap<String, String>();
        try (InputStream in = url.openStream()) {
            readProperties(in, properties);
        } catch (IOException e) {
            LOG.error(
                      "Error loading specified property file ("
                      + url + "). " + e.toString() + " CMN12209");
            properties = new HashMap<String, String>(0);
        }
        return properties;
    }

    /**
     * Loads a property file and returns a HashMap of the contents.
     *
     * @param filename The file to load.
     * @return A map containing key/value pairs read from the properties file
     */
    public static HashMap<String, String> loadPropertyMap(String filename) {
        return loadPropertyMap(new File(filename));
    }
 
    /**
     * Loads a property file and returns a HashMap of the contents.
     *
     * @param propertyFile The file to load.
     * @return A map containing key/value pairs read from the properties file.
     */
    public static HashMap<String, String> loadPropertyMap(File propertyFile) {

        HashMap<String, String> properties = new HashMap<String, String>();
        FileInputStream in = null;

        try {

            // A missing file is not an error here: it logs a warning and returns an empty map
            // rather than throwing.
            if (propertyFile.exists()) {

                in = new FileInputStream(propertyFile);
                readProperties(in, properties);

            } else {
                LOG.warn("File[ " + propertyFile.getName() + "] does not exist. CMN63744");
            }

        } catch (FileNotFoundException e) {
                LOG.error(
                      "Property file specified (" + propertyFile.toString()
                      + ") could not be found. CMN12208");
            // On any failure, entries already copied are discarded so callers see either the whole
            // file or nothing.
            properties = new HashMap<String, String>(0);
        } catch (IOException e) {
                LOG.error(
                      "Error loading specified property file ("
                      + propertyFile.toString() + "). " + e.toString() + " CMN12209");
            properties = new HashMap<String, String>(0);
        } catch (Exception ee) {
          LOG.error(
                    "Error loading specified property file ("
                    + propertyFile.toString() + ")." + ee.toString() + " CMN12210");
            properties = new HashMap<String, String>(0);
        } finally {
            // The stream is opened only when the file exists, so it may still be null here.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.warn("Unable to close FileInputStream CMN56916");
                }
            }
        }

        return properties;
    }

    /**
     * Reads properties from a stream into a map, trimmed and with any "# CONFIG" tail cut.
     *
     * @param in The stream to read.
     * @param properties The map to fill.
     * @throws IOException if the stream cannot be read.
     */
    private static void readProperties(InputStream in, HashMap<String, String> properties)
        throws IOException {
        Properties props = new Properties();
        props.load(in);

        Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, Object> propEntry = it.next();
            String propertyKey = ((String) propEntry.getKey()).trim();
            // Strip a trailing "# CONFIG" marker from the property value
            String propertyValue = ((String) propEntry.getValue()).trim();
            // Any text from "# CONFIG" onward is dropped, so "9411 # CONFIG x" becomes
            // "9411"; a plain "#" inside a value is kept because Properties only treats
            // "#" as a comment at line start.
            int hashIndex = propertyValue.indexOf("# CONFIG");
            if (hashIndex > -1) {
                propertyValue = propertyValue.substring(0, hashIndex).trim();
            }

            // Keys are trimmed, so two keys differing only in surrounding whitespace
            // collapse and the later entry from the iteration wins.
            properties.put(propertyKey, propertyValue);

        }
    }
}
