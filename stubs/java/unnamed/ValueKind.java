// Stand-in for protobuf-lite's WireFormat.JavaType.
package unnamed;

/** The Java type of a field's values (protobuf's WireFormat.JavaType). */
public enum ValueKind {
    INT, LONG, FLOAT, DOUBLE, BOOLEAN, STRING, BYTE_STRING, ENUM, MESSAGE
}
