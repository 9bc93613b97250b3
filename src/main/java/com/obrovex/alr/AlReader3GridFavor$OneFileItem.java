/*
 * Holds one favorites entry built from a cursor row: the id, the stored file name, the display
 * name and the time, plus display strings derived at construction. info0 is the string
 * getLastTimeFile returns for the file name, info1 is the stored time formatted as year-month-day
 * hour:minute, and info3 is the full file name. isCover marks FB2, FBZ, EPUB, PRC, PDB, MOBI, AZW
 * and AZW3 files, and only those ZIP files whose name ends in .fb2.zip.
 */
package com.obrovex.alr;

import android.text.format.Time;

public class AlReader3GridFavor$OneFileItem {
    final AlReader3GridFavor favor;

    public int	id = 0;
    public String fname = null;
    public String pname = null;
    public boolean isCover = false;
    public long tm = 0;

    public String info0 = null;
    public String info1 = null;
    public String info3 = null;

    private Time myTime = new Time(Time.getCurrentTimezone());

    public AlReader3GridFavor$OneFileItem(AlReader3GridFavor favor, int zid, String zname, String dname, long ztime) {
        this.favor = favor;
        id = zid;
        fname = zname;
        pname = dname;
        tm = ztime;

        info3 = zname;

        info0 = AlApp.main_DB.getLastTimeFile(fname);

        myTime.set(tm);
        info1 = myTime.format("%y-%m-%d %H:%M");

        String fext = AlReader3GridOpenFile.getFileSufix(fname).toLowerCase();
        isCover = false;
        if ("FB2".equalsIgnoreCase(fext)) {
            isCover = true;
        } else if ("FBZ".equalsIgnoreCase(fext)) {
            isCover = true;
        } else if ("EPUB".equalsIgnoreCase(fext)) {
            isCover = true;
        } else if ("PRC".equalsIgnoreCase(fext)||"PDB".equalsIgnoreCase(fext)||"MOBI".equalsIgnoreCase(fext)||"AZW".equalsIgnoreCase(fext)||"AZW3".equalsIgnoreCase(fext)) {
            isCover = true;
        } else if ("ZIP".equalsIgnoreCase(fext)) {
            isCover = fname.toLowerCase().endsWith(".fb2.zip");
        }
    }
}
