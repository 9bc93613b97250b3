package com.obrovex.formats;

/**
 * One series of a scanned book: its name and its number in it (0 when it has none).
 */
public class ScanSeries {
	public String Name = null;
	public float Num = 0;

	public static ScanSeries addSeries(String name, float num) {
		ScanSeries res = new ScanSeries();

		res.Name = name;
		res.Num = num;

		return res;
	}
}
