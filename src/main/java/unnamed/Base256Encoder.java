/*
 * Encodes the remaining message characters as a Base 256 segment. Characters are taken until the
 * look-ahead picks another mode. A length header is then written, and each byte is randomised by
 * its codeword position before being appended to state.codewords.
 */
package unnamed;

public final class Base256Encoder implements SymbolEncoder {
	@Override
	public void encode(SymbolEncoderState state) {
		final StringBuilder buffer = new StringBuilder();
		// Placeholder for the length header
		buffer.append('\0');

		while (state.hasMoreCharacters()) {
			final char c = state.currentChar();
			state.pos++;
			buffer.append(c);

			final int newMode = CircularIndex
					.lookAheadTest(state.message, state.pos, 5);
			// When the look-ahead picks a mode other than 5, newEncoding is set to 0 and the
			// segment ends after the current character.
			if (newMode != 5) {
				state.newEncoding = 0;
				break;
			}
		}

		// The length excludes the reserved header slot.
		final int length = buffer.length() - 1;
		// This counts the codewords already written, the data bytes and one header byte.
		final int requiredSymbols = state.codewordCount() + length + 1;

		state.updateSymbolInfo(requiredSymbols);

		// This is true only when the chosen symbol has capacity left beyond this segment.
		final boolean b256Possible = state.symbolInfo.dataCapacity
				- requiredSymbols > 0;

		// When the data runs to the end of the symbol, the header is left as '\0'.
		if (state.hasMoreCharacters() || b256Possible) {
			// One header byte up to 249, otherwise two
			if (length <= 249) {
				buffer.setCharAt(0, (char) length);
			} else if (length <= 1555) {
				// For example, length 300 gives header 249 + 1 = 250, then 300 % 250 = 50.
				buffer.setCharAt(0, (char)
						(249 + (length / 250)));
				buffer.insert(1, (char) (length % 250));
			} else {
				throw new IllegalStateException("Message length not " +
						"in valid ranges: " + length);
			}
		}

		for (int i = 0, c = buffer.length(); i < c; i++) {
			char ch = buffer.charAt(i);
			// At position 0 this adds 149 % 255 + 1 = 150. Sums over 255 wrap by subtracting 256.
			final int pseudoRandom = (149 * (state.codewordCount() + 1) % 255) + 1;
			int tempVariable = ch + pseudoRandom;

			if (tempVariable <= 255) {
				buffer.setCharAt(i, (char) tempVariable);
			} else {
				buffer.setCharAt(i, (char) (tempVariable - 256));
			}

			// Appending here makes codewordCount one larger for the next byte, so each position
			// gets its own randomising value.
			state.codewords.append(buffer.charAt(i));
		}
	}
}
