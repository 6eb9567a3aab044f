package unnamed;

public final class AlphanumericEncoder extends CharEncoder {
    @Override
    public int getEncodingSize() {
        return 2;
    }

    // Space, digits and lowercase letters take one value; other characters are written
    // as a shift prefix (0, 1 or 2) followed by their index in that shift set.
    @Override
    public int encodeChar(char c, StringBuilder sb) {
        int value = c;
        if (c == ' ') {
            value = 3;
        } else if (c >= '0' && c <= '9') {
            value = (char)(value - 48 + 4);
        } else if (c >= 'a' && c <= 'z') {
            value = (char)(value - 97 + 14);
        } else {
            if (c < ' ') {
                sb.append('\u0000');
            } else if (c >= '!' && c <= '/') {
                sb.append('\u0001');
                value = (char)(value - 33);
            } else if (c >= ':' && c <= '@') {
                sb.append('\u0001');
                value = (char)(value - 58 + 15);
            } else if (c >= '[' && c <= '_') {
                sb.append('\u0001');
                value = (char)(value - 91 + 22);
            } else if (c == '`') {
                sb.append('\u0002');
                value = (char)(value - 96);
            } else if (c >= 'A' && c <= 'Z') {
                sb.append('\u0002');
                value = (char)(value - 65 + 1);
            } else if (c >= '{' && c <= '\u007f') {
                sb.append('\u0002');
                value = (char)(value - 123 + 27);
            } else {
                // Extended characters: upper shift, then the character minus 128
                sb.append("\u0001\u001e");
                return encodeChar((char)(value - 128), sb) + 2;
            }

            sb.append((char)value);
            return 2;
        }

        sb.append((char)value);
        return 1;
    }
}
