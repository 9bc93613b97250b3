/*
 * Holds int resource ids that name the dialog's enter and exit animations.
 */
package com.vallezo.android.sdk;

public final class R$anim {
    public static final int dialog_enter_animation = 0x7f010010;
    public static final int dialog_exit_animation = 0x7f010011;
}
