// Stand-in for protobuf-lite's Schema.
package unnamed;

import java.io.IOException;

/** How messages of one type are made, compared, sized, read, written and merged (protobuf's Schema). */
public interface MessageSchema<T> {
    T newInstance();

    boolean equals(T message, T other);

    int hashCode(T message);

    void mergeFrom(T message, T other);

    void mergeFromStream(T message, FieldReader reader, ExtensionRegistry extensionRegistry) throws IOException;

    void makeImmutable(T message);

    boolean isInitialized(T message);

    int getSerializedSize(T message);

    void writeTo(T message, SortDirectionHolder writer) throws IOException;
}
