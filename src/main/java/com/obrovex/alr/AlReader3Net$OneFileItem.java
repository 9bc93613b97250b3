/*
 * Builds the display strings for one recent file from raw cursor values: a progress percentage
 * with an optional page count, a display name and a formatted timestamp.
 */
package com.obrovex.alr;

import android.text.format.Time;

public class AlReader3Net$OneFileItem {
    final com.obrovex.alr.AlReader3Net net;
    public String name = null;
    public int id = 0;
    public int size = 0;
    public int pos = 0;
    public String pname = null;
    public String info0 = null;
    public String info1 = null;

    private Time myTime = new Time(Time.getCurrentTimezone());

    public AlReader3Net$OneFileItem(final AlReader3Net net, int nid, String snam, String snam1, int npos, int nsize, long nlast) {
        super();
        this.net = net;
        id = nid;
        name = snam;
        pos = npos;
        size = nsize;

        int bk = PrefManager.getInt(R.string.pref_posmode);
        // Only modes 9 to 12 add a page count; each is then used as the shift that turns size into
        // pages.
        if (bk != 9 && bk != 10 && bk != 11 && bk != 12)
            bk = 0;

        // For example pos 250 and size 1000 give "25.00%"; a size of 0 or less gives 0 and so
        // avoids dividing by zero.
        float proc = size <= 0 ? 0.0f : ((float) pos) * 100.0f / size;
        info0 = String.format("%.2f%%", proc);

        if (bk != 0) {
            // Pages are size shifted right by bk, plus one, so size 5000 with bk 11 gives 2 + 1 =
            // 3.
            info0 += String.format(", %d %s", (size >> bk) + 1, AlApp.main_context.getString(R.string.statbar_page));
        }

        // Without a stored display name, the text after the last '/' of name is used, or the whole
        // name if it has no '/'.
        if (snam1 == null || snam1.length() == 0) {
            int xp = name.lastIndexOf('/');
            if (xp != -1)
                snam1 = name.substring(xp + 1, name.length());
            else
                snam1 = name;
        }
        pname = snam1;

        // nlast is read as milliseconds and shown in the device's current time zone as two-digit
        // year-month-day and hour:minute.
        myTime.set(nlast);
        info1 = myTime.format("%y-%m-%d %H:%M");
    }
}
