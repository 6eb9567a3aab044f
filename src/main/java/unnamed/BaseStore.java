package unnamed;

/** What a store message and its builder both answer (ItemListMessage is one). */
public interface BaseStore extends ProtoMessageOrBuilder {
}
