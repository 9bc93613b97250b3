// Stand-in for the e-ink device SDK's OnyxMenuSuite (not served): a group of context-menu items; the
// program only names the type (an empty list of suites).
package com.vallezo.android.sdk.ui.menu;

public class OnyxMenuSuite {
}
