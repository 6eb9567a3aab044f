/*
 * Immutable state for building a chain of tokens with a running bit cost. Each entry holds the
 * latest Token, the current mode, a count of pending run bytes and the bits spent so far. Every
 * add method returns a new entry that links new tokens onto the old chain, so earlier entries stay
 * valid and can still be compared with isCheaperThan.
 */
package unnamed;

public final class SortableEntry {
   public static final SortableEntry EMPTY = new SortableEntry(Token.EMPTY, 0, 0, 0);
   public final Token node;
   public final int bitCost;
   public final int mode;
   public final int run;

   public SortableEntry(Token node, int mode, int run, int bitCost) {
      this.node = node;
      this.mode = mode;
      this.run = run;
      this.bitCost = bitCost;
   }

   public SortableEntry addMatch(int index) {
      Token node = this.node;
      int mode = this.mode;
      int bitCost = this.bitCost;
      // Modes 4 and 2 first switch to mode 0. Each costs entry packs a token value in its low 16
      // bits and that token's bit count above them.
      if(mode == 4 || mode == 2) {
         int latch = SortableEntrySource.costs[mode][0];
         int value = 65535 & latch;
         int bits = latch >> 16;
         // A null node throws NullPointerException here, as it does in the other add methods.
         if(node == null) {
            throw null;
         }
         ValueToken token = new ValueToken(node, value, bits);
         bitCost += bits;
         node = token;
         mode = 0;
      }

      int run = this.run;
      int extra;
      // The extra bits depend on the run length before the increment: a run of 0 or 31 costs 18,
      // 62 costs 9, and any other length costs 8. For example, a run of 5 grows to 6 for 8 more
      // bits.
      if(run != 0 && run != 31) {
         if(run == 62) {
            extra = 9;
         } else {
            extra = 8;
         }
      } else {
         extra = 18;
      }

      SortableEntry entry = new SortableEntry(node, mode, this.run + 1, bitCost + extra);
      // a run of maximal length is closed right away
      return entry.run == 2078 ? entry.flushLiterals(index + 1) : entry;
   }

   public SortableEntry flushLiterals(int index) {
      int run = this.run;
      if(run == 0) {
         return this;
      }

      Token node = this.node;
      // The range covers the run bytes just before index; for example, index 10 with run 3 gives a
      // ByteRange starting at 7 with length 3. addMatch already counted these bits, so bitCost is
      // kept as it is.
      int start = index - run;
      if(node == null) {
         throw null;
      }
      ByteRange range = new ByteRange(node, start, run);
      return new SortableEntry(range, this.mode, 0, this.bitCost);
   }

   public SortableEntry addDistance(int newMode, int value) {
      int bitCost = this.bitCost;
      Token node = this.node;
      int mode = this.mode;
      // A mode change first appends the switch token from costs[mode][newMode] and adds its bits.
      if(newMode != mode) {
         int latch = SortableEntrySource.costs[mode][newMode];
         int latchValue = 65535 & latch;
         int latchBits = latch >> 16;
         if(node == null) {
            throw null;
         }
         ValueToken token = new ValueToken(node, latchValue, latchBits);
         bitCost += latchBits;
         node = token;
      }

      int bits;
      if(newMode == 2) {
         bits = 4;
      } else {
         bits = 5;
      }

      if(node == null) {
         throw null;
      }
      ValueToken token = new ValueToken(node, value, bits);
      // The run is reset to 0 without adding a ByteRange.
      return new SortableEntry(token, newMode, 0, bitCost + bits);
   }

   public SortableEntry addLengthDistance(int targetMode, int value) {
      Token node = this.node;
      int bits;
      if(this.mode == 2) {
         bits = 4;
      } else {
         bits = 5;
      }

      // The mode stays unchanged. An offset token of 4 bits in mode 2, or 5 bits otherwise, is
      // followed by the value in 5 bits, so the cost grows by 9 or 10.
      int offset = SortableEntrySource.offsets[this.mode][targetMode];
      if(node == null) {
         throw null;
      }
      ValueToken token = new ValueToken(node, offset, bits);
      ValueToken valueToken = new ValueToken(token, value, 5);
      return new SortableEntry(valueToken, this.mode, 0, this.bitCost + bits + 5);
   }

   public boolean isCheaperThan(SortableEntry other) {
      // Example: bitCost 40 plus a 5-bit switch, compared against an entry with run 3 while this
      // run is 0, gives 40 + 5 + 10 = 55. Ties count as cheaper.
      int cost = this.bitCost + (SortableEntrySource.costs[this.mode][other.mode] >> 16);
      int otherRun = other.run;
      if(otherRun > 0) {
         int run = this.run;
         if(run == 0 || run > otherRun) {
            cost += 10;
         }
      }

      return cost <= other.bitCost;
   }

   @Override
   public String toString() {
      return String.format("%s bits=%d bytes=%d", SortableEntrySource.names[this.mode], Integer.valueOf(this.bitCost), Integer.valueOf(this.run));
   }
}
