// Stand-in for Play-services measurement's service connection (obfuscated name).
package unnamed;

/** The measurement service connection (obfuscated name): a is the runtime, d the bound service, r() notes a use. */
public final class p11 {
  public final MeasurementHost a;
  public ow0 d;
  public long lastUsed;

  public p11(MeasurementHost a) {
    this.a = a;
  }

  public void r() {
    lastUsed = a.clock.elapsedRealtime();
  }
}
