package com.obrovex.enjine;

/**
 * An LZX decompressor, as the compressed section of a CHM file needs it: the output comes in
 * frames of 32K, each read from its own part of the input; the state (window, repeated offsets,
 * code lengths, the current block) goes on from frame to frame until reset() starts a new
 * interval. Verbatim, aligned offset and uncompressed blocks; the E8 call translation.
 */
public class LZXDecoder {

	public static final int FRAME_SIZE = 0x8000;

	private static final int NUM_CHARS = 256;
	private static final int MIN_MATCH = 2;
	private static final int NUM_PRIMARY_LENGTHS = 7;
	private static final int NUM_SECONDARY_LENGTHS = 249;
	private static final int PRETREE_SYMBOLS = 20;
	private static final int ALIGNED_SYMBOLS = 8;

	private static final int BLOCK_VERBATIM = 1;
	private static final int BLOCK_ALIGNED = 2;
	private static final int BLOCK_UNCOMPRESSED = 3;

	private static final int TABLE_BITS = 16;

	private static final int[] EXTRA_BITS = new int[51];
	private static final int[] POSITION_BASE = new int[51];

	static {
		for (int i = 0, j = 0; i < 51; i += 2) {
			EXTRA_BITS[i] = j;
			if (i + 1 < 51)
				EXTRA_BITS[i + 1] = j;
			if (i != 0 && j < 17)
				j++;
		}
		for (int i = 0, j = 0; i < 51; i++) {
			POSITION_BASE[i] = j;
			j += 1 << EXTRA_BITS[i];
		}
	}

	private final byte[] window;
	private final int windowMask;
	private final int mainElements;
	private int windowPos;
	private int framePos;

	private int r0, r1, r2;
	private boolean headerRead;
	private int intelFileSize;
	private boolean intelStarted;
	private int intelCurPos;
	private int framesRead;

	private int blockType;
	private int blockRemaining;
	private int blockLength;

	private final byte[] mainLen;
	private final byte[] lengthLen = new byte[NUM_SECONDARY_LENGTHS];
	private final byte[] alignedLen = new byte[ALIGNED_SYMBOLS];
	private final byte[] preLen = new byte[PRETREE_SYMBOLS];
	private final short[] mainTable = new short[1 << TABLE_BITS];
	private final short[] lengthTable = new short[1 << TABLE_BITS];
	private final short[] alignedTable = new short[1 << TABLE_BITS];
	private final short[] preTable = new short[1 << TABLE_BITS];

	// the input of the frame: 16-bit little-endian words, their bits taken from the top
	private byte[] in;
	private int inPos;
	private int inEnd;
	private int bitBuf;
	private int bitsLeft;

	/**
	 * windowBits is 15 to 21: the window holds 1 << windowBits bytes.
	 */
	public LZXDecoder(int windowBits) {
		window = new byte[1 << windowBits];
		windowMask = window.length - 1;
		int slots = windowBits == 20 ? 42 : windowBits == 21 ? 50 : windowBits * 2;
		mainElements = NUM_CHARS + slots * 8;
		mainLen = new byte[mainElements];
		reset();
	}

	/**
	 * Starts a new interval: nothing of what came before is used.
	 */
	public void reset() {
		r0 = r1 = r2 = 1;
		headerRead = false;
		framesRead = 0;
		blockRemaining = 0;
		blockType = 0;
		intelCurPos = 0;
		intelStarted = false;
		windowPos = 0;
		framePos = 0;
		for (int i = 0; i < mainLen.length; i++)
			mainLen[i] = 0;
		for (int i = 0; i < lengthLen.length; i++)
			lengthLen[i] = 0;
	}

	private void initBits() {
		bitBuf = 0;
		bitsLeft = 0;
	}

	private void ensureBits(int n) {
		while (bitsLeft < n) {
			int lo = inPos < inEnd ? in[inPos] & 0xff : 0;
			int hi = inPos + 1 < inEnd ? in[inPos + 1] & 0xff : 0;
			inPos += 2;
			bitBuf |= ((hi << 8) | lo) << (16 - bitsLeft);
			bitsLeft += 16;
		}
	}

	private int readBits(int n) {
		if (n == 0)
			return 0;
		ensureBits(n);
		int v = bitBuf >>> (32 - n);
		bitBuf <<= n;
		bitsLeft -= n;
		return v;
	}

