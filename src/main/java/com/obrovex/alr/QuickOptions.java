/*
 * Keeps a fixed ring of four quick-setting entries and a cursor into it. Each entry pairs a title
 * from the app's string resources with two integers. Callers move the cursor with incActive and
 * decActive, which wrap at both ends, and read the selected entry's title and numbers. The
 * neighbours' titles are read without moving the cursor.
 */
package com.obrovex.alr;

public class QuickOptions {
    /**
     * Built during static initialisation, so AlApp.main_resource must already be set when the
     * class is first used; if it is null, initialisation fails with a NullPointerException.
     */
    public final static OneOpt[] arraySetting = new OneOpt[] {
            OneOpt.addOne(AlApp.main_resource.getString(R.string.opt_setparas), 1, 2),
            OneOpt.addOne(AlApp.main_resource.getString(R.string.opt_setinres), 7, 8),
            OneOpt.addOne(AlApp.main_resource.getString(R.string.opt_setintervals), 3, 4),
            OneOpt.addOne(AlApp.main_resource.getString(R.string.opt_setindent), 5, 6),
    };

    /**
     * Stays within 0..length-1, because both step methods wrap it.
     */
    private static int active = 0;

    public static void incActive() {
        active++;
        // Wraps forward: with four entries, stepping from 3 gives 4, which resets to 0.
        if (active >= arraySetting.length)
            active = 0;
    }

    public static void decActive() {
        active--;
        // Wraps backward: stepping from 0 gives -1, which becomes 3.
        if (active < 0)
            active = arraySetting.length - 1;
    }

    public static int getLeft() {
        return arraySetting[active].left;
    }

    public static int getRight() {
        return arraySetting[active].right;
    }

    public static String getTitle() {
        return arraySetting[active].name;
    }

    public static String getNextTitle() {
        // Works out the neighbour's index locally with the same wrap rule, leaving active
        // unchanged.
        int np = active + 1;
        if (np >= arraySetting.length) np = 0;
        return arraySetting[np].name;
    }

    public static String getPrevTitle() {
        int np = active - 1;
        if (np < 0) np = arraySetting.length - 1;
        return arraySetting[np].name;
    }
}
