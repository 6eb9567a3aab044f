// Stand-in for kotlinx-coroutines' Symbol.
package unnamed;

/** A unique marker object with a name for debugging (kotlinx-coroutines' Symbol). */
public final class NamedMarker {
    public final String symbol;

    public NamedMarker(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return "<" + symbol + ">";
    }
}
