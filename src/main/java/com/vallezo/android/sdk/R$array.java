/*
 * Holds int ids for two array resources, resolved through Android Resources.
 */
package com.vallezo.android.sdk;

public final class R$array {
    public static final int book_category_name = 0x7f030016;
    public static final int light_step_10 = 0x7f030048;
}
