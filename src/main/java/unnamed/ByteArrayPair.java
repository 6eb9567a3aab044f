package unnamed;

/**
 * This class is a holder for two byte arrays.
 */
public final class ByteArrayPair {
    /**
     * Both arrays are stored as given, so later changes by the caller are visible here.
     */
    public final byte[] firstBytes;
    public final byte[] secondBytes;
    
    /**
     * Sole constructor.
     *
     * @param firstBytes first array of bytes
     * @param secondBytes second array of bytes
     */
    public ByteArrayPair (byte[] firstBytes,  byte[] secondBytes) {
        this.firstBytes = firstBytes;
        this.secondBytes = secondBytes;
    }
}
