/*
 * Holds two instance schemas: a full-runtime one created by reflection when its class can be
 * loaded, and a lite one that is constructed directly.
 */
package unnamed;

public final class SchemaLoader {
	public static final InstanceSchema fullSchema = loadSchemaForFullRuntime();
	public static final InstanceSchema liteSchema = new NewMutableInstanceFactory();

	private static InstanceSchema loadSchemaForFullRuntime() {
		try {
			Class clazz = Class
					.forName("com.google.protobuf.NewInstanceSchemaFull");
			return ((InstanceSchema) clazz.getDeclaredConstructor().newInstance());
		} catch (Exception ex) {
		}
		// Reached when lookup or construction throws, so fullSchema is null wherever that class
		// cannot be loaded.
		return null;
	}
}
