/*
 * Encodes one step of a message in ASCII mode for a symbol encoder. A run of two or more digits
 * packs its first two digits into one codeword. Otherwise lookAheadTest chooses between writing
 * the current character and latching to another mode.
 */
package unnamed;

public final class AsciiEncoder2 implements SymbolEncoder {

  @Override
  public void encode(SymbolEncoderState context) {
    CharSequence cS = context.message;

    int pos = context.pos;

    int n = cS.length();
    int n2 = 0;
    // count the consecutive digits from the current position
    if (pos < n) {
      char ch = cS.charAt(pos);
      while (CircularIndex.isDigit(ch) && pos < n) {
        n2++;
        pos++;
        if (pos < n) {
          ch = cS.charAt(pos);
        }
      }
    }

    // A digit pair maps to 130 plus its two-digit value, and both characters are consumed; for
    // example, '47' gives 4*10+7+130 = 177.
    if (n2 >= 2) {
        int c1 = context.message.charAt(context.pos);
        int c2 = context.message.charAt(context.pos + 1);
        if (!(CircularIndex.isDigit((char) c1) && CircularIndex.isDigit((char) c2))) {
          throw new IllegalArgumentException("not digits: " + (char) c1 + (char) c2);
        }
        int c3 = (char) ((c1 - 48) * 10 + (c2 - 48)) + 130;
        context.codewords.append((char) c3);
        context.pos += 2;
        return;
    }

    int c = context.currentChar();
    int newMode = CircularIndex.lookAheadTest(context.message, context.pos, 0);
    // mode 0 stays in ASCII, the others write their latch codeword and switch
    switch (newMode) {
      case 0:
        // Characters above 127 need the shift codeword 235 followed by the character minus 127;
        // for example, 200 becomes 235 then 73.
        if (CircularIndex.isExtendedAscii((char) c)) {
          context.codewords.append((char) 235);
          c -= 128;
          context.codewords.append((char) (c + 1));
          context.pos += 1;
        } else {
          context.codewords.append((char) (c + 1));
          context.pos += 1;
        }
        break;
      // Each latch case writes only its latch codeword and sets newEncoding. pos is not advanced,
      // so the current character is left for the new mode.
      case 1:
        context.codewords.append((char) 230);
        context.newEncoding = 1;
        break;
      case 2:
        context.codewords.append((char) 239);
        context.newEncoding = 2;
        break;
      case 3:
        context.codewords.append((char) 238);
        context.newEncoding = 3;
        break;
      case 4:
        context.codewords.append((char) 240);
        context.newEncoding = 4;
        break;
      case 5:
        context.codewords.append((char) 231);
        context.newEncoding = 5;
        break;
      default:
        throw new IllegalStateException("Illegal mode: " + newMode);
    }
  }
}
