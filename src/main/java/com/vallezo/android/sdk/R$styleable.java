/*
 * Holds attribute tables for custom views. Each int[] lists attribute resource ids in a fixed
 * order, and each int constant prefixed with that array's name is an index into it. A view reads
 * its XML attributes by passing the array to obtainStyledAttributes, then looks up values in the
 * resulting TypedArray with the index constants. Arrays and indexes must change together, since an
 * index only means something relative to its array's order.
 */
package com.vallezo.android.sdk;

public final class R$styleable
{
    /**
     * Three ids, so the AlignTextView indexes run 0 to 2; firstLineLeading at 0 reads the first
     * id.
     */
    public static final int[] AlignTextView = { 2130968716, 2130968745, 2130968765 };
    public static final int AlignTextView_firstLineLeading = 0;
    public static final int AlignTextView_lastLineDescent = 1;
    public static final int AlignTextView_leading = 2;
    /**
     * Six ids, indexed 0 to 5; for example DottedProgressBar_maxProgress = 4 reads the fifth id,
     * 2130968783, from a TypedArray built on this array.
     */
    public static final int[] DottedProgressBar = { 2130968610, 2130968684, 2130968695, 2130968732, 2130968783, 2130968838 };
    public static final int DottedProgressBar_activeDotColor = 0;
    public static final int DottedProgressBar_currentProgress = 1;
    public static final int DottedProgressBar_dotSize = 2;
    public static final int DottedProgressBar_inactiveDotColor = 3;
    public static final int DottedProgressBar_maxProgress = 4;
    public static final int DottedProgressBar_spacing = 5;
    /**
     * Indexes for this array are split: alignmentMode is declared here, and the rest (columnCount
     * at 1 through useDefaultMargins at 6) come after the GridLayout_Layout block.
     */
    public static final int[] GridLayout = { 2130968616, 2130968669, 2130968670, 2130968793, 2130968822, 2130968823, 2130968919 };
    public static final int GridLayout_alignmentMode = 0;
    /**
     * Fourteen ids for child layout params; the index constants below are not in array order, e.g.
     * android_layout_width is 0 and android_layout_height is 1, while marginBottom is 6 and
     * marginRight is 5.
     */
    public static final int[] GridLayout_Layout = { 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 2130968753, 2130968754, 2130968755, 2130968757, 2130968760, 2130968761, 2130968762 };
    public static final int GridLayout_Layout_android_layout_height = 1;
    public static final int GridLayout_Layout_android_layout_margin = 2;
    public static final int GridLayout_Layout_android_layout_marginBottom = 6;
    public static final int GridLayout_Layout_android_layout_marginLeft = 3;
    public static final int GridLayout_Layout_android_layout_marginRight = 5;
    public static final int GridLayout_Layout_android_layout_marginTop = 4;
    public static final int GridLayout_Layout_android_layout_width = 0;
    public static final int GridLayout_Layout_layout_column = 7;
    public static final int GridLayout_Layout_layout_columnSpan = 8;
    public static final int GridLayout_Layout_layout_columnWeight = 9;
    public static final int GridLayout_Layout_layout_gravity = 10;
    public static final int GridLayout_Layout_layout_row = 11;
    public static final int GridLayout_Layout_layout_rowSpan = 12;
    public static final int GridLayout_Layout_layout_rowWeight = 13;
    public static final int GridLayout_columnCount = 1;
    public static final int GridLayout_columnOrderPreserved = 2;
    public static final int GridLayout_orientation = 3;
    public static final int GridLayout_rowCount = 4;
    public static final int GridLayout_rowOrderPreserved = 5;
    public static final int GridLayout_useDefaultMargins = 6;
    public static final int[] IndicatorDividerView = { 2130968734, 2130968739, 2130968766 };
    public static final int IndicatorDividerView_indicatorPosition = 0;
    public static final int IndicatorDividerView_itemCount = 1;
    public static final int IndicatorDividerView_lineWidth = 2;
    public static final int[] MyTextView = { 2130968890 };
    public static final int MyTextView_textSize = 0;
    public static final int[] OnyxTableView = { 2130968791, 2130968792 };
    public static final int OnyxTableView_numColumns = 0;
    public static final int OnyxTableView_numRows = 1;
    /**
     * Declaration order of the indexes differs from array order: android_orientation is 0 and
     * android_descendantFocusability is 1.
     */
    public static final int[] RecyclerView = { 16842948, 16842993, 2130968747, 2130968820, 2130968839, 2130968845 };
    public static final int RecyclerView_android_descendantFocusability = 1;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_layoutManager = 2;
    public static final int RecyclerView_reverseLayout = 3;
    public static final int RecyclerView_spanCount = 4;
    public static final int RecyclerView_stackFromEnd = 5;
    /**
     * Three ids; max_select at index 2 reads the last one.
     */
    public static final int[] TagFlowLayout = { 2130968622, 2130968720, 2130968784 };
    public static final int TagFlowLayout_auto_select_effect = 0;
    public static final int TagFlowLayout_gravity = 1;
    public static final int TagFlowLayout_max_select = 2;
}
