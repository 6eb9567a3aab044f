// Stand-in for protobuf-lite's UnknownFieldSchema.
package unnamed;

import java.io.IOException;

/**
 * Reads, keeps and merges the fields of a message that its type does not know (protobuf's
 * UnknownFieldSchema). UT is the form kept in the message, UB the one being filled.
 */
public abstract class UnknownFieldHandler<UT, UB> {
    /** The message's unknown fields in a form that can be added to. */
    public abstract UB builderFrom(Object message);

    public abstract void setBuilder(Object message, UB builder);

    /** Adds the reader's current field; false if its tag ends a group. */
    public abstract boolean mergeField(UB builder, FieldReader reader) throws IOException;

    public abstract void addBytes(UB builder, int number, ItemEntry value);

    public abstract UT fromMessage(Object message);

    public abstract void setToMessage(Object message, UT fields);

    /** The fields of message followed by those of other. */
    public abstract UT merge(UT message, UT other);
}
