/*
 * Holds layout resource ids as public static final int fields in the same two forms as the
 * drawable ids. Some are compile-time constants, set where they are declared and inlined into the
 * classes that read them. The others are blank finals that the static block assigns when the class
 * is initialized.
 */
package app.ids;

/* Layout resource ids. */
public final class LayoutIds {

    /**
     * This is a blank final assigned 2131493036 below; since it is not a constant expression, it
     * cannot serve as a switch case label.
     */
    public static final int support_simple_spinner_dropdown_item;

    public static final int abc_action_bar_title_item;
    public static final int abc_cascading_menu_item_layout;
    public static final int abc_dialog_title_material;
    public static final int abc_expanded_menu_layout;
    public static final int abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout;
    public static final int abc_list_menu_item_radio;
    public static final int abc_popup_menu_header_item_layout;
    public static final int abc_popup_menu_item_layout;
    public static final int abc_screen_simple;
    public static final int abc_screen_simple_overlay_action_mode;
    public static final int abc_screen_toolbar;
    public static final int abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view;
    public static final int abc_action_menu_item_layout;
    public static final int abc_action_menu_layout;
    public static final int abc_action_mode_close_item_material;
    /**
     * Inline constants such as 2131492866 are copied into calling classes at compile time, so a
     * changed value needs those classes rebuilt as well.
     */
    public static final int abc_action_bar_up_container = 2131492866;
    public static final int abc_activity_chooser_view_list_item = 2131492872;
    public static final int abc_alert_dialog_button_bar_material = 2131492873;
    public static final int abc_alert_dialog_material = 2131492874;
    public static final int abc_alert_dialog_title_material = 2131492875;
    public static final int abc_screen_content_include = 2131492885;
    public static final int abc_action_mode_bar = 2131492869;
    public static final int abc_activity_chooser_view = 2131492871;
    public static final int abc_select_dialog_material = 2131492891;
    public static final int select_dialog_singlechoice_material = 2131493034;
    public static final int select_dialog_item_material = 2131493032;
    public static final int select_dialog_multichoice_material = 2131493033;


    public static final int custom_dialog = 2131492928;
    /**
     * Unlike the inline constants around it, this is a blank final that gets 2131492892 in the
     * static block, so any code that reads it loads this class.
     */
    public static final int abc_tooltip;
    public static final int notification_template_part_time = 2131493020;
    public static final int notification_template_part_chronometer = 2131493019;


    public static final int notification_action = 2131493006;
    public static final int notification_action_tombstone = 2131493007;
    public static final int notification_template_custom_big = 2131493014;
    public static final int notification_template_icon_group = 2131493015;

    static {
        // Assigns every field declared without a value; each must be assigned exactly once in this
        // block or the class does not compile.
        support_simple_spinner_dropdown_item = 2131493036;
        abc_action_bar_title_item = 2131492865;
        abc_cascading_menu_item_layout = 2131492876;
        abc_dialog_title_material = 2131492877;
        abc_expanded_menu_layout = 2131492878;
        abc_list_menu_item_checkbox = 2131492879;
        abc_list_menu_item_icon = 2131492880;
        abc_list_menu_item_layout = 2131492881;
        abc_list_menu_item_radio = 2131492882;
        abc_popup_menu_header_item_layout = 2131492883;
        abc_popup_menu_item_layout = 2131492884;
        abc_screen_simple = 2131492886;
        abc_screen_simple_overlay_action_mode = 2131492887;
        abc_screen_toolbar = 2131492888;
        abc_search_dropdown_item_icons_2line = 2131492889;
        abc_search_view = 2131492890;
        abc_action_menu_item_layout = 2131492867;
        abc_action_menu_layout = 2131492868;
        abc_action_mode_close_item_material = 2131492870;
        abc_tooltip = 2131492892;
    }
}
