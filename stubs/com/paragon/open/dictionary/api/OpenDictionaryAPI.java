// Stand-in for the Paragon Open Dictionary API's OpenDictionaryAPI (not served): finds the dictionary
// apps installed on the device. It answers as a device with no such dictionary installed: none.
package com.paragon.open.dictionary.api;

import android.content.Context;

import java.util.HashSet;

public class OpenDictionaryAPI {

    public OpenDictionaryAPI(Context context) {
    }

    public HashSet<Dictionary> getDictionaries() {
        return new HashSet<Dictionary>();
    }
}
