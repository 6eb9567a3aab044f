/*
 * Encodes characters as X12 values. Each character advances pos and adds one value to a buffer,
 * and every full group of three goes to writeTriplet. After a triplet, encoding switches to
 * encoding 0 and stops when the look-ahead does not return 3. flush then settles whatever remains
 * in the buffer.
 */
package unnamed;

public final class X12Encoder extends CharEncoder
{

  /**
   * ANSI X12 Encoding
   *
   * @param ctx The encoder context
   */
  @Override
  public void encode(SymbolEncoderState ctx) {
    StringBuilder buffer = new StringBuilder();
    while (ctx.hasMoreCharacters()) {
      char c = ctx.currentChar();

      ctx.pos++;

      encodeChar(c, buffer);

      if (buffer.length() % 3 == 0) {
        writeTriplet(ctx, buffer);

        if (CircularIndex.lookAheadTest(ctx.message, ctx.pos, 3) != 3) {
          ctx.newEncoding = 0;
          break;
        }
      }
    }
    flush(ctx, buffer);
  }

  @Override
  public void flush(SymbolEncoderState ctx, StringBuilder buffer) {
    ctx.updateSymbolInfo();

    int available = ctx.symbolInfo.dataCapacity - ctx.codewordCount();
    int remaining = buffer.length();

    // Rewinds pos by one character for each value still in the buffer.
    ctx.pos -= remaining;
    if (ctx.getRemainingCount() > 1 || available > 1 || ctx.getRemainingCount() != available) {
      ctx.codewords.append('\u00fe');
    }

    // No encoding change pending: fall back to encoding 0.
    if (ctx.newEncoding < 0) {
      ctx.newEncoding = 0;
    }
  }

  @Override
  public int getEncodingSize() {
    return 3;
  }

  @Override
  public int encodeChar(char c, StringBuilder buffer) {
    switch (c) {
      case '\r':
        c = 0;
        break;
      case '*':
        c = 1;
        break;
      case '>':
        c = 2;
        break;
      case ' ':
        c = 3;
        break;
      default:
        if (c < '0' || c > '9') {
          if (c >= 'A' && c <= 'Z') {
            // Letters take values 14–39; for example 'G' (71) becomes 71 - 65 + 14 = 20.
            c -= 65;
            c += 14;
          } else {
            CircularIndex.illegalCharacter(c);
          }
        } else {
          // Digits take values 4–13; for example '7' (55) becomes 55 - 48 + 4 = 11.
          c -= 48;
          c += 4;
        }
        break;
    }

    buffer.append(c);
    return 1;
  }
}
