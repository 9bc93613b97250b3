/*
 * Loads one addon file from the zip entirely into memory when constructed, then answers reads by
 * copying slices of that buffer.
 */
package com.obrovex.enjine;

public class FAddonFile extends AlFiles {

	private byte[] data;

    public FAddonFile(FZip zip, int position) {
        super();

        this.parent = null;

        this.size = zip.getAddonFileSize(position);
        data = new byte[size];

        zip.fillExtermalFile(position, data);
    }

    @Override
    final int readBytes(int position, byte[] buf) {
        int bs = Math.min(buf.length, size - position);

        System.arraycopy(data, position, buf, 0, bs);

        return bs;
    }
}
