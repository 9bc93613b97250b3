/*
 * Reads a plain text file: openFormat chooses the code page, and handleTag decodes the file in 64
 * KiB chunks. It ends a paragraph at each line feed and passes every other character to addChar,
 * which drops control characters and counts or stores the rest. buildParagraphFlags records
 * stateFlags and parIndex for each paragraph that is opened.
 */
package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;

public class UTest extends AlFormats {

	public UTest(AlFiles book_file) {
		super(book_file);

		formatName = "TXT";
		cpChangeable = true;
		editFlags = 3;
	}

	/**
	 * Code 30 becomes '-' before control characters below 0x20 are dropped. Tabs and carriage
	 * returns therefore never reach the text, and a CR LF pair ends only one paragraph. With
	 * linksEnabled characters are counted, with a forced flush after 16383 characters at a
	 * character that is not a letter or digit; otherwise they are stored in storedPar.data.
	 */
	@Override
	protected final void addChar(char ch, boolean some) {
		if (ch == 30)
			ch = '-';

		if (ch < 0x20)
			return;

		if (linksEnabled) {
			if (paragraphOpen) {
				textLength++;
				parStackDepth = lastIndex;
				skipParagraphBreak = skipParagraphBreak || (ch != 160 && ch != 32);

				if (textLength - parStart > 16383 && !AlSymbols.isLetterOrDigit(ch) && !inTextUpdate)
					flushParagraph();
			} else {
				if (ch != 32) {
					paragraphOpen = true;

					parAddon = lastIndex;
					buildParagraphFlags();

					parStart = textLength;
					skipParagraphBreak = skipParagraphBreak || (ch != 160 && ch != 32);
					textLength++;
					parStackDepth = lastIndex;
				}
			}
		} else {
			if (paragraphOpen) {
				storedPar.data[parCharCount++] = ch;
			} else {
				if (ch != 32) {
					paragraphOpen = true;
					storedPar.data[parCharCount++] = ch;
				}
			}
		}
	}

	@Override
	protected final void handleTag(int tmp_start, int fSize) {
		int localStart, localPos;

		paragraphOpen = false;

		while (tmp_start < fSize) {
			// In the last chunk exactly the remaining bytes are requested, without the two-byte
			// margin used for full chunks.
			if (tmp_start + 65536 > fSize) {
				localStart = fSize - tmp_start;
				int readCount = bookFile.getByteBuffer(tmp_start, byteBuffer, localStart);
				if (readCount <= localStart)
					localStart = readCount;
			} else
				localStart = bookFile.getByteBuffer(tmp_start, byteBuffer, 65536 + 2) - 2;

			localPos = 0;
			while (localPos < localStart) {
				lastIndex = tmp_start + localPos;

				char ch = (char) (byteBuffer[localPos++] & 0xff);

				switch (codePage) {
				case 65001:
					// A lead byte with 0x20 set takes two continuation bytes, otherwise one, as in
					// the TCR reader.
					if ((ch & 0x80) != 0)
						if ((ch & 0x20) != 0)
							ch = (char) (((char) (((char) (((char) ((ch & 0x1f) << 6)) + (char) (byteBuffer[localPos++] & 0x3f))) << 6)) + (char) (byteBuffer[localPos++] & 0x3f));
						else
							ch = (char) (((char) ((ch & 0x1f) << 6)) + (char) (byteBuffer[localPos++] & 0x3f));
					break;
				case 1200:
					ch = (char) (ch | (char) (byteBuffer[localPos++] << 8));
					break;
				case 1201:
					ch = (char) (ch << 8);
					ch = ((char) (ch | (char) (byteBuffer[localPos++] & 0xff)));
					break;
				default:
					if (ch >= 128)
						ch = charTable[ch - 128];
					break;
				}

				// Line feeds end the paragraph here, because addChar would drop them as control
				// characters.
				if (ch == 0x0a)
					flushParagraph();
				else
					addChar(ch, true);
			}

			tmp_start += localPos;
		}
	}

	@Override
	protected final void beginParagraph(long pFlags, int d, long[] i, int[] pp) {
		stateFlags = pFlags;
		parIndex = 0;
	}

	/**
	 * Also copies parIndex, which beginParagraph resets to 0, into parCp.
	 */
	@Override
	protected final void buildParagraphFlags() {
		parFlags = stateFlags;
		parCp = parIndex;
	}

	@Override
	public void openFormat(int cP, int lng) {
		Log.i("open file " + formatName, "start");

		linksEnabled = true;
		textLength = 0;
		autoCodePage = cP == -1;
		readPos = 0;

		// The detected encoding is used only when cP is -1; without one the default code page setting is.
		if (cP == -1)
			cP = detectEncoding();
		else
			detectEncoding();

		codePage = cP;
		setCodePage(codePage, false, 1252);
		handleTag(readPos, fileSize);

		flushParagraph();
		linksEnabled = false;

		Log.i("open file " + formatName, "stop");
	}
}
