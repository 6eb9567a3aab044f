/*
 * Supplies message schema info for LiteMessage subclasses by having the class's default instance
 * run its BUILD_MESSAGE_INFO operation.
 */
package unnamed;

public class MessageInfoFactory implements MessageInfoSource {
	public static final MessageInfoFactory INSTANCE = new MessageInfoFactory();

	@Override
	public boolean isSupported(Class<?> clazz) {
		return LiteMessage.class.isAssignableFrom(clazz);
	}

	@Override
	public MessageInfo messageInfoFor(Class<?> clazz) {
		// Classes outside LiteMessage are rejected with an IllegalArgumentException naming the
		// class.
		if (!LiteMessage.class.isAssignableFrom(clazz)) {
			throw new IllegalArgumentException(
					new StringBuilder()
							.append("Unsupported message type: ")
							.append(clazz.getName()).toString());
		}

		try {
			return (MessageInfo) LiteMessage.defaultInstanceFor(clazz.asSubclass(LiteMessage.class))
					.invoke(
							LiteMessage.Operation.BUILD_MESSAGE_INFO);
		} catch (Exception e) {
			// Any failure while getting or invoking the default instance is wrapped in a
			// RuntimeException that keeps the cause.
			throw new RuntimeException(
					new StringBuilder()
							.append("Unable to get message info for ")
							.append(clazz.getName()).toString(),
					e);
		}
	}
}
