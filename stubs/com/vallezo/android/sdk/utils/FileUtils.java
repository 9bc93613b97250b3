// Stand-in for the e-ink device SDK's FileUtils (not served): reads a text file as lines and closes
// quietly.
package com.vallezo.android.sdk.utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * The lines of the file; a file that can't be read gives the lines read so far (never null).
     */
    public static List<String> readStringListOfFile(File file) {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(reader);
        }
        return lines;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
        }
    }
}
