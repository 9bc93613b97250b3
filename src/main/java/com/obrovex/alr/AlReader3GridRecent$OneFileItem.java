/*
 * Builds one recent-book entry from a cursor row: keeps id, path, position and size, flags formats
 * whose cover can be loaded, and precomputes the display name and the two info strings the adapter
 * shows.
 */
package com.obrovex.alr;

import android.text.format.Time;

public class AlReader3GridRecent$OneFileItem {
    final AlReader3GridRecent activity;
    public String name = null;
    public int id = 0;
    public int size = 0;
    public int pos = 0;

    public String pname = null;

    public String info0 = null;
    public String info1 = null;
    public boolean isCover = false;

    /**
     * Formats the last-read time in the device's current time zone.
     */
    private Time myTime = new Time(Time.getCurrentTimezone());

    public AlReader3GridRecent$OneFileItem(AlReader3GridRecent a, int iid, String path, String pname, int cpos, int csize, long clast) {
        activity = a;
        this.id = iid;
        this.name = path;
        this.pos = cpos;
        this.size = csize;

        // Page count is shown only when the stored shift is 9 to 12; any other value leaves x at 0
        // and skips it.
        int x = 0;
        int decal_size = PrefManager.getInt(2131624581);
        switch (decal_size) {
            case 9:
            case 10:
            case 11:
            case 12:
                x = decal_size;
                break;
        }

        String sx = AlReader3GridOpenFile.getFileSufix(this.name).toLowerCase();

        // Suffix match is case-insensitive; a ZIP counts only when the whole name ends in fb2.zip.
        if ("FB2".equalsIgnoreCase(sx) || "FBZ".equalsIgnoreCase(sx) ||
                "EPUB".equalsIgnoreCase(sx) ||
                "PRC".equalsIgnoreCase(sx) || "PDB".equalsIgnoreCase(sx) ||
                "MOBI".equalsIgnoreCase(sx) || "AZW".equalsIgnoreCase(sx) ||
                "AZW3".equalsIgnoreCase(sx) ||
                ("ZIP".equalsIgnoreCase(sx) && this.name.toLowerCase().endsWith("fb2.zip"))) {
            isCover = true;
        }

        // Percent read; a size of zero or less gives 0. Example: pos 2500 of 10000 gives "25.00%",
        // and with shift 10 a size of 100000 adds (100000 >> 10) + 1 = 98 pages.
        float dblPos = (this.size > 0) ? this.pos * 100.0f / this.size : 0.0f;

        info0 = String.format("%.2f%%", dblPos);
        if (x != 0)
            info0 += String.format(", %d %s", (this.size >> x) + 1, AlApp.main_context.getString(R.string.str_info_pos_pages));

        // A null or empty display name falls back to the last path segment, or to the whole path
        // if it has no '/'.
        if (pname == null || pname.length() == 0) {
            x = this.name.lastIndexOf('/');
            if (x != -1) {
                this.pname = this.name.substring(x + 1, this.name.length());
            } else {
                this.pname = this.name;
            }
        } else {
            this.pname = pname;
        }

        myTime.set(clast);
        info1 = myTime.format("%y-%m-%d %H:%M");
    }

}
