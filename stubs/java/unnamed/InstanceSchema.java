// Stand-in for protobuf-lite's NewInstanceSchema.
package unnamed;

/** Makes a new mutable message from a default instance (protobuf's NewInstanceSchema). */
public interface InstanceSchema {
    Object apply(Object defaultInstance);
}
