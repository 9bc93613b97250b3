/*
 * Holds named option entries with left and right action codes, and steps a color through a fixed
 * palette.
 */
package com.obrovex.alr;

public class OneOpt {
    /**
     * Action codes, grouped as decrease/increase pairs per setting.
     */
    public static final int DEC_TEXTSIZE = 1;
    public static final int INC_TEXTSIZE = 2;
    public static final int DEC_TEXTCOLOR = 3;
    public static final int INC_TEXTCOLOR = 4;
    public static final int DEC_BACKCOLOR = 5;
    public static final int INC_BACKCOLOR = 6;
    public static final int DEC_TEXTFONT = 7;
    public static final int INC_TEXTFONT = 8;

    public String name;
    public int left;
    public int right;

    static public OneOpt addOne(String name, int left, int right) {
        OneOpt n = new OneOpt();

        n.name = name;
        n.left = left;
        n.right = right;

        return n;
    }

    private static final int [] colorArray = {
	0x000000, 0x000066, 0x000099, 0x0000CC, 0x003300, 0x003366, 0x0033CC, 0x006633, 0x006699, 0x0066CC, 0x009999, 0x0099CC,
	0x330033, 0x330066, 0x3300FF, 0x333333, 0x333399, 0x336699, 0x666600, 0x99CCCC, 0x99CCFF, 0x99FFCC, 0xCCCCCC, 0xCCCCFF,
	0xCCFFCC, 0xCCFFFF, 0xFFCCCC, 0xFFFF99, 0xFFFFCC, 0xFFFFFF};

    /**
     * Looks for an exact match on the 24-bit RGB value, or returns -1.
     */
    private static int color2indexEQ (int code) {
	    for (int i=0; i < colorArray.length; i++) {
		    if (colorArray[i] == code) return i;
	    }
	    return -1;
    }

    /**
     * Finds the nearest palette index by Euclidean RGB distance, ignoring alpha; on ties the lower
     * index wins, since only a strictly smaller distance replaces it.
     */
    private static int color2indexFI (int code) {
	    double mindist = 1e100;
	    int RV = 0;

	    for (int i=0; i < colorArray.length; i++) {
		    int r = (code>>16) & 0xFF;
		    int g = (code>>8) & 0xFF;
		    int b = code & 0xFF;
		    int r1 = (colorArray[i]>>16) & 0xFF;
		    int g1 = (colorArray[i]>>8) & 0xFF;
		    int b1 = colorArray[i] & 0xFF;

		    double dist = Math.sqrt((r - r1) * (r - r1) + (g - g1) * (g - g1) + (b - b1) * (b - b1));
		    if (dist < mindist) {
			    RV = i;
			    mindist = dist;
		    }
	    }

	    return RV;
    }

    /**
     * Alpha is masked off for the lookup. An exact palette match steps to the next entry, wrapping
     * from last to first and keeping the input's alpha byte; any other color snaps to the nearest
     * entry instead of stepping.
     */
    static public int getNextColor(int color) {
        int RV, i;

	i = color2indexEQ (color & 0xFFFFFF);
	if (i == -1)
		RV = colorArray[color2indexFI(color)];			
	else {
		i++;
	    if (i >= colorArray.length)
		i = 0;
	    RV = (color & 0xFF000000) | colorArray[i];
	}

        return RV;
    }

    /**
     * Works like getNextColor but steps backward, wrapping from first to last.
     */
    static public int getPrevColor(int color) {
        int RV, i;

	i = color2indexEQ (color & 0xFFFFFF);
	if (i == -1) 
		RV = colorArray[color2indexFI(color)];			
	else {
		i--;
	    if (i < 0)
		i = colorArray.length - 1;
	    RV = (color & 0xFF000000) | colorArray[i];
	}

        return RV;
    }

}
