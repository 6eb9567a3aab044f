// Stand-in for Volley's ResponseDelivery, in the terms of the copies in package unnamed
// (Request, Result2 = Volley's Response).
package unnamed;

/**
 * Volley's interface also declares postResponse with a Runnable and postError.
 */
public interface ResponseDelivery {

    /** Hands a parsed answer to the request's listener (on the delivery's thread). */
    void postResponse(Request<?> request, Result2<?> response);
}
