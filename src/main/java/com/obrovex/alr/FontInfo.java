/*
 * Groups up to four font files under one family name, each slot with its own stamp. Slot numbers
 * are masked into the range 0 to 3, and sorting is by aSortOrder, then by name.
 */
package com.obrovex.alr;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.Comparator;

public class FontInfo implements Comparable<FontInfo> {

    public String aName;
    public int aSortOrder;
    public File [] aFile;
    public long [] aShtamp;

    /**
     * Delegates to compareTo, so sorting with it gives the same order as natural sorting.
     */
    public static Comparator<FontInfo> FontNameComparator = new Comparator<FontInfo>() {

        @Override
        public final int compare(
                final FontInfo dictionaryInfo1,
                final FontInfo dictionaryInfo2) {
            return dictionaryInfo1.compareTo(dictionaryInfo2);
        }
    };

    public FontInfo(final String name, int idx, final File file, int shtamp) {
        aSortOrder = 3;
        aName = name;
        aFile = new File [] {null, null, null, null};
        aShtamp = new long [] {0, 0, 0, 0};

        // Masking keeps the slot in range; for example, 5 & 3 = 1. A null file leaves all slots
        // empty.
        idx &= 0x3;

        if (file != null) {
            aFile[idx] = file;
            aShtamp[idx] = shtamp;
        }
    }

    /**
     * Fills one slot of an existing entry; a later call for the same slot overwrites it.
     */
    public static void addFontInfo(final FontInfo fi, int idx, final File file, int stamp) {
        idx &= 0x3;

        if (file != null) {
            fi.aFile[idx] = file;
            fi.aShtamp[idx] = stamp;
        }
    }

    @Override
    public int compareTo(final @NonNull FontInfo fontInfo) {
        // A lower aSortOrder comes first; ties fall back to case-sensitive String ordering of the
        // names.
        if (aSortOrder == fontInfo.aSortOrder) {
            return aName.compareTo(fontInfo.aName);
        } else {
            return aSortOrder - fontInfo.aSortOrder;
        }
    }

}
