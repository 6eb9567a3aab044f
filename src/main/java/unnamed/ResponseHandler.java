/*
 * Interface for handling an HttpRequest and passing its HttpResponse to a Kotlin callback. Its
 * companion exposes DefaultRequestHandler.INSTANCE as the default handler.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface ResponseHandler {

    public static final Companion companion = Companion.INSTANCE;

    void handleRequest(HttpRequest request, Function1<? super HttpResponse, Unit> callback);
    
    static final class Companion {

        public static final Companion INSTANCE = new Companion();

        public static final ResponseHandler DEFAULT_HANDLER = DefaultRequestHandler.INSTANCE;
    
    }
    
}