	private int readSymbol(short[] table, byte[] lens) throws LZXException {
		ensureBits(16);
		int sym = table[bitBuf >>> (32 - TABLE_BITS)];
		if (sym < 0)
			throw new LZXException();
		int n = lens[sym];
		bitBuf <<= n;
		bitsLeft -= n;
		return sym;
	}

	/**
	 * Fills the table with the symbol of every 16-bit prefix: canonical codes, given by the code
	 * lengths in order of length and then of symbol.
	 */
	private static void makeTable(byte[] lens, int count, short[] table) throws LZXException {
		for (int i = 0; i < table.length; i++)
			table[i] = -1;
		int code = 0;
		for (int bits = 1; bits <= 16; bits++) {
			for (int sym = 0; sym < count; sym++) {
				if (lens[sym] != bits)
					continue;
				int fill = 1 << (TABLE_BITS - bits);
				int start = code << (TABLE_BITS - bits);
				if (start + fill > table.length)
					throw new LZXException();
				for (int i = 0; i < fill; i++)
					table[start + i] = (short) sym;
				code++;
			}
			code <<= 1;
		}
	}

	/**
	 * Reads the code lengths from first to last, each told as a change of the one before,
	 * through the pretree.
	 */
	private void readLengths(byte[] lens, int first, int last) throws LZXException {
		for (int i = 0; i < PRETREE_SYMBOLS; i++)
			preLen[i] = (byte) readBits(4);
		makeTable(preLen, PRETREE_SYMBOLS, preTable);

		int x = first;
		while (x < last) {
			int z = readSymbol(preTable, preLen);
			if (z == 17) {
				int y = readBits(4) + 4;
				while (y-- > 0 && x < last)
					lens[x++] = 0;
			} else if (z == 18) {
				int y = readBits(5) + 20;
				while (y-- > 0 && x < last)
					lens[x++] = 0;
			} else if (z == 19) {
				int y = readBits(1) + 4;
				z = readSymbol(preTable, preLen);
				z = lens[x] - z;
				if (z < 0)
					z += 17;
				while (y-- > 0 && x < last)
					lens[x++] = (byte) z;
			} else {
				z = lens[x] - z;
				if (z < 0)
					z += 17;
				lens[x++] = (byte) z;
			}
		}
	}

	private void readBlockHeader() throws LZXException {
		if (blockType == BLOCK_UNCOMPRESSED) {
			// an uncompressed block of odd length is padded to a whole word
			if ((blockLength & 1) != 0)
				inPos++;
			initBits();
		}

		blockType = readBits(3);
		int hi = readBits(16);
		int lo = readBits(8);
		blockRemaining = blockLength = (hi << 8) | lo;

		switch (blockType) {
			case BLOCK_ALIGNED:
				for (int i = 0; i < ALIGNED_SYMBOLS; i++)
					alignedLen[i] = (byte) readBits(3);
				makeTable(alignedLen, ALIGNED_SYMBOLS, alignedTable);
				// the rest is as for a verbatim block
			case BLOCK_VERBATIM:
				readLengths(mainLen, 0, NUM_CHARS);
				readLengths(mainLen, NUM_CHARS, mainElements);
				makeTable(mainLen, mainElements, mainTable);
				if (mainLen[0xe8] != 0)
					intelStarted = true;
				readLengths(lengthLen, 0, NUM_SECONDARY_LENGTHS);
				makeTable(lengthLen, NUM_SECONDARY_LENGTHS, lengthTable);
				break;
			case BLOCK_UNCOMPRESSED:
				intelStarted = true;
				// up to the next whole word, then the three offsets as bytes
				ensureBits(16);
				if (bitsLeft > 16)
					inPos -= 2;
				initBits();
				r0 = getLE32();
				r1 = getLE32();
				r2 = getLE32();
				break;
			default:
				throw new LZXException();
		}
	}

	private int getLE32() {
		int v = 0;
		for (int i = 0; i < 4; i++, inPos++)
			v |= (inPos < inEnd ? in[inPos] & 0xff : 0) << (i * 8);
		return v;
	}

	private void copyMatch(int length, int offset) {
		for (int i = 0; i < length; i++) {
			window[windowPos & windowMask] = window[(windowPos - offset) & windowMask];
			windowPos++;
		}
	}

