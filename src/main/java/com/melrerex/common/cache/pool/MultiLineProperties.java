package com.melrerex.common.cache.pool;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read from a properties file on the classpath. A value may run over several lines when
 * each line but the last ends with a backslash.
 */
public class MultiLineProperties {

    private final Properties properties = new Properties();

    /**
     * Reads the named file from the classpath, throwing IOException when it is not there.
     */
    public void load(String configFileName) throws IOException {
        InputStream in = MultiLineProperties.class.getClassLoader().getResourceAsStream(configFileName);
        if (in == null) {
            throw new FileNotFoundException(configFileName);
        }
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    public boolean containsKey(String key) {
        return properties.containsKey(key);
    }

    /**
     * The trimmed value, or defaultValue when the key is absent.
     */
    public String getString(String key, String defaultValue) {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : value.trim();
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
