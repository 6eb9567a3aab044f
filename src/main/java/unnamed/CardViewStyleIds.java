/*
 * Fixed integer ids for card view styles, kept as constants; CardView is set in the static block.
 */
package unnamed;

public final class CardViewStyleIds {
    public static final int Base_CardView = 2131886103;
    public static final int CardView;
    public static final int CardView_Dark = 2131886326;
    public static final int CardView_Light = 2131886327;

    static {
        CardView = 2131886325;
    }
}
