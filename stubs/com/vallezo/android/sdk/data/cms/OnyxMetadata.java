// Stand-in for the e-ink device SDK's OnyxMetadata (not served): a book's entry in the device library,
// made from its file, with its reading progress. A phone has no such library to store it in.
package com.vallezo.android.sdk.data.cms;

import java.io.File;

public class OnyxMetadata {

    private OnyxMetadata() {
    }

    /**
     * null when there is no such file.
     */
    public static OnyxMetadata createFromFile(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return new OnyxMetadata();
    }

    public void setProgress(OnyxBookProgress progress) {
    }
}
