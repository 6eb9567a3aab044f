/*
 * Holds int constants, one per name, whose values rise with the names sorted by plain character
 * code. Gaps between neighbouring values are numbers this class gives no name. Each field is a
 * static final int set to a literal, so it is a compile-time constant: the compiler copies the
 * value into every class that uses it, and it may serve as a switch case label. Changing a value
 * here therefore has no effect on callers until they are recompiled.
 */
package unnamed;

public final class IdResources {
    public static final int accessibility_action_clickable_span = 2131361876;
    /**
     * The 32 constants from accessibility_custom_action_0 to _31 take the consecutive values
     * 2131361877 to 2131361908 in name order as text: _1 is 2131361878, then _10 through _19
     * follow, and only then _2 at 2131361889.
     */
    public static final int accessibility_custom_action_0 = 2131361877;
    public static final int accessibility_custom_action_1 = 2131361878;
    public static final int accessibility_custom_action_10 = 2131361879;
    public static final int accessibility_custom_action_11 = 2131361880;
    public static final int accessibility_custom_action_12 = 2131361881;
    public static final int accessibility_custom_action_13 = 2131361882;
    public static final int accessibility_custom_action_14 = 2131361883;
    public static final int accessibility_custom_action_15 = 2131361884;
    public static final int accessibility_custom_action_16 = 2131361885;
    public static final int accessibility_custom_action_17 = 2131361886;
    public static final int accessibility_custom_action_18 = 2131361887;
    public static final int accessibility_custom_action_19 = 2131361888;
    public static final int accessibility_custom_action_2 = 2131361889;
    public static final int accessibility_custom_action_20 = 2131361890;
    public static final int accessibility_custom_action_21 = 2131361891;
    public static final int accessibility_custom_action_22 = 2131361892;
    public static final int accessibility_custom_action_23 = 2131361893;
    public static final int accessibility_custom_action_24 = 2131361894;
    public static final int accessibility_custom_action_25 = 2131361895;
    public static final int accessibility_custom_action_26 = 2131361896;
    public static final int accessibility_custom_action_27 = 2131361897;
    public static final int accessibility_custom_action_28 = 2131361898;
    public static final int accessibility_custom_action_29 = 2131361899;
    public static final int accessibility_custom_action_3 = 2131361900;
    public static final int accessibility_custom_action_30 = 2131361901;
    public static final int accessibility_custom_action_31 = 2131361902;
    public static final int accessibility_custom_action_4 = 2131361903;
    public static final int accessibility_custom_action_5 = 2131361904;
    public static final int accessibility_custom_action_6 = 2131361905;
    public static final int accessibility_custom_action_7 = 2131361906;
    public static final int accessibility_custom_action_8 = 2131361907;
    public static final int accessibility_custom_action_9 = 2131361908;
    /**
     * No constant takes 2131361909, the value between accessibility_custom_action_9 and
     * action_bar, so the action_ constants start a new run at 2131361910.
     */
    public static final int action_bar = 2131361910;
    public static final int action_bar_activity_content = 2131361911;
    public static final int action_bar_container = 2131361912;
    public static final int action_bar_root = 2131361913;
    public static final int action_bar_spinner = 2131361914;
    public static final int action_bar_subtitle = 2131361915;
    public static final int action_bar_title = 2131361916;
    public static final int action_container = 2131361917;
    public static final int action_context_bar = 2131361918;
    public static final int action_divider = 2131361919;
    public static final int action_image = 2131361920;
    public static final int action_menu_divider = 2131361921;
    public static final int action_menu_presenter = 2131361922;
    public static final int action_mode_bar = 2131361923;
    public static final int action_mode_bar_stub = 2131361924;
    public static final int action_mode_close_button = 2131361925;
    public static final int action_text = 2131361926;
    public static final int actions = 2131361927;
    public static final int activity_chooser_view_content = 2131361928;
    public static final int add = 2131361929;
    public static final int alertTitle = 2131361932;
    public static final int async = 2131361944;
    public static final int blocking = 2131361961;
    /**
     * From here the steps widen, for example from blocking at 2131361961 to buttonPanel at
     * 2131362004, so neighbours in this list need not have neighbouring values.
     */
    public static final int buttonPanel = 2131362004;
    public static final int checkbox = 2131362035;
    public static final int checked = 2131362036;
    public static final int chronometer = 2131362042;
    public static final int content = 2131362064;
    public static final int contentPanel = 2131362065;
    public static final int custom = 2131362076;
    public static final int customPanel = 2131362077;
    public static final int decor_content_parent = 2131362090;
    public static final int default_activity_button = 2131362091;
    public static final int dialog_button = 2131362101;
    public static final int edit_query = 2131362143;
    public static final int expand_activities_button = 2131362160;
    public static final int expanded_menu = 2131362161;
    public static final int forever = 2131362174;
    public static final int group_divider = 2131362183;
    public static final int home = 2131362194;
    public static final int icon = 2131362207;
    public static final int icon_group = 2131362209;
    public static final int image = 2131362218;
    public static final int info = 2131362245;
    public static final int italic = 2131362252;
    /**
     * line1 and line3 sit on the adjacent values 2131362273 and 2131362274; this class has no
     * line2 constant.
     */
    public static final int line1 = 2131362273;
    public static final int line3 = 2131362274;
    /**
     * list_item (2131362284) is listed before listMode (2131362281) but has the larger value,
     * because uppercase M has a lower character code than the underscore; code must not assume
     * that the order of fields matches the order of values.
     */
    public static final int list_item = 2131362284;
    public static final int listMode = 2131362281;
    public static final int message = 2131362320;
    public static final int multiply = 2131362380;
    /**
     * none, normal, the three notification_ constants and off run from 2131362394 to 2131362399,
     * and on follows at 2131362401 after a skipped value.
     */
    public static final int none = 2131362394;
    public static final int normal = 2131362395;
    public static final int notification_background = 2131362396;
    public static final int notification_main_column = 2131362397;
    public static final int notification_main_column_container = 2131362398;
    public static final int off = 2131362399;
    public static final int on = 2131362401;
    public static final int parentPanel = 2131362418;
    public static final int progress_circular = 2131362443;
    public static final int progress_horizontal = 2131362444;
    public static final int radio = 2131362446;
    public static final int right_icon = 2131362476;
    public static final int right_side = 2131362477;
    public static final int screen = 2131362488;
    public static final int scrollIndicatorDown = 2131362490;
    public static final int scrollIndicatorUp = 2131362491;
    public static final int scrollView = 2131362494;
    /**
     * search_badge through search_src_text occupy nine consecutive values, 2131362500 to
     * 2131362508, and search_voice_btn then skips to 2131362511.
     */
    public static final int search_badge = 2131362500;
    public static final int search_bar = 2131362501;
    public static final int search_button = 2131362502;
    public static final int search_close_btn = 2131362503;
    public static final int search_edit_frame = 2131362504;
    public static final int search_go_btn = 2131362505;
    public static final int search_mag_icon = 2131362506;
    public static final int search_plate = 2131362507;
    public static final int search_src_text = 2131362508;
    public static final int search_voice_btn = 2131362511;
    public static final int select_dialog_listview = 2131362517;
    public static final int shortcut = 2131362521;
    public static final int spacer = 2131362551;
    public static final int split_action_bar = 2131362557;
    /**
     * src_atop, src_in and src_over are consecutive, 2131362563 to 2131362565, matching the text
     * order of their names.
     */
    public static final int src_atop = 2131362563;
    public static final int src_in = 2131362564;
    public static final int src_over = 2131362565;
    public static final int submenuarrow = 2131362581;
    public static final int submit_area = 2131362582;
    public static final int tabMode = 2131362593;
    /**
     * The tag_ constants run from 2131362599 to 2131362610, with no names for 2131362603 to
     * 2131362605 or for 2131362607.
     */
    public static final int tag_accessibility_actions = 2131362599;
    public static final int tag_accessibility_clickable_spans = 2131362600;
    public static final int tag_accessibility_heading = 2131362601;
    public static final int tag_accessibility_pane_title = 2131362602;
    public static final int tag_screen_reader_focusable = 2131362606;
    public static final int tag_transition_group = 2131362608;
    public static final int tag_unhandled_key_event_manager = 2131362609;
    public static final int tag_unhandled_key_listeners = 2131362610;
    public static final int text = 2131362618;
    public static final int text2 = 2131362620;
    public static final int textSpacerNoButtons = 2131362625;
    public static final int textSpacerNoTitle = 2131362626;
    /**
     * time at 2131362699 follows a jump of 73 from textSpacerNoTitle at 2131362626.
     */
    public static final int time = 2131362699;
    public static final int title = 2131362710;
    public static final int titleDividerNoCustom = 2131362711;
    public static final int title_template = 2131362712;
    public static final int topPanel = 2131362718;
    public static final int unchecked = 2131362732;
    public static final int uniform = 2131362733;
    public static final int up = 2131362736;
    /**
     * wrap_content has the largest value in the class, 2131362751.
     */
    public static final int wrap_content = 2131362751;
}
