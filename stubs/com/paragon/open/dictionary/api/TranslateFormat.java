// Stand-in for the Paragon Open Dictionary API's TranslateFormat (not served).
package com.paragon.open.dictionary.api;

public enum TranslateFormat {
    PLAIN
}
