// Stand-in for the phenotype flags of Play services: the texts a boolean flag reads as true or false.
package unnamed;

import java.util.regex.Pattern;

/** The texts a boolean flag reads as true or false. */
public final class BooleanPatterns {
  private BooleanPatterns() {}

  public static final Pattern truePattern = Pattern.compile("^(1|true|t|on|yes|y)$", Pattern.CASE_INSENSITIVE);
  public static final Pattern falsePattern = Pattern.compile("^(0|false|f|off|no|n)$", Pattern.CASE_INSENSITIVE);
}
