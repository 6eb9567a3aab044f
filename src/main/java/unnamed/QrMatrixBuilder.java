/*
 * Fills a grid from the bits of a text's characters, eight bits per codeword placed in a fixed
 * block shape, wrapping positions that fall off an edge. Cells start at -1 for unset and become 0
 * or 1.
 */
package unnamed;

import java.util.Arrays;

public class QrMatrixBuilder {
    public final byte[] cells;
    public final int height;
    public final CharSequence text;
    public final int width;

    public QrMatrixBuilder(CharSequence charSequence, int numColumns, int numRows) {
        this.text = charSequence;
        this.width = numColumns;
        this.height = numRows;
        // Row-major layout: cell (col, row) is at index width*row+col.
        this.cells = new byte[(numColumns * numRows)];
        Arrays.fill(this.cells, (byte) -1);
    }

    public final boolean isCellSet(int col, int row) {
        return this.cells[(this.width * row) + col] >= 0;
    }

    // Places the eight bits of one codeword in the block ending at the given position.
    public final void placeCodewordBits(int row, int col, int pos) {
        // Bits 1 to 8 fill a 3x3 block ending at (row, col) from top-left, leaving out its
        // top-right cell.
        int rowMinus2 = row - 2;
        int colMinus2 = col - 2;
        placeBit(rowMinus2, colMinus2, pos, 1);
        int colMinus1 = col - 1;
        placeBit(rowMinus2, colMinus1, pos, 2);
        int rowMinus1 = row - 1;
        placeBit(rowMinus1, colMinus2, pos, 3);
        placeBit(rowMinus1, colMinus1, pos, 4);
        placeBit(rowMinus1, col, pos, 5);
        placeBit(row, colMinus2, pos, 6);
        placeBit(row, colMinus1, pos, 7);
        placeBit(row, col, pos, 8);
    }

    // Positions outside the matrix wrap around to the opposite edge.
    public final void placeBit(int row, int col, int pos, int bit) {
        if (row < 0) {
            row += this.height;
            // With height 10 the column shifts by 4-(14%8) = -2.
            col += 4 - ((this.height + 4) % 8);
        }
        if (col < 0) {
            col += this.width;
            row += 4 - ((this.width + 4) % 8);
        }
        // Bit 1 tests mask 128 and bit 8 tests mask 1, so the low eight bits of the char go most
        // significant first.
        setCell(col, row, ((1 << (8 - bit)) & this.text.charAt(pos)) != 0);
    }

    public final void setCell(int col, int row, boolean value) {
        this.cells[(this.width * row) + col] = value ? (byte) 1 : 0;
    }
}
