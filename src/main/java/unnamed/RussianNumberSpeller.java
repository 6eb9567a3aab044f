/*
 * Spells numbers as words from the unitWords table and rows of scale words, picking among one,
 * two-to-four and other forms. integerToWords walks an int one group of three digits at a time,
 * from the highest group down. For each group it appends hundreds, tens, teens or units, then the
 * scale word. toWords spells the truncated integer part with integerToWords. When the setting asks
 * for decimals, it repeats the same walk for the hundredths using the masculine rows. pluralForm
 * picks the unit words that follow each part. unitWords is not assigned in this class.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

public class RussianNumberSpeller {

    /**
     * Read as [value][column]. Columns 0 and 1 hold units 1 to 9, chosen by a scale row's flag.
     * Column 2 holds 10 to 19 at index value minus 10, column 3 tens by tens digit, and column 4
     * hundreds by hundreds digit.
     */
    public String[][] unitWords;

    /**
     * One row per power of a thousand, starting with row 0 for units. Entry 0 is a flag: "0"
     * selects unitWords column 0, anything else column 1. Entries 1 to 3 are the scale words for
     * one, two-to-four and other counts.
     */
    public String[][] scaleFormsFeminine = {
            {"0", "", "", ""},
            {"1", "d1000 ", "d1000i ", "d1000ch "},
            {"0", "million ", "milliona ", "millionov "},
            {"0", "milliard ", "milliarda ", "milliardov "},
            {"0", "trilion ", "triliona ", "trilionov "},
            {"0", "kvadrilion ", "kvadriliona ", "kvadrilionov "},
            {"0", "kvintilion ", "kvintiliona ", "kvintilionov "}
    };

    /**
     * Same layout as scaleFormsFeminine except row 0's flag, so single units in the last group
     * take unitWords column 1; toWords uses this table for the hundredths.
     */
    public String[][] scaleFormsMasculine = {
            {"1", "", "", ""},
            {"1", "d1000 ", "d1000i ", "d1000ch "},
            {"0", "million ", "milliona ", "millionov "},
            {"0", "milliard ", "milliarda ", "milliardov "},
            {"0", "trilion ", "triliona ", "trilionov "},
            {"0", "kvadrilion ", "kvadriliona ", "kvadrilionov "},
            {"0", "kvintilion ", "kvintiliona ", "kvintilionov "}
    };

    /**
     * Writes the integer part, then the first two decimals as hundredths when the firm's prices
     * have decimals (round_price_number); scaleForms row 0 and row 1 give their plural words.
     */
    public String toWords(double num, String[][] scaleForms, OsmandApplication app) {
        String out = "";
        String fraction = "";
        // A positive round_price_number setting selects the form that also spells hundredths.
        if (app.getIntSetting("round_price_number") > 0) {
            app.log("toString num=" + num);
            // The cast truncates toward zero, so 3.57 gives 3 and -2.5 gives -2.
            out = out + integerToWords((int) num) + pluralForm((int) num, scaleForms[0]) + " ";
            // Hundredths of the value, rounded: 3.57 gives 357 - 300 = 57, and 19.99 gives
            // 1998.999... - 1900, which is 99.
            int nd = (int) Math.round(num * 100 - (int) num * 100);
            // Saved because the walk below negates and consumes nd, while pluralForm needs the
            // original hundredths.
            int fractionValue = nd;

            try {
                if (nd == 0)
                    out = out + "d0 ";
                else {
                    if (nd < 0) {
                        out = out + "мину" + "с ";
                        nd = -nd;
                    }
                    // div starts at 1000^6, and each pass divides before use, so the groups are
                    // read with divisors 1000^5 down to 1.
                    long div = 1;
                    for (int i = 0; i < 6; i++) div *= 1000;

                    // For 57 hundredths, groups i 5 to 1 are zero. At i 0, 57 appends
                    // unitWords[5][3], then unitWords[7][1], then row 0's other-count word.
                    for (int i = 5; i >= 0; i--) {
                        div /= 1000;
                        int valInThousand = (int) (nd / div);
                        nd = (int) (nd % div);
                        // Empty groups add nothing, except at i 0, where row 0's one-form word is
                        // appended; that entry is empty in both tables.
                        if (valInThousand == 0) {
                            if (i <= 0) {
                                fraction = fraction + scaleFormsMasculine[i][1];
                            }
                        } else {
                            if (valInThousand >= 100) {
                                fraction = fraction + unitWords[valInThousand / 100][4];
                                valInThousand = valInThousand % 100;
                            }
                            if (valInThousand >= 20) {
                                fraction = fraction + unitWords[valInThousand / 10][3];
                                valInThousand = valInThousand % 10;
                            }
                            if (valInThousand >= 10) {
                                fraction = fraction + unitWords[valInThousand - 10][2];
                            } else if (valInThousand >= 1) {

                                int ind = (scaleFormsMasculine[i][0].equals("0")) ? 0 : 1;

                                fraction = fraction + unitWords[valInThousand][ind];
                            }

                            // The switch sees what is left after the tens. So 12 falls to default,
                            // 22 to case 2, and 20, which leaves 0, to default.
                            switch (valInThousand) {
                                case 1:
                                    fraction = fraction + scaleFormsMasculine[i][1];
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    fraction = fraction + scaleFormsMasculine[i][2];
                                    break;
                                default:
                                    fraction = fraction + scaleFormsMasculine[i][3];
                                    break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception is printed, and the text built so far is still returned.
                e.printStackTrace();
            }

            out = out + fraction + pluralForm(fractionValue, scaleForms[1]);
        } else {
            app.log("toString num=" + num);
            // Without decimals, no trailing space is added after the row 0 word, unlike the other
            // branch.
            out = integerToWords((int) num) + pluralForm((int) num, scaleForms[0]);
        }
        app.log("toString res=" + out);
        return out;
    }

    /**
     * Example: 2005 yields group 2 at i 1, giving unitWords[2][1] because row 1's flag is "1",
     * then row 1's two-to-four word. Group 5 at i 0 then gives unitWords[5][0] and row 0's empty
     * other-count word.
     */
    public String integerToWords(int num) {
        String out = "";
        try {
            if (num == 0)
                out = out + "d0 ";
            else {
                if (num < 0) {
                    out = out + "минус ";
                    num = -num;
                }
                long div = 1;
                // 1000^6 fits in a long. Because the int maximum is below 10^12, groups i 5 and 4
                // are always zero, and group i 3 is at most 2.
                for (int i = 0; i < 6; i++) div *= 1000;

                for (int i = 5; i >= 0; i--) {
                    div /= 1000;
                    int valInThousand = (int) (num / div);
                    num = (int) (num % div);
                    if (valInThousand == 0) {
                        if (i <= 0) {
                            out = out + scaleFormsFeminine[i][1];
                        }
                    } else {
                        if (valInThousand >= 100) {
                            out = out + unitWords[valInThousand / 100][4];
                            valInThousand = valInThousand % 100;
                        }
                        if (valInThousand >= 20) {
                            out = out + unitWords[valInThousand / 10][3];
                            valInThousand = valInThousand % 10;
                        }
                        if (valInThousand >= 10) {
                            out = out + unitWords[valInThousand - 10][2];
                        } else if (valInThousand >= 1) {

                            // Row 0's flag "0" uses column 0 for the last group, row 1's flag "1"
                            // uses column 1 for thousands, and the higher rows use column 0.
                            int ind = (scaleFormsFeminine[i][0].equals("0")) ? 0 : 1;

                            out = out + unitWords[valInThousand][ind];
                        }
                        switch (valInThousand) {
                            case 1:
                                out = out + scaleFormsFeminine[i][1];
                                break;
                            case 2:
                            case 3:
                            case 4:
                                out = out + scaleFormsFeminine[i][2];
                                break;
                            default:
                                out = out + scaleFormsFeminine[i][3];
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * Gives forms[0] for 1, forms[1] for 2 to 4 and forms[2] otherwise; 11 to 14 always take
     * forms[2], for example 21 gives forms[0] and 12 gives forms[2].
     */
    public String pluralForm(Integer value, String[] forms) {
        // teens always take the third form, otherwise the last digit picks it
        int lastTwo = Math.abs(value % 100);
        // Math.abs keeps the index non-negative: -23 gives lastTwo 23, last digit 3 and index 1,
        // and 7 clamps to 5 for index 2.
        Integer index = (lastTwo > 4 && lastTwo < 20) ? 2 : new Integer[]{2, 0, 1, 1, 1, 2}[Math.min(lastTwo % 10, 5)];
        return "" + forms[index];
    }
}
