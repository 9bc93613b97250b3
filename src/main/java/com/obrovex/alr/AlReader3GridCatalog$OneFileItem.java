/*
 * Holds one catalog entry. The constructor copies its arguments into public fields, pairing snam0
 * with info0 and snam2 with info1, and normalizes the language code.
 */
package com.obrovex.alr;

import android.text.format.Time;

import com.obrovex.formats.AlScan;

public class AlReader3GridCatalog$OneFileItem {
    final com.obrovex.alr.AlReader3GridCatalog catalog;
    public String name = null;
    public String fname = null;
    public int id = 0;
    public int size = 0;
    public int pos = 0;
    public String info0 = null;
    public String info1 = null;
    public int img = 0;
    public int rst = 0;
    public int ganre = 0;
    public int year = 0;
    public String lang = null;

    private Time myTime = new Time(Time.getCurrentTimezone());

    public AlReader3GridCatalog$OneFileItem(final AlReader3GridCatalog catalog, int nid, String snam, String snam0, String snam2,
                                            int npos, int nsize, String sfname, int iimg, int rrst, int gan, int yy, String ll) {
        super();
        this.catalog = catalog;
        id = nid;
        name = snam;
        pos = npos;
        size = nsize;
        fname = sfname;
        info0 = snam0;
        info1 = snam2;
        img = iimg;
        rst = rrst;
        ganre = gan;
        year = yy;
        // Only a code of one to three characters other than AlScan.NOT_VALUE is kept; "en" or
        // "eng" stay, while "" or "english" become null, so readers of lang must allow for null.
        lang = ll == null || ll.contentEquals(AlScan.NOT_VALUE) || ll.length() <= 0 || ll.length() >= 4 ? null : ll;
    }
}
