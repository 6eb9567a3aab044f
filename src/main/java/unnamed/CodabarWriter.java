package unnamed;

public final class CodabarWriter extends BarcodeEncoder {

  public static final char[] START_CHARS = {'A', 'B', 'C', 'D'};
  public static final char[] ALT_START_CHARS = {'T', 'N', '*', 'E'};
  /**
   * Punctuation characters that can be encoded besides digits, '-' and '$'.
   */
  public static final char[] SYMBOL_CHARS = {'/', ':', '+', '.'};
  public static final char START_STOP_CHAR = START_CHARS[0]; // 'A'

  /**
   * Every character takes 7 modules plus one blank between characters. For "A1A" the length is 20
   * + 9 + 2 = 31.
   */
  @Override
  public boolean[] encodeContents(String contents) {
    // Verify input and calculate decoded length.
    if (contents.length() < 2) {
      // Can't have a start/end guard, so tentatively add default guards
      contents = START_STOP_CHAR + contents + START_STOP_CHAR;
    } else {
      char firstChar = Character.toUpperCase(contents.charAt(0));
      char lastChar = Character.toUpperCase(contents.charAt(contents.length() - 1));
      boolean startsNormal = CodabarUtils.contains(START_CHARS, firstChar);
      boolean endsNormal = CodabarUtils.contains(START_CHARS, lastChar);
      boolean startsAlt = CodabarUtils.contains(ALT_START_CHARS, firstChar);
      boolean endsAlt = CodabarUtils.contains(ALT_START_CHARS, lastChar);
      if (startsNormal) {
        if (!endsNormal) {
          throw new IllegalArgumentException("Invalid start/end guards: " + contents);
        }
        // else already has valid start/end
      } else if (startsAlt) {
        if (!endsAlt) {
          throw new IllegalArgumentException("Invalid start/end guards: " + contents);
        }
        // else already has valid start/end
      } else {
        // Doesn't start with a guard
        if (endsNormal || endsAlt) {
          throw new IllegalArgumentException("Invalid start/end guards: " + contents);
        }
        // else doesn't end with guard either, so add a default
        contents = START_STOP_CHAR + contents + START_STOP_CHAR;
      }
    }

    // The start character and the end character are decoded to 10 length each.
    int resultLength = 20;
    // Only the inner characters are checked; the guards are already counted in the base of 20.
    for (int i = 1; i < contents.length() - 1; i++) {
      if (Character.isDigit(contents.charAt(i)) || contents.charAt(i) == '-' || contents.charAt(i) == '$') {
        resultLength += 9;
      } else if (CodabarUtils.contains(SYMBOL_CHARS, contents.charAt(i))) {
        resultLength += 10;
      } else {
        throw new IllegalArgumentException("Cannot encode : '" + contents.charAt(i) + '\'');
      }
    }
    // A blank is placed between each character.
    resultLength += contents.length() - 1;

    boolean[] result = new boolean[resultLength];
    int position = 0;
    for (int index = 0; index < contents.length(); index++) {
      char c = Character.toUpperCase(contents.charAt(index));
      if (index == 0 || index == contents.length() - 1) {
        // Alternate start/end chars are mapped to A-D.
        switch (c) {
          case 'T':
            c = 'A';
            break;
          case 'N':
            c = 'B';
            break;
          case '*':
            c = 'C';
            break;
          case 'E':
            c = 'D';
            break;
        }
      }
      int code = 0;
      // When nothing in the alphabet matches, code stays 0.
      for (int i = 0; i < CodabarUtils.ALPHABET.length; i++) {
        // Found any, because I checked above.
        if (c == CodabarUtils.ALPHABET[i]) {
          code = CodabarUtils.ENCODINGS[i];
          break;
        }
      }
      // Bars start black; a 1 bit makes an element two modules wide before the color flips.
      boolean color = true;
      int counter = 0;
      int bit = 0;
      while (bit < 7) { // A character consists of 7 digit.
        result[position] = color;
        position++;
        // Bit 1 holds the color for a second module, then flips; so 7 bits give 7 elements and 9
        // or 10 modules per character.
        if (((code >> (6 - bit)) & 1) == 0 || counter == 1) {
          color = !color; // Flip the color.
          bit++;
          counter = 0;
        } else {
          counter++;
        }
      }
      if (index < contents.length() - 1) {
        result[position] = false;
        position++;
      }
    }
    return result;
  }
}
