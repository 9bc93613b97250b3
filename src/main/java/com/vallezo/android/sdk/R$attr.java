/*
 * Maps attribute names to int resource ids that all share the 0x7f04 prefix, so an attribute read
 * from a layout or theme can be matched by name. The values are compile-time constants, so any
 * class that reads them copies the number in and must be rebuilt when a value changes.
 */
package com.vallezo.android.sdk;

public final class R$attr {
    /**
     * An attr id names an attribute, not its value; the value comes from a TypedArray or theme
     * lookup keyed by this id.
     */
    public static final int activeDotColor = 0x7f040022;
    public static final int alignmentMode = 0x7f040028;
    public static final int auto_select_effect = 0x7f04002e;
    public static final int columnCount = 0x7f04005d;
    public static final int columnOrderPreserved = 0x7f04005e;
    public static final int currentProgress = 0x7f04006c;
    public static final int dotSize = 0x7f040077;
    public static final int firstLineLeading = 0x7f04008c;
    public static final int gravity = 0x7f040090;
    public static final int inactiveDotColor = 0x7f04009c;
    public static final int indicatorPosition = 0x7f04009e;
    public static final int itemCount = 0x7f0400a3;
    public static final int lastLineDescent = 0x7f0400a9;
    public static final int layoutManager = 0x7f0400ab;
    public static final int layout_column = 0x7f0400b1;
    public static final int layout_columnSpan = 0x7f0400b2;
    public static final int layout_columnWeight = 0x7f0400b3;
    public static final int layout_gravity = 0x7f0400b5;
    public static final int layout_row = 0x7f0400b8;
    public static final int layout_rowSpan = 0x7f0400b9;
    public static final int layout_rowWeight = 0x7f0400ba;
    public static final int leading = 0x7f0400bd;
    public static final int lineWidth = 0x7f0400be;
    /**
     * Ids rise with the names' sort order but skip values, for example from lineWidth at
     * 0x7f0400be to maxProgress at 0x7f0400cf, so no id may be derived from a neighbor by adding
     * one.
     */
    public static final int maxProgress = 0x7f0400cf;
    public static final int max_select = 0x7f0400d0;
    public static final int numColumns = 0x7f0400d7;
    public static final int numRows = 0x7f0400d8;
    public static final int orientation = 0x7f0400d9;
    public static final int reverseLayout = 0x7f0400f4;
    public static final int rowCount = 0x7f0400f6;
    public static final int rowOrderPreserved = 0x7f0400f7;
    public static final int spacing = 0x7f040106;
    public static final int spanCount = 0x7f040107;
    public static final int stackFromEnd = 0x7f04010d;
    public static final int textSize = 0x7f04013a;
    public static final int useDefaultMargins = 0x7f040157;
}
