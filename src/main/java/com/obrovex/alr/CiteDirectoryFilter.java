/*
 * Admits only non-hidden subdirectories, so the cite folder chooser skips plain files and any name
 * starting with a dot.
 */
package com.obrovex.alr;

import java.io.File;
import java.io.FilenameFilter;

class CiteDirectoryFilter implements FilenameFilter {
    final AlReader3Cite cite;

    CiteDirectoryFilter(AlReader3Cite cite) {
        this.cite = cite;
    }

    @Override
    public boolean accept(File dir, String filename) {
        if (filename.startsWith("."))
            return false;
        File sel = new File(dir.getAbsolutePath() + "/" + filename);
        return (sel.isDirectory());
    }
}
