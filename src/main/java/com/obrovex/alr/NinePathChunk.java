package com.obrovex.alr;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The paddings of a nine-patch chunk (Bitmap.getNinePatchChunk), which NinePatchDrawable wants
 * beside the chunk. The chunk is in native byte order: byte wasDeserialized, bytes numXDivs,
 * numYDivs, numColors, two int offsets, the paddings left, right, top, bottom, then the colours
 * offset and the divs and colours themselves.
 */
public class NinePathChunk {
	public Rect mPaddings = null;

	/** Returns null for a chunk that was never deserialized. */
	public static NinePathChunk deserialize(byte[] data) {
		ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		if (bb.get() == 0)
			return null;

		NinePathChunk chunk = new NinePathChunk();
		bb.position(12);
		int left = bb.getInt();
		int right = bb.getInt();
		int top = bb.getInt();
		int bottom = bb.getInt();
		chunk.mPaddings = new Rect(left, top, right, bottom);
		return chunk;
	}
}
