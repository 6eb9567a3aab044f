/*
 * One shared marker instance, meant to be compared by identity.
 */
package unnamed;

public final class NoDecisionHolder {
  public static final Object noDecision = new NamedMarker("NO_DECISION");
}
