// Stand-in for the protobuf-lite generated OrBuilder of a store message (ItemListMessage is one).
package unnamed;

/** What a store message and its builder both answer (ItemListMessage is one). */
public interface BaseStore extends ProtoMessageOrBuilder {
}
