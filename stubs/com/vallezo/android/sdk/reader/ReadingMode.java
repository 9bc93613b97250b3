// Stand-in for the e-ink device SDK's ReadingMode (not served): a reading mode of the device's reader
// menu; the program only names the type (it offers no reading modes).
package com.vallezo.android.sdk.reader;

public class ReadingMode {
}
