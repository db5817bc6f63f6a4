package app.util;

/**
 * Uses reflection to query SystemProperties
 */
@SuppressWarnings("ALL")
public abstract class SystemPropertiesReader {
    /**
     * Looked up once when the class loads, and null if the class cannot be found.
     */
    private static final Class systemPropertiesClass = loadSystemPropertiesClass();

    public static String getSystemProperty(String key, String defaultValue) {
        try {
            // Calls the static get(key, default) by reflection; any failure, including a null
            // class, returns defaultValue.
            return (String) systemPropertiesClass.getMethod("get", String.class, String.class).invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static Class loadSystemPropertiesClass() {
        try {
            return Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
