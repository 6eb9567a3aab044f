/*
 * Implements the schema operations for messages stored in message set form, where unknown items
 * are ItemEntry byte blobs keyed by type id and extensions exist only if the prototype is
 * Extendable. The hasExtensions flag is fixed in the constructor and gates extension work in
 * equals, hashCode, getSerializedSize and mergeFrom, while makeImmutable, isInitialized and
 * writeTo cast to Extendable without checking it. Parsing runs mergeFromStream, which calls
 * parseMessageSetItem once per field, gathers results in an unknown-field builder and stores that
 * builder back on the message when it finishes.
 */
package unnamed;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Schema for messages in the message set wire format, where extensions and unknown fields
 * are stored as message set items.
 */
public final class GeneratedMessageSchema<T> implements MessageSchema<T> {

  /**
   * Owns the unknown-field builder: builderFrom gets it, mergeField and addBytes fill it, and
   * setBuilder stores it back on the message.
   */
  public final UnknownFieldHandler<?, ?> messageInfo;

  public final boolean hasExtensions;
  public final ExtensionHandler<?> extensionSchema;
  public final ProtoMessage instanceFactory;

  public GeneratedMessageSchema(
      UnknownFieldHandler<?, ?> messageInfo,
      ExtensionHandler<?> extensionSchema,
      ProtoMessage instanceFactory) {
    this.messageInfo = messageInfo;
    // Decided once from the prototype's runtime type, so every message handled by this schema
    // follows the same extension rules.
    this.hasExtensions = instanceFactory instanceof LiteMessage.Extendable;
    this.extensionSchema = extensionSchema;
    this.instanceFactory = instanceFactory;
  }

  @Override
  public void makeImmutable(T message) {
    ((LiteMessage) message).unknownFields.isMutable = false;
    ((LiteMessage.Extendable) message).extensions.makeImmutable();
  }

  @Override
  public boolean equals(T message, T message2) {
    if (!((LiteMessage) message).unknownFields.equals(((LiteMessage) message2).unknownFields)) {
      return false;
    }
    if (hasExtensions) {
      return ((LiteMessage.Extendable) message).extensions
          .equals(((LiteMessage.Extendable) message2).extensions);
    }
    return true;
  }

  @Override
  public int hashCode(T message) {
    int hashCode = ((LiteMessage) message).unknownFields.hashCode();
    if (hasExtensions) {
      return (hashCode * 53) + ((LiteMessage.Extendable) message).extensions.hashCode();
    }

    return hashCode;
  }

  @Override
  public int getSerializedSize(T message) {

    UnknownFieldSet unknownFields = ((LiteMessage) message).unknownFields;
    // A memoized value of -1 means not computed yet; the sum is cached below, so later calls skip
    // the loop, while the extension size is recomputed on every call.
    int size = unknownFields.memoizedSerializedSize;
    if (size == -1) {
      size = 0;
      for (int i = 0; i < unknownFields.count; i++) {
        // Shifting right by three drops the wire type bits and leaves the field number, used here
        // as the item's type id; for example a tag of 98 gives 12.
        int fieldNumber = unknownFields.tags[i] >>> 3;
        ItemEntry bytes = (ItemEntry) unknownFields.objects[i];
        // Each item: group start and end tags, the type id and the message bytes.
        int groupTagsSize = CodedOutput.tagSize(1) * 2;
        // The header is the type id written as a varint in field 2 plus the start and end group
        // tags of field 1.
        int headerSize = CodedOutput.uint32Size(2, fieldNumber) + groupTagsSize;
        size += CodedOutput.messageSize(3, bytes) + headerSize;
      }
      unknownFields.memoizedSerializedSize = size;
    }

    if (hasExtensions) {
      ExtensionSet extensions = ((LiteMessage.Extendable) message).extensions;
      int extensionsSize = 0;
      // Extension entries are split between an array part and an overflow part, so both must be
      // walked to get the full size.
      for (int i = 0; i < extensions.fields.arrayEntryCount(); i++) {
        extensionsSize += extensions.messageSetEntrySize(extensions.fields.arrayEntryAt(i));
      }
      for (Iterator iterator = extensions.fields.overflowEntries().iterator(); iterator.hasNext();) {
        Map.Entry entry = (Map.Entry) iterator.next();
        extensionsSize += extensions.messageSetEntrySize(entry);
      }
      size += extensionsSize;
    }
    return size;
  }

  @Override
  public void mergeFromStream(T message, FieldReader reader, ExtensionRegistry extensionRegistry)
      throws IOException {
    UnknownFieldHandler<?, ?> info = messageInfo;
    ExtensionHandler<?> extensionSchema = this.extensionSchema;

    Object unknown = info.builderFrom(message);
    ExtensionSet<?> extensions = extensionSchema.extensionsOf(message);
    // The builder is stored back in the finally block, so fields merged before an exception are
    // still kept on the message.
    try {
      while (true) {
        int number = reader.fieldNumber();
        // Integer.MAX_VALUE from fieldNumber marks the end of input; the loop also stops as soon
        // as parseMessageSetItem returns false.
        if (number == Integer.MAX_VALUE) {
          break;
        }
        if (!parseMessageSetItem(reader, extensionRegistry, (ExtensionHandler) extensionSchema,
                (ExtensionSet) extensions, (UnknownFieldHandler) info, unknown)) {
          break;
        }
      }
    } finally {
      ((UnknownFieldHandler) info).setBuilder((Object) message, unknown);
    }
  }

  @Override
  public T newInstance() {
    // buildPartial is used so that a fresh empty instance is returned without required-field
    // checks.
    return (T) ((LiteMessage.BaseBuilder) instanceFactory.newBuilderForType()).buildPartial();
  }

