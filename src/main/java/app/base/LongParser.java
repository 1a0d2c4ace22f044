/*
 * Parses a decimal long, giving 0 for null, malformed or out-of-range text.
 */
package app.base;

public class LongParser {
    @SuppressWarnings("ConstantConditions")
    public static long parseLongOrZero(String val) {
        long value = 0;
        try {
            value = Long.parseLong(val);
        } catch (Exception ignored) {
        }
        return value;
    }
}
