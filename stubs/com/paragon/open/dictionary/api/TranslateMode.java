// Stand-in for the Paragon Open Dictionary API's TranslateMode (not served).
package com.paragon.open.dictionary.api;

public enum TranslateMode {
    SHORT
}
