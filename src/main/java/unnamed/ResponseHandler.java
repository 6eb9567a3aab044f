package unnamed;

public interface ResponseHandler {

    /**
     * Shortcut to the singleton companion holding the default handler.
     */
    public static final Companion companion = Companion.INSTANCE;

    void handleRequest(HttpRequest request, AnimatorCallback<? super HttpResponse, Unit> callback);
    
    static final class Companion {

        public static final Companion INSTANCE = new Companion();

        /**
         * Defaults to the shared DefaultRequestHandler instance.
         */
        public static final ResponseHandler DEFAULT_HANDLER = DefaultRequestHandler.INSTANCE;
    
    }
    
}
