// Stand-in for kotlinx-coroutines' systemProp.
package unnamed;

/** Integer settings read from system properties (kotlinx-coroutines' systemProp). */
public final class SystemProps {
    public static int systemProp(String name, int defaultValue, int minValue, int maxValue) {
        String value;
        try {
            value = System.getProperty(name);
        } catch (SecurityException e) {
            value = null;
        }
        if (value == null) {
            return defaultValue;
        }
        int parsed;
        try {
            parsed = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("System property '" + name + "' has unrecognized value '" + value + "'");
        }
        if (parsed < minValue || parsed > maxValue) {
            throw new IllegalStateException("System property '" + name + "' should be in range " + minValue + ".." + maxValue + ", but is '" + parsed + "'");
        }
        return parsed;
    }

    /** Kotlin default-arguments form: bit 2 of defaults means minValue 1, bit 3 maxValue Integer.MAX_VALUE. */
    public static int systemProp$default(String name, int defaultValue, int minValue, int maxValue, int defaults, Object unused) {
        return systemProp(name, defaultValue, (defaults & 4) != 0 ? 1 : minValue, (defaults & 8) != 0 ? Integer.MAX_VALUE : maxValue);
    }
}
