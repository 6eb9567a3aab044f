package unnamed;

public class CharEncoder implements SymbolEncoder {

  @Override
  public void encode(SymbolEncoderState context) {
    StringBuilder buffer = new StringBuilder();
    while (context.hasMoreCharacters()) {
        char c = context.currentChar();
        context.pos++;

        int newModeCount = this.encodeChar(c, buffer);

         int dataCountWithPad = (buffer.length() / 3) << 1;
         int remainingDataCapacity = context.codewordCount() + dataCountWithPad;
        context.updateSymbolInfo(remainingDataCapacity);
         int remainingCodewordCapacity = context.symbolInfo.dataCapacity - remainingDataCapacity;

        if (!context.hasMoreCharacters()) {
            // end of input: back off characters that cannot be completed into a triplet
            StringBuilder sb = new StringBuilder();
            if (buffer.length() % 3 == 2 && (remainingCodewordCapacity < 2 || remainingCodewordCapacity > 2)) {
              newModeCount = encodeRemainder(context, buffer, sb, newModeCount);
            }
            while (buffer.length() % 3 == 1 &&
                ((newModeCount <= 3 && remainingCodewordCapacity != 1) || newModeCount > 3)) {
              newModeCount = encodeRemainder(context, buffer, sb, newModeCount);
            }
            break;
        }
        if (buffer.length() % 3 == 0) {
          int newMode = CircularIndex.lookAheadTest(context.message, context.pos, getEncodingSize());
          if (newMode != getEncodingSize()) {
            context.newEncoding = 0;
            break;
          }
        }
    }
    this.flush(context, buffer);
  }
  public int getEncodingSize() {
    return 1;
  }

  public int encodeChar(char c, StringBuilder sb) {
    if (c == ' ') {
      sb.append('\u0003');

      return 1;
    }
    if (c >= '0' && c <= '9') {

      sb.append( (char)(c - 48 + 4));
      return 1;
    }
    if (c >= 'A' && c <= 'Z') {

      sb.append( (char) (c - 65 + 14));
      return 1;
    }
    if (c < ' ') {
      sb.append('\u0000');
      sb.append(c);
      return 2;
    }
    if (c >= '!' && c <= '/') {
      sb.append('\u0001');
      sb.append( (char) (c - 33));
      return 2;
    }
    if (c >= ':' && c <= '@') {
      sb.append('\u0001');
      sb.append( (char) (c - 58 + 15));
      return 2;
    }
    if (c >= '[' && c <= '_') {
      sb.append('\u0001');
      sb.append( (char) (c - 91 + 22));
      return 2;
    }
    if (c >= '`' && c <= '\u007F') {
      sb.append('\u0002');
      sb.append( (char) (c - 96));
      return 2;
    }

    sb.append("\u0001\u001E");
    int len = 2;
    len += encodeChar((char) (c - 128), sb);

    return len;
  }

  public void flush(SymbolEncoderState context, StringBuilder buffer) {
     int dataCountWithPad = (buffer.length() / 3) << 1;
     int pad = (buffer.length() % 3);
     int remainingDataCapacity = context.codewordCount() + dataCountWithPad;
    context.updateSymbolInfo(remainingDataCapacity);
     int remainingCodewordCapacity = context.symbolInfo.dataCapacity - remainingDataCapacity;
    if (pad == 2) {
      buffer.append('\0'); // Shift 1
      while (buffer.length() >= 3) {
        writeTriplet(context, buffer);
      }
      if (context.hasMoreCharacters()) {
        context.codewords.append('\376'); // Unlatch
      }
    } else if (remainingCodewordCapacity == 1 && pad == 1) {
      while (buffer.length() >= 3) {
        this.writeTriplet(context, buffer);
      }
      if (context.hasMoreCharacters()) {
        context.codewords.append('\376'); // Unlatch
      }

      context.pos--;
    } else if (pad == 0) {
      while (buffer.length() >= 3) {
        this.writeTriplet(context, buffer);
      }
      if (remainingCodewordCapacity > 0 || context.hasMoreCharacters()) {
        context.codewords.append('\376'); // Unlatch
      }
    } else {
      throw new IllegalStateException("Unexpected case. Please report!");
    }
    context.newEncoding = 0;
  }

  /**
   * Removes the values of the last encoded character from the buffer, steps back one
   * position and encodes the current character again into {@code sb}.
   *
   * @param context the encoder context
   * @param buffer  the buffer with the encoded values
   * @param sb      the string builder that receives the re-encoded values
   * @param pushNum the number of values to remove from the end of the buffer
   * @return the number of values the character was encoded into
   */
  public final int encodeRemainder(SymbolEncoderState context, StringBuilder buffer, StringBuilder sb, int pushNum) {
    int tripletLen = buffer.length();
    buffer.delete(tripletLen - pushNum, tripletLen);
    context.pos--;
    int nbNewCodewordChars = encodeChar(context.currentChar(), sb);
    context.symbolInfo = null;

    return nbNewCodewordChars;
  }

  public static void writeTriplet(SymbolEncoderState context, StringBuilder buffer) {

    char c0 = buffer.charAt(0), c1 = buffer.charAt(1), c2 = buffer.charAt(2);
    int v = (c0 * 1600) + (c1 * 40) + c2 + 1;
    char cw1 = (char) (v / 256);
    char cw2 = (char) (v % 256);
    String cw = new String(new char[] { cw1, cw2 });
    context.codewords.append(cw);
    buffer.delete(0, 3); 
  }
}
