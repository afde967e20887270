package com.torvano.insa.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

/**
 * Tests of PropertiesLoader on the test statistics.properties.
 */
public class PropertiesLoaderTest {

    /**
     * A value with a "# CONFIG" tail comes back trimmed with the tail cut.
     */
    @Test
    public void cutsConfigTail() {
        HashMap<String, String> properties =
            PropertiesLoader.loadPropertyMap(getClass().getResource("/statistics.properties"));
        assertEquals("19411", properties.get("port"));
        assertEquals("localhost", properties.get("host"));
    }

    /**
     * A missing file comes back as an empty map.
     */
    @Test
    public void missingFileIsEmpty() {
        assertTrue(PropertiesLoader.loadPropertyMap("no/such/statistics.properties").isEmpty());
    }
}
