// Stand-in for a protobuf-lite generated store message whose fields are not known.
package unnamed;

/** A store message as ProviderSource hands it out; its fields are not known here. */
public interface Store extends BaseStore {
}
