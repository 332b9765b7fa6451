/*
 * Groups int identifiers by kind into nested classes named color, id, string and style. Each of
 * these has a private constructor, so it is reached only through static access. The fields are
 * public static but not final, so they are not compile-time constants: callers read the current
 * value at run time instead of having it inlined, and any code can reassign it.
 */
package com.google.accompanist.drawablepainter;

public final class R_2 {
  /**
   * The private constructor keeps the outer class from being instantiated, so its content is
   * reached only through the nested static classes.
   */
  private R_2() {}

  public static final class color {
    /**
     * Values within each nested class rise with declaration order; here the two color entries
     * differ by one, 2131100681 then 2131100682.
     */
    public static int vector_tint_color = 2131100681;
    public static int vector_tint_theme_color = 2131100682;

    private color() {}
  }

  public static final class id {
    /**
     * The 32 custom action entries are ordered as text, so _10 through _19 sit between _1 and _2.
     * Their values run consecutively from 2131361817 to 2131361848, a span of 31.
     */
    public static int accessibility_custom_action_0 = 2131361817;
    public static int accessibility_custom_action_1 = 2131361818;
    public static int accessibility_custom_action_10 = 2131361819;
    public static int accessibility_custom_action_11 = 2131361820;
    public static int accessibility_custom_action_12 = 2131361821;
    public static int accessibility_custom_action_13 = 2131361822;
    public static int accessibility_custom_action_14 = 2131361823;
    public static int accessibility_custom_action_15 = 2131361824;
    public static int accessibility_custom_action_16 = 2131361825;
    public static int accessibility_custom_action_17 = 2131361826;
    public static int accessibility_custom_action_18 = 2131361827;
    public static int accessibility_custom_action_19 = 2131361828;
    public static int accessibility_custom_action_2 = 2131361829;
    public static int accessibility_custom_action_20 = 2131361830;
    public static int accessibility_custom_action_21 = 2131361831;
    public static int accessibility_custom_action_22 = 2131361832;
    public static int accessibility_custom_action_23 = 2131361833;
    public static int accessibility_custom_action_24 = 2131361834;
    public static int accessibility_custom_action_25 = 2131361835;
    public static int accessibility_custom_action_26 = 2131361836;
    public static int accessibility_custom_action_27 = 2131361837;
    public static int accessibility_custom_action_28 = 2131361838;
    public static int accessibility_custom_action_29 = 2131361839;
    public static int accessibility_custom_action_3 = 2131361840;
    public static int accessibility_custom_action_30 = 2131361841;
    public static int accessibility_custom_action_31 = 2131361842;
    public static int accessibility_custom_action_4 = 2131361843;
    public static int accessibility_custom_action_5 = 2131361844;
    public static int accessibility_custom_action_6 = 2131361845;
    public static int accessibility_custom_action_7 = 2131361846;
    public static int accessibility_custom_action_8 = 2131361847;
    public static int accessibility_custom_action_9 = 2131361848;
    /**
     * The six tag and context entries that follow keep rising but are no longer consecutive, e.g.
     * 2131361929 then 2131362105.
     */
    public static int androidx_compose_ui_view_composition_context = 2131361929;
    public static int compose_view_saveable_id_tag = 2131362105;
    public static int consume_window_insets_tag = 2131362109;
    public static int hide_in_inspector_tag = 2131362289;
    public static int inspection_slot_table_set = 2131362357;
    public static int wrapped_composition_tag = 2131363246;

    private id() {}
  }

  public static final class string {
    /**
     * Entries are alphabetical by name with rising values, but only some adjacent pairs are
     * consecutive, such as close_drawer and close_sheet, or range_end and range_start.
     */
    public static int close_drawer = 2131951758;
    public static int close_sheet = 2131951759;
    public static int default_error_message = 2131951812;
    public static int default_popup_window_title = 2131951813;
    public static int dropdown_menu = 2131951819;
    public static int in_progress = 2131951927;
    public static int indeterminate = 2131951928;
    public static int navigation_menu = 2131952130;
    public static int not_selected = 2131952135;
    public static int off = 2131952140;
    public static int on = 2131952150;
    public static int range_end = 2131952167;
    public static int range_start = 2131952168;
    public static int selected = 2131952185;
    public static int tab = 2131952206;
    public static int template_percent = 2131952210;

    private string() {}
  }

  public static final class style {
    /**
     * This is the only entry in style, and 2132017456 is the largest value in the class.
     */
    public static int DialogWindowTheme = 2132017456;

    private style() {}
  }
}