	/**
	 * Decodes one frame of outLen bytes (FRAME_SIZE but for the last) from in[inStart..inStop)
	 * into out. False when the data is broken; the state is then of no further use until reset().
	 */
	public boolean decodeFrame(byte[] src, int inStart, int inStop, byte[] out, int outLen) {
		in = src;
		inPos = inStart;
		inEnd = inStop;
		initBits();

		// a match at the end of the frame before may have decoded the first bytes of this one
		int frameEnd = framePos + outLen;

		try {
			if (!headerRead) {
				int hi = 0, lo = 0;
				if (readBits(1) != 0) {
					hi = readBits(16);
					lo = readBits(16);
				}
				intelFileSize = (hi << 16) | lo;
				headerRead = true;
			}

			while (frameEnd - windowPos > 0) {
				if (blockRemaining <= 0)
					readBlockHeader();

				int run = Math.min(blockRemaining, frameEnd - windowPos);
				blockRemaining -= run;

				if (blockType == BLOCK_UNCOMPRESSED) {
					for (int i = 0; i < run; i++, inPos++)
						window[windowPos++ & windowMask] = inPos < inEnd ? in[inPos] : 0;
					continue;
				}

				while (run > 0) {
					int sym = readSymbol(mainTable, mainLen);
					if (sym < NUM_CHARS) {
						window[windowPos++ & windowMask] = (byte) sym;
						run--;
						continue;
					}

					sym -= NUM_CHARS;
					int matchLength = sym & NUM_PRIMARY_LENGTHS;
					if (matchLength == NUM_PRIMARY_LENGTHS)
						matchLength += readSymbol(lengthTable, lengthLen);
					matchLength += MIN_MATCH;

					int matchOffset = sym >>> 3;
					if (matchOffset > 2) {
						int extra = EXTRA_BITS[matchOffset];
						if (blockType == BLOCK_ALIGNED) {
							matchOffset = POSITION_BASE[matchOffset] - 2;
							if (extra > 3) {
								matchOffset += readBits(extra - 3) << 3;
								matchOffset += readSymbol(alignedTable, alignedLen);
							} else if (extra == 3) {
								matchOffset += readSymbol(alignedTable, alignedLen);
							} else if (extra > 0) {
								matchOffset += readBits(extra);
							} else {
								matchOffset = 1;
							}
						} else if (matchOffset != 3) {
							matchOffset = POSITION_BASE[matchOffset] - 2 + readBits(extra);
						} else {
							matchOffset = 1;
						}
						r2 = r1;
						r1 = r0;
						r0 = matchOffset;
					} else if (matchOffset == 0) {
						matchOffset = r0;
					} else if (matchOffset == 1) {
						matchOffset = r1;
						r1 = r0;
						r0 = matchOffset;
					} else {
						matchOffset = r2;
						r2 = r0;
						r0 = matchOffset;
					}

					copyMatch(matchLength, matchOffset);
					run -= matchLength;
				}

				// a match that ran past the end of the run takes its bytes from the block
				if (run < 0)
					blockRemaining += run;
			}
		} catch (LZXException e) {
			return false;
		}

		for (int i = 0; i < outLen; i++)
			out[i] = window[(framePos + i) & windowMask];
		framePos = frameEnd;

		if (framesRead++ < 32768 && intelFileSize != 0) {
			if (outLen <= 6 || !intelStarted) {
				intelCurPos += outLen;
			} else {
				int curPos = intelCurPos;
				intelCurPos += outLen;
				int p = 0, end = outLen - 10;
				while (p < end) {
					if ((out[p++] & 0xff) != 0xe8) {
						curPos++;
						continue;
					}
					int abs = (out[p] & 0xff) | ((out[p + 1] & 0xff) << 8) | ((out[p + 2] & 0xff) << 16) | ((out[p + 3] & 0xff) << 24);
					if (abs >= -curPos && abs < intelFileSize) {
						int rel = abs >= 0 ? abs - curPos : abs + intelFileSize;
						out[p] = (byte) rel;
						out[p + 1] = (byte) (rel >> 8);
						out[p + 2] = (byte) (rel >> 16);
						out[p + 3] = (byte) (rel >> 24);
					}
					p += 4;
					curPos += 5;
				}
			}
		}
		return true;
	}

	private static class LZXException extends Exception {
	}
}
