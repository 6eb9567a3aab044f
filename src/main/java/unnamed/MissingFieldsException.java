/*
 * Unchecked exception whose fixed message says required fields were missing, without naming them.
 */
package unnamed;

public class MissingFieldsException extends RuntimeException {
	public static final long serialVersionUID = -7466929953374883507L;

	public MissingFieldsException() {
		super(
				"Message was missing required fields.  "
						+ "(Lite runtime could not determine which fields were missing).");
	}
}
