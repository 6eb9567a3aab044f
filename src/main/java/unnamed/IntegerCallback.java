/*
 * Marker interface fixing the ProtoList element type to Integer.
 */
package unnamed;

public interface IntegerCallback extends ProtoList<Integer> {
}
