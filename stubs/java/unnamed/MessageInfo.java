// Stand-in for protobuf-lite's RawMessageInfo.
package unnamed;

/**
 * What a generated class tells about its fields (protobuf's RawMessageInfo): the default instance,
 * the encoded field table and the objects (field names, classes) it refers to.
 */
public final class MessageInfo {
    public final ProtoMessage defaultInstance;
    public final String info;
    public final Object[] objects;

    public MessageInfo(ProtoMessage defaultInstance, String info, Object[] objects) {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;
    }
}
