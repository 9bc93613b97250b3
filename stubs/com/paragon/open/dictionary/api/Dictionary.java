// Stand-in for the Paragon Open Dictionary API's Dictionary (not served): one installed dictionary app,
// asked for a translation over IPC. With no such app installed the call can't reach one, so the
// listener hears of an IPC error.
package com.paragon.open.dictionary.api;

import java.util.ArrayList;

public class Dictionary {

    public interface TranslateAsTextListener {
        void onComplete(String text, TranslateMode mode);

        void onError(Error error);

        void onIPCError(String message);

        void onWordNotFound(ArrayList<String> similarWords);
    }

    public void getTranslationAsText(String word, TranslateMode mode, TranslateFormat format, TranslateAsTextListener listener) {
        listener.onIPCError("No dictionary application installed");
    }
}
