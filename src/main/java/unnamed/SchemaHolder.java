/*
 * Loads the full protobuf schema by reflection when that class can be found; otherwise fullSchema
 * stays null. liteSchema is always a NewMutableInstanceFactory.
 */
package unnamed;

public final class SchemaHolder {
    public static final InstanceSchema fullSchema;
    public static final InstanceSchema liteSchema;

    static {
        InstanceSchema schema = null;
        try {
            schema = (InstanceSchema) Class.forName("com.google.protobuf.NewInstanceSchemaFull").getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
        } catch (Exception e) {
            // The full runtime is optional; fullSchema stays null without it
        }

        fullSchema = schema;
        liteSchema = new NewMutableInstanceFactory();
    }
}
