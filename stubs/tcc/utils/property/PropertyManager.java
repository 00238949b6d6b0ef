package tcc.utils.property;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the maker's utility library, which no registry serves: the process-wide
 * properties.
 */
public class PropertyManager {

    private static final Properties properties = new Properties();

    /**
     * Adds the properties read from the stream; a key loaded again takes the new value.
     */
    public static void loadProperties(InputStream in) throws IOException {
        properties.load(in);
    }

    public static String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
