/*
 * Wraps one fixed value and returns it from every get call. Two instances are equal when their
 * values are both null or equal, and the hash follows the value, so equal instances hash alike.
 */
package unnamed;

import java.io.Serializable;
import java.util.Arrays;

import com.google.common.base.Supplier;
import org.checkerframework.checker.nullness.compatqual.NullableDecl;

/** Supplier that always returns the same instance. */
public final class MemoizingSupplier<T> implements Serializable, Supplier<T> {
  @NullableDecl public final T value;

  public MemoizingSupplier(@NullableDecl T value) {
    this.value = value;
  }

  @Override
  public final boolean equals(@NullableDecl Object obj) {
    if (obj instanceof MemoizingSupplier) {
      MemoizingSupplier<?> that = (MemoizingSupplier<?>) obj;
      return this.value == that.value || (this.value != null && this.value.equals(that.value));
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // A one-element array hash: 31 plus the value's hash, or 31 for null.
    return Arrays.hashCode(new Object[]{value});
  }

  @Override
  public final T get() {
    return value;
  }

  @Override
  public final String toString() {
    String valueToString = String.valueOf(value);
    // 22 is the length of the fixed text, 21 for the prefix and 1 for the closing parenthesis, so
    // the builder never needs to grow.
    StringBuilder sb = new StringBuilder(22 + valueToString.length());
    sb.append("Suppliers.ofInstance(");
    sb.append(valueToString);
    sb.append(")");
    return sb.toString();
  }
}
