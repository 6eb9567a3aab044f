package unnamed;

/**
 * A range of bytes that are to be encoded from data in binary mode, written as one token for the
 * whole group of contiguous bytes.
 */
public final class ByteRange extends Token {
  public final short start, length;

  public ByteRange(Token previous, int start, int length) {
    super(previous);
    // Values above 32767 wrap when narrowed to short, so start and length must stay within that
    // range.
    this.start = (short) start;
    this.length = (short) length;
  }

  /**
   * Encodes the ByteRange into the given BitWriter
   *
   * @param writer Writer to use
   * @param msg Message to encode
   */
  @Override
  public void encode(BitWriter writer, byte[] msg) {
    // For a 40-byte range: header 31, a 5-bit 31, then 31 bytes; then header 31, a 5-bit 9, then
    // the last 9 bytes.
    for (int i = 0; i < length; i++) {
      // A length header comes before the first byte, and again before the 32nd byte when the
      // range is at most 62 bytes long.
      if (i == 0 || (i == 31 && length <= 62)) {
        writer.write(31, 5);
        if (length > 62) {  // long range: 16-bit length.
          writer.write(length - 31, 16);
        } else if (i == 0) {  // first byte: length of the first part, at most 31.
          writer.write(Math.min(length, 31), 5);
        } else {  // 32nd byte: length of the rest.
          writer.write(length - 31, 5);
        }
      }
      writer.write(msg[this.start + i], 8);
    }
  }

  @Override
  public String toString() {
    return "<" + start + "::" + (start + length - 1) + '>';
  }
}
