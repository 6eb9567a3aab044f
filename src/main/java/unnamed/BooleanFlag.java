/*
 * Turns a flag's string value into a Boolean by matching the shared true and false patterns. A
 * value that matches neither is logged as an error and gives null.
 */
package unnamed;

import android.util.Log;

public final class BooleanFlag extends Flag {
    public BooleanFlag(ConfigBuilder configBuilder, String str, Boolean bool) {
        super(configBuilder, str, bool);
    }

    @Override
    public final Object parseValue(Object obj) {
        if (BooleanPatterns.truePattern.matcher((CharSequence) obj).matches()) {
            return true;
        }
        if (BooleanPatterns.falsePattern.matcher((CharSequence) obj).matches()) {
            return false;
        }
        String key = super.getKey();
        String str = (String) obj;
        // The 28 extra characters are the 26 of the message prefix plus 2 for ": ". A null key is
        // counted as the 4 characters of "null".
        StringBuilder sb = new StringBuilder(String.valueOf(key).length() + 28 + str.length());
        sb.append("Invalid boolean value for ");
        sb.append(key);
        sb.append(": ");
        sb.append(str);
        Log.e("PhenotypeFlag", sb.toString());
        return null;
    }
}
