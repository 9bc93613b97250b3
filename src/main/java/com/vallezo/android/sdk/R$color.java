/*
 * Holds int ids for color resources; pass one to a color lookup such as Resources.getColor rather
 * than using the number as an ARGB value.
 */
package com.vallezo.android.sdk;

public final class R$color {
    public static final int background_black = 0x7f06001b;
    public static final int background_white = 0x7f060020;
    public static final int divider_color = 0x7f06003a;
    public static final int read_menu_item_background_color = 0x7f06005b;
    public static final int search_view_background = 0x7f06005e;
    public static final int title_background = 0x7f06006a;
}
