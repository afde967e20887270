package com.torvano.insa.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of PropertiesLoader on the test statistics.properties and on a config inside a jar.
 */
public class PropertiesLoaderTest {

    /**
     * Holds the jar that readsConfigInsideJar writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A value with a "# CONFIG" tail comes back trimmed with the tail cut.
     */
    @Test
    public void cutsConfigTail() {
        HashMap<String, String> properties =
            PropertiesLoader.loadPropertyMap(getClass().getResource("/statistics.properties"));
        // 19411 is also the port StatsPublisherTest listens on, so both tests rely on the same
        // test statistics.properties.
        assertEquals("19411", properties.get("port"));
        assertEquals("localhost", properties.get("host"));
    }

    /**
     * A missing file comes back as an empty map.
     */
    @Test
    public void missingFileIsEmpty() {
        // This path overload goes by a string, not a URL, and the test expects no exception when
        // nothing is found.
        assertTrue(PropertiesLoader.loadPropertyMap("no/such/statistics.properties").isEmpty());
    }

    /**
     * A config packaged inside a jar is read through its URL.
     */
    @Test
    public void readsConfigInsideJar() throws Exception {
        File jar = folder.newFile("config.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("statistics.properties"));
        out.write("port=9411 # CONFIG\n".getBytes("ISO-8859-1"));
        // Closing writes the jar's central directory; without it the jar could not be opened
        // through the URL below.
        out.close();
        URL url = new URL("jar:" + jar.toURI() + "!/statistics.properties");
        assertEquals("9411", PropertiesLoader.loadPropertyMap(url).get("port"));
    }
}
