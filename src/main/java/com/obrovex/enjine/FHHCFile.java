/*
 * Holds one add-on file of an FCHM object in memory, loaded whole by index at construction, and
 * copies reads from that array.
 */
package com.obrovex.enjine;

public class FHHCFile extends AlFiles {
	private byte[] data;

	public FHHCFile(FCHM Ichm, int num) {
        parent = null;

		size = Ichm.getAddonFileSize(num);
		data = new byte[size];
		Ichm.fillExtermalFile(num, data);
	}
	
	@Override
	final int readBytes(int position, byte[] buffer)
	{
		int ic = Math.min(buffer.length, size - position);
		System.arraycopy(data, position, buffer, 0, ic);
		return ic;
	}	
}
