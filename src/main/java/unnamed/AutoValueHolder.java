/*
 * Empty abstract class marked for AutoValue code generation.
 */
package unnamed;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class AutoValueHolder {
}