  /**
   * Reads one message set item. A field that does not start an item is merged into the
   * unknown fields if it is length delimited, otherwise it is skipped.
   */
  public final <UT, UB, ET extends ExtensionSet.Descriptor<ET>> boolean parseMessageSetItem(
      FieldReader reader,
      ExtensionRegistry extensionRegistry,
      ExtensionHandler<ET> extensionSchema,
      ExtensionSet<ET> extensions,
      UnknownFieldHandler<UT, UB> unknownFieldSchema,
      UB unknownFields)
      throws IOException {

    int startTag = reader.tag();
    // 11 is the start group tag of field 1, which opens an item.
    if (startTag != 11) {
      // The low three bits are the wire type and 2 means length delimited; the field number (tag
      // shifted right by three) is then looked up as an extension.
      if ((startTag & 7) == 2) {
        Object fieldUncasted =
            extensionSchema.findExtension(
                extensionRegistry,
                instanceFactory,
                startTag >>> 3);

        if (fieldUncasted != null) {
          LiteMessage.Extension fieldObject = (LiteMessage.Extension) fieldUncasted;
          throw null;
        } else {
          // Whatever mergeField returns goes straight back to the mergeFromStream loop and decides
          // whether reading goes on.
          return unknownFieldSchema.mergeField(unknownFields, reader);
        }
      } else {
        return reader.skipField();
      }
    }

    // Handle the message set item.
    int typeId = 0;
    // A missing type id leaves typeId at 0; a repeated type id or repeated bytes field simply
    // overwrites the earlier value.
    Object field = null;
    ItemEntry fieldObject = null;
    while (reader.fieldNumber() != Integer.MAX_VALUE) {
      int typeTag = reader.tag();
      // 16: type id (field 2, varint)
      if (typeTag == 16) {
        // Update typeId for lookups.
        typeId = reader.readUInt32();
        field =
            extensionSchema.findExtension(
                extensionRegistry,
                instanceFactory,
                typeId);
      // 26: message bytes (field 3, length delimited)
      } else if (typeTag == 26) {
        if (field != null) {
          LiteMessage.Extension fieldimpl = (LiteMessage.Extension) field;
          throw null;
        } else {
          fieldObject = reader.readBytes();
        }
      } else {
        // A false result from skipField ends the item loop early, and the end tag check below then
        // decides if the item was closed.
        if (!reader.skipField()) {
          break;
        }
      }
    }

    // 12 is the end group tag of field 1.
    if (reader.tag() != 12) {
      // An item not closed by the end group tag of field 1 makes the whole parse fail.
      throw ProtocolBufferException.invalidEndTag();
    }

    if (fieldObject != null) {
      if (field != null) {
        LiteMessage.Extension fieldimpl = (LiteMessage.Extension) field;
        throw null;
      } else {
        // Bytes without a matching extension are kept as an unknown item under the last type id
        // read, or 0 if none was read.
        unknownFieldSchema.addBytes(unknownFields, typeId, fieldObject);
      }
    }
    // Returning true after a complete item tells mergeFromStream to read the next field.
    return true;
  }

  @Override
  public final boolean isInitialized(T message) {
    return ((LiteMessage.Extendable) message).extensions.isInitialized();
  }

  @Override
  public void writeTo(T message, SortDirectionHolder writer) throws IOException {
    // Every extension is written as a message set item; lazy values are resolved first.
    Iterator extensionIterator = ((LiteMessage.Extendable) message).extensions.iterator();
    while (extensionIterator.hasNext()) {
      Map.Entry entry = (Map.Entry) extensionIterator.next();
      ExtensionSet.Descriptor key = (ExtensionSet.Descriptor) entry.getKey();
      // Only singular, unpacked message extensions can be written as message set items; anything
      // else fails the whole write.
      if (key.valueKind() != ValueKind.MESSAGE || key.isRepeated() || key.isPacked()) {
        throw new IllegalStateException("Found invalid MessageSet item.");
      }
      // Lazy entries hold an unparsed form, so value() is called to get the message before
      // writing.
      boolean isLazy = entry instanceof LazyValue.Entry;
      int number = key.getNumber();
      Object value = isLazy
          ? ((LazyValue) ((LazyValue.Entry) entry).entry.getValue()).value()
          : entry.getValue();
      ((CodedWriter) writer).writeMessageSetItem(number, value);
    }
    UnknownFieldSet unknownFields = ((LiteMessage) message).unknownFields;
    CodedWriter streamWriter = (CodedWriter) writer;
    // The field order used here is always ascending.
    if (SortDirectionHolder.SortDirection.ASCENDING == SortDirectionHolder.SortDirection.DESCENDING) {
      int i = unknownFields.count;
      while (--i >= 0) {
        streamWriter.writeMessageSetItem(unknownFields.tags[i] >>> 3, unknownFields.objects[i]);
      }
    } else {
      // Unknown items are written after all extensions, in stored order, each with its tag shifted
      // right by three as the type id.
      for (int i = 0; i < unknownFields.count; i++) {
        streamWriter.writeMessageSetItem(unknownFields.tags[i] >>> 3, unknownFields.objects[i]);
      }
    }
  }

  @Override
  public void mergeFrom(T message, T other) {
    UnknownFieldHandler<?, ?> unknownFieldSchema = messageInfo;
    // Unknown fields are always merged; extensions are merged only for extendable messages.
    SchemaMerge.mergeUnknownFields(unknownFieldSchema, message, other);
    if (hasExtensions) {
      SchemaMerge.mergeExtensions(extensionSchema, message, other);
    }
  }
}
