/*
 * Mutable holder for a single long timestamp, starting at zero.
 */
package unnamed;

public class TimestampHolder {
    public long timestamp = 0;
}
