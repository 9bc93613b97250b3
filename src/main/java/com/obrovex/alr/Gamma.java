package com.obrovex.alr;

/**
 * Gamma of the page bitmap, one row of ARGB pixels at a time. The gamma is in percent (100 leaves
 * the page alone): each channel c becomes 255 * (c / 255) ^ (100 / gamma). The page bitmap holds
 * only text on a transparent ground, so on text the curve acts mostly on the alpha of the glyph
 * edges: above 100 the letters get heavier, below 100 lighter. The table is built once per gamma
 * value. getCnt and getCn1 count the pixels looked at and the pixels changed since resetCnt.
 */
public class Gamma {

	private static final int[] table = new int[256];
	private static int tableGamma = -1;

	private static int cnt = 0;
	private static int cn1 = 0;

	private Gamma() {
	}

	public static void resetCnt() {
		cnt = 0;
		cn1 = 0;
	}

	public static int getCnt() {
		return cnt;
	}

	public static int getCn1() {
		return cn1;
	}

	private static void makeTable(int gamma) {
		double exp = 100.0 / gamma;
		for (int i = 0; i < 256; i++) {
			int v = (int) (Math.pow(i / 255.0, exp) * 255.0 + 0.5);
			table[i] = v > 255 ? 255 : v;
		}
		tableGamma = gamma;
	}

	public static void gammaShell0(int[] pixels, int gamma) {
		if (gamma <= 0 || gamma == 100)
			return;

		if (gamma != tableGamma)
			makeTable(gamma);

		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			cnt++;

			// a clear pixel stays clear
			if ((p & 0xff000000) == 0)
				continue;

			int n = (table[(p >>> 24) & 0xff] << 24) | (table[(p >> 16) & 0xff] << 16)
					| (table[(p >> 8) & 0xff] << 8) | table[p & 0xff];
			if (n != p) {
				pixels[i] = n;
				cn1++;
			}
		}
	}
}
