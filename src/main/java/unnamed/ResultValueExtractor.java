/*
 * Returns the value of a task's payload by casting it to ValueResult; any other payload type
 * throws ClassCastException.
 */
package unnamed;

public final class ResultValueExtractor implements Extractor {
    public static final Extractor INSTANCE = new ResultValueExtractor();

    @Override
    public Object extract(GmsTask event) {
        return ((ValueResult) event.getPayload()).getValue();
    }
}
