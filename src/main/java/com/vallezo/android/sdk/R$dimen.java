/*
 * Maps dimension names to int resource ids that all share the 0x7f07 prefix, for layout and
 * drawing code that asks Android Resources for a size. Each field is a compile-time constant, so
 * javac copies its number into every class that reads it, and changing a value without rebuilding
 * those classes leaves them holding the old id. None of these numbers is a size in pixels: a
 * lookup such as getDimensionPixelSize turns the id into a length for the current screen density.
 */
package com.vallezo.android.sdk;

public final class R$dimen {
    public static final int annoration_title_size = 0x7f07004a;
    public static final int border_stroke_width = 0x7f07004f;
    public static final int button_minHeight = 0x7f070050;
    public static final int contentView_button_X_axis_margin = 0x7f070052;
    public static final int contentView_button_progress_minWidth = 0x7f070053;
    public static final int contentView_button_text_size = 0x7f070054;
    public static final int contentView_page_indicator_area_padding_top_bottom = 0x7f070055;
    public static final int control_panel_floating_button_name_text_size = 0x7f070056;
    public static final int control_panel_floating_tittle_text_size = 0x7f070057;
    /**
     * default_gap at 0x7f070058 is followed by 0x7f07007f, so the ids are not contiguous and must
     * never be computed from a neighbor by adding an offset.
     */
    public static final int default_gap = 0x7f070058;
    public static final int dialog_annotation_margin = 0x7f07007f;
    public static final int dialog_brightness_button_margin_left = 0x7f070080;
    public static final int dialog_brightness_button_margin_right = 0x7f070081;
    public static final int dialog_brightness_button_width = 0x7f070082;
    public static final int dialog_brightness_padding = 0x7f070083;
    public static final int dialog_brightness_ratingbar_margin_right = 0x7f070084;
    public static final int dialog_brightness_ratingbar_top_padding = 0x7f070085;
    public static final int dialog_brightness_toggle_button_margin_left = 0x7f070086;
    public static final int dialog_brightness_toggle_button_margin_right = 0x7f070087;
    public static final int dialog_button_text_size = 0x7f070088;
    public static final int dialog_category_item_margin = 0x7f070089;
    public static final int dialog_category_item_padding = 0x7f07008a;
    public static final int dialog_category_item_text_size = 0x7f07008b;
    public static final int dialog_category_title_text_size = 0x7f07008c;
    public static final int dialog_content_text_size = 0x7f07008d;
    public static final int dialog_directory_item_height = 0x7f07008e;
    public static final int dialog_directory_item_line_margin = 0x7f07008f;
    public static final int dialog_directory_item_margin_left = 0x7f070090;
    public static final int dialog_directory_item_margin_right = 0x7f070091;
    public static final int dialog_download_margin_bottom = 0x7f070092;
    public static final int dialog_download_margin_top = 0x7f070093;
    public static final int dialog_download_padding_left = 0x7f070094;
    public static final int dialog_download_padding_right = 0x7f070095;
    public static final int dialog_font_setting_display_text_size = 0x7f070096;
    public static final int dialog_font_setting_per_item_height = 0x7f070097;
    public static final int dialog_font_style_icon_layout_height = 0x7f070098;
    /**
     * The five loading-dialog ids run from 0x7f070099 to 0x7f07009d with no gap, yet the next id
     * jumps to 0x7f07009f, so treat each id as opaque rather than as an index into a run.
     */
    public static final int dialog_loading_min_height = 0x7f070099;
    public static final int dialog_loading_progressbar_padding_left = 0x7f07009a;
    public static final int dialog_loading_progressbar_width = 0x7f07009b;
    public static final int dialog_loading_text_min_width = 0x7f07009c;
    public static final int dialog_loading_text_size = 0x7f07009d;
    /**
     * These two get adjacent ids 0x7f07009f and 0x7f0700a0 because their names sort next to each
     * other, not because the values are linked; editing one resource leaves the other unchanged.
     */
    public static final int dialog_number_item_minHeight = 0x7f07009f;
    public static final int dialog_number_item_minWidth = 0x7f0700a0;
    public static final int dialog_page_setting_setting_per_item_height = 0x7f0700a1;
    public static final int dialog_reader_menu_divider_height = 0x7f0700a2;
    public static final int dialog_reader_menu_foot_height = 0x7f0700a3;
    public static final int dialog_reader_menu_textsize = 0x7f0700a4;
    public static final int dialog_reader_menu_textsize_smaller = 0x7f0700a5;
    public static final int dialog_reader_menu_textsize_smallest = 0x7f0700a6;
    public static final int dialog_reader_menu_top_divider_height = 0x7f0700a7;
    public static final int dialog_reader_page_seekbar_page_min_width = 0x7f0700a8;
    public static final int dialog_reader_page_seekbar_text_size = 0x7f0700a9;
    public static final int dialog_setting_gridview_item_width = 0x7f0700aa;
    public static final int dialog_settings_selection_template_min_width = 0x7f0700ab;
    public static final int dialog_settings_selection_template_width = 0x7f0700ac;
    public static final int dialog_title_min_height = 0x7f0700ad;
    public static final int dialog_title_text_size = 0x7f0700ae;
    public static final int directory_item_min_height = 0x7f0700af;
    public static final int font_face_button_right_padding = 0x7f0700b2;
    public static final int font_size_button_margin = 0x7f0700b3;
    public static final int font_size_item_margin = 0x7f0700b4;
    public static final int font_size_layout_height = 0x7f0700b5;
    public static final int global_activities_back_btn_category_tittle_max_width = 0x7f0700b6;
    public static final int global_activities_back_function_layout_padding = 0x7f0700b7;
    public static final int global_activities_tittleBar_function_layout_height = 0x7f0700b8;
    public static final int global_activities_tittleBar_function_layout_margin = 0x7f0700b9;
    public static final int global_dialog_imageView_tittle_size = 0x7f0700ba;
    public static final int goto_page_dialog_height = 0x7f0700bb;
    public static final int goto_page_dialog_width = 0x7f0700bc;
    public static final int image_item_bottom_padding = 0x7f0700c4;
    public static final int image_item_top_padding = 0x7f0700c5;
    /**
     * The low 16 bits of an id are its entry index: 0x7f0700c6 has index 0xc6, which is 198.
     */
    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700c6;
    public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0700c7;
    public static final int item_touch_helper_swipe_escape_velocity = 0x7f0700c8;
    public static final int light_settings_rating_bar_maxHeight = 0x7f0700c9;
    public static final int light_settings_rating_bar_minHeight = 0x7f0700ca;
    public static final int long_press_menu_item_height = 0x7f0700cb;
    public static final int long_press_menu_item_width = 0x7f0700cc;
    public static final int main_menu_book_name_text_size = 0x7f0700cd;
    /**
     * menu_height and menu_width are separate ids, and a lookup on one returns only that length,
     * so a caller that needs both must resolve each.
     */
    public static final int menu_height = 0x7f0700ce;
    public static final int menu_width = 0x7f0700cf;
    public static final int navigatorHeight = 0x7f0700d0;
    public static final int navigatorWidth = 0x7f0700d1;
    /**
     * The onyx_ ids sit in name order between navigatorWidth at 0x7f0700d1 and
     * page_seekbar_progress_text_size at 0x7f0700e7, starting at 0x7f0700e1.
     */
    public static final int onyx_alert_dialog_width_margin = 0x7f0700e1;
    public static final int onyx_reader_menu_button_width = 0x7f0700e2;
    public static final int onyx_reader_menu_footer_height = 0x7f0700e3;
    public static final int onyx_reader_menu_indicator_height = 0x7f0700e4;
    public static final int onyx_reader_menu_main_height = 0x7f0700e5;
    public static final int onyx_reader_menu_sub_height = 0x7f0700e6;
    public static final int page_seekbar_progress_text_size = 0x7f0700e7;
    public static final int phone_menu_zoom_settings_font_size = 0x7f0700e8;
    public static final int radiobutton_border_stroke_width = 0x7f0700e9;
    public static final int reader_bar_function_icon_padding = 0x7f0700ea;
    public static final int reader_bookmark_height = 0x7f0700eb;
    /**
     * Each of these four ids resolves to one length of its own; sorting by name puts the lineto
     * pair at 0x7f0700ec and 0x7f0700ed before the moveto pair at 0x7f0700ee and 0x7f0700ef.
     */
    public static final int reader_bookmark_lineto_x = 0x7f0700ec;
    public static final int reader_bookmark_lineto_y = 0x7f0700ed;
    public static final int reader_bookmark_moveto_x = 0x7f0700ee;
    public static final int reader_bookmark_moveto_y = 0x7f0700ef;
    public static final int reader_bookmark_width = 0x7f0700f0;
    public static final int reader_menu_clock_min_width = 0x7f0700f1;
    public static final int reader_menu_dialog_y = 0x7f0700f2;
    public static final int reader_menu_item_width = 0x7f0700f3;
    public static final int reader_menu_tts_volume_width = 0x7f0700f4;
    public static final int reader_settings_gridview_adapter_min_height = 0x7f0700f5;
    public static final int search_view_height = 0x7f0700f6;
    public static final int secondary_menu_height = 0x7f0700f7;
    public static final int secondary_menu_layout_child_height = 0x7f0700f8;
    public static final int secondary_menu_tts_icon_height = 0x7f0700f9;
    public static final int selection_adapter_min_height = 0x7f0700fa;
    public static final int settings_title_text_size = 0x7f0700fb;
    public static final int status_bar_text_size = 0x7f0700fc;
    /**
     * Order follows the names' byte order, so textZoomingFactor_FontSize at 0x7f0700fd comes
     * before textview_page_num_min_height at 0x7f0700ff, because uppercase Z sorts before
     * lowercase v.
     */
    public static final int textZoomingFactor_FontSize = 0x7f0700fd;
    public static final int textZoomingMessage_FontSize = 0x7f0700fe;
    public static final int textview_page_num_min_height = 0x7f0700ff;
    /**
     * At 0x7f070100 the entry index is 0x0100, or 256, the only index here past one byte and one
     * above 0x7f0700ff; an id is a full 32-bit int and must never be stored in a narrower type.
     */
    public static final int tittle_bar_height = 0x7f070100;
}
