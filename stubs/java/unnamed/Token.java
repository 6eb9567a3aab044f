// Stand-in for ZXing's Aztec Token.
package unnamed;

/** One piece of an Aztec bit stream; each token links back to the one before it. */
public abstract class Token {
    public static final Token EMPTY = new ValueToken(null, 0, 0);
    public final Token previous;

    public Token(Token previous) {
        this.previous = previous;
    }

    /** Appends this token's bits; text is the message that byte ranges point into. */
    public abstract void encode(BitWriter writer, byte[] text);
}
