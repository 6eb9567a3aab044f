/*
 * Array-backed list whose backing array grows by about half when it is full. Each structural
 * change bumps modCount, and each mutator calls ensureIsMutable before it touches the array. The
 * shared EMPTY instance has its isMutable flag cleared when the class loads.
 */
package unnamed;

import java.util.Arrays;
import java.util.RandomAccess;

public final class MutableArrayList<E> extends AbstractMutableList<E> implements RandomAccess {
   public static final MutableArrayList<Object> EMPTY = new MutableArrayList<>(new Object[0], 0);
   public E[] array;
   /**
    * Only the first size slots hold elements; the slots after them are spare capacity.
    */
   public int size;

   static {
      EMPTY.isMutable = false;
   }

   public MutableArrayList(E[] array, int size) {
      this.array = array;
      this.size = size;
   }

   @Override
   public final ProtoList mutableCopyWithCapacity(int capacity) {
      // Capacities that would cut off elements are rejected; larger ones pad the copy with nulls,
      // so size 3 with capacity 8 gives 5 spare slots.
      if (capacity < this.size) {
         throw new IllegalArgumentException();
      } else {
         Object[] newArray = Arrays.copyOf(this.array, capacity);
         return new MutableArrayList<>(newArray, this.size);
      }
   }

   @Override
   public final void add(int index, E element) {
      this.ensureIsMutable();
      // index == size is allowed and inserts at the end.
      if (index >= 0 && index <= this.size) {
         if (this.size < this.array.length) {
            System.arraycopy(this.array, index, this.array, index + 1, this.size - index);
         } else {
            // The growth rule size*3/2+1 turns a full list of 4 into capacity 7, and of 0 into 1.
            // Elements are copied around the gap at index, so no second shift is needed.
            int capacity = this.size * 3 / 2 + 1;
            Object[] newArray = new Object[capacity];
            System.arraycopy(this.array, 0, newArray, 0, index);
            System.arraycopy(this.array, index, newArray, index + 1, this.size - index);
            this.array = (E[]) newArray;
         }

         this.array[index] = element;
         ++this.size;
         ++this.modCount;
      } else {
         throw new IndexOutOfBoundsException(outOfBoundsMessage(index));
      }
   }

   @Override
   public final boolean add(E elem) {
      this.ensureIsMutable();
      if (this.size == this.array.length) {
         int capacity = this.size * 3 / 2 + 1;
         this.array = Arrays.copyOf(this.array, capacity);
      }

      this.array[this.size++] = elem;
      ++this.modCount;
      return true;
   }

   public final String outOfBoundsMessage(int index) {
      int size = this.size;
      return new StringBuilder(35).append("Index:").append(index).append(", Size:").append(size).toString();
   }

   public final void checkIndex(int index) {
      if (index < 0 ||  index >= this.size)
         throw new IndexOutOfBoundsException(outOfBoundsMessage(index));
   }

   @Override
   public final E get(int index) {
      this.checkIndex(index);
      Object elem = this.array[index];
      return (E)elem;
   }

   @Override
   public final E remove(int index) {
      this.ensureIsMutable();
      this.checkIndex(index);
      Object el = this.array[index];
      // Removing the last element needs no shift.
      if (index < this.size - 1) {
         System.arraycopy(this.array, index + 1, this.array, index, this.size - index - 1);
      }

      --this.size;
      ++this.modCount;
      return (E)el;
   }

   @Override
   public final E set(int index, E element) {
      this.ensureIsMutable();
      checkIndex(index);
      Object previous = this.array[index];
      this.array[index] = element;
      // set counts as a modification here even though size is unchanged.
      ++this.modCount;
      return (E)previous;
   }

   @Override
   public final int size() {
      return this.size;
   }
}
