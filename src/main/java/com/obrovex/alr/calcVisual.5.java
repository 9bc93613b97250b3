package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.Log;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import com.obrovex.formats.HEXInputStream;
import com.obrovex.formats.MEMOInputStream;
import com.obrovex.formats.MIMEInputStream;
import java.io.InputStream;

/**
 * Per-document layout helper that measures text, sets up line items, decodes images and applies
 * marks to pages. The scratch buffers and the image cache are instance fields, so one instance
 * must not be used by two threads at once.
 */
public class calcVisual {

    protected char[] textBuffer;

    private AlFormats format;

    private AlFontParameters fontParam = new AlFontParameters();
    private Paint textPaint = new Paint();
    private int stored_image_active = 0;
    /**
     * Two cache slots. On API 11 and up the active slot alternates, so the previously shown image
     * stays decoded alongside the new one.
     */
    private StoredImage[] stored_image = new StoredImage[]{new StoredImage(), new StoredImage()};

    private boolean picture_need_tune = true;

    /**
     * The three interFH arrays are indexed by the 3-bit style field (style & 0x70000) >> 16, so
     * they need 8 entries.
     */
    private int[] interFH_0 = new int[8];
    private int[] interFH_1 = new int[8];
    private int[] interFH_2 = new int[8];
    /**
     * Entries 0 to 7 follow the same font index; entries 8 and 9 serve the two fixed interline
     * modes in initOneItem.
     */
    private int[] interFI0 = new int[11];

    private int redLine = 0;
    private int redList = 0;
    private int redParV = 0;
    private boolean summRedV = false;

    private int redLineV = 0;
    private int redStyle1 = 0;
    private int redStyle2 = 0;
    private int redStyle3 = 0;
    private int redStyleV = 0;

    /**
     * Scratch space for getTextWidthsArabic. A non-Arabic run there needs its length plus 2 slots,
     * so runs must stay at or under 384 chars.
     */
    protected final float[] charWidths = new float[386];
    protected final char[] charBuffer = new char[386];

    /**
     * Returns the largest pos among the first count entries. It reads pos[0] even when count is 0,
     * so pos must hold at least one slot.
     */
    private static int getOverItemEndPos(OneItem item) {
        int result = item.count;

        int res0 = item.pos[0];
        for (int i = 1; i < result; i++) {
            int res = item.pos[i];
            if (res > res0)
                res0 = res;
        }

        return res0;
    }

    /**
     * Decodes the image at href, reusing a cached bitmap when ais, href (ignoring case) and the
     * effective scale all match. Returns null if decoding throws.
     */
    private final Bitmap getStoredImage(String href, int scale, AlImage ais) {
        InputStream in;

        // Sample one step less when tuning is on. Scale 2 becomes 1, so inSampleSize is 2 instead
        // of 4.
        if (scale != 0
                && picture_need_tune
                && AlApp.IS_API >= 11) {
            scale--;
        }

        if (stored_image[stored_image_active].ais != null
                && stored_image[stored_image_active].ais.equals(ais)
                && stored_image[stored_image_active].name != null
                && stored_image[stored_image_active].name.equalsIgnoreCase(href)
                && stored_image[stored_image_active].scale == scale
                && stored_image[stored_image_active].image != null) {
            return stored_image[stored_image_active].image;
        }
        // keep two images cached and alternate between them
        if (AlApp.IS_API >= 11) {
            stored_image_active = 1 - stored_image_active;

            if (stored_image[stored_image_active].ais != null
                    && stored_image[stored_image_active].ais.equals(ais)
                    && stored_image[stored_image_active].name != null
                    && stored_image[stored_image_active].name.equalsIgnoreCase(href)
                    && stored_image[stored_image_active].scale == scale
                    && stored_image[stored_image_active].image != null) {
                return stored_image[stored_image_active].image;
            }
        }
        // The slot's old bitmap is recycled before the new decode. A GC is only requested when
        // both sides exceed 100 px.
        if (stored_image[stored_image_active].image != null) {
            final boolean needGC = stored_image[stored_image_active].image
                    .getHeight() > 100
                    && stored_image[stored_image_active].image.getWidth() > 100;

            stored_image[stored_image_active].image.recycle();
            stored_image[stored_image_active].image = null;

            if (needGC) {
                System.gc();
            }
        }

        try {

            boolean base64type = false;
            in = null;

            if (ais.isReadyStream()) {
                base64type = true;
            } else {
                // The high byte picks the source stream. Any other value leaves in null, and
                // nothing is decoded; the method then returns the slot image, which is null after
                // the recycle above.
                switch (ais.iType & 0xFF00) {
                    case 0x0100:
                        in = new MIMEInputStream(format, ais.positionS, ais.positionE);
                        break;
                    case 0x0200:
                        in = new MEMOInputStream(format, ais.positionS, ais.positionE);
                        break;
                    case 0x0400:
                        in = new HEXInputStream(format, ais.positionS, ais.positionE);
                        break;
                }
            }

            if (in != null || base64type) {
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

                if (AlApp.isDevice0() != 0) {
                    decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                } else {
                    // The low byte picks the fallback config: types 1 and 2 get RGB_565, all
                    // others ARGB_4444. Bit 0x4000 of INI_TEMPFLAGS overrides both with ARGB_8888
                    // and also turns dithering on.
                    switch (ais.iType & 0xFF) {
                        case 1:
                        case 2:

                            decodeOptions.inPreferredConfig = (PrefManager.getInt(R.integer.INI_TEMPFLAGS) & 16384) != 0 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                            break;
                        default:

                            decodeOptions.inPreferredConfig = (PrefManager.getInt(R.integer.INI_TEMPFLAGS) & 16384) != 0 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444;
                            break;
                    }
                }
                decodeOptions.inDither = (PrefManager.getInt(R.integer.INI_TEMPFLAGS) & 16384) != 0;
                decodeOptions.inPurgeable = false;
                decodeOptions.inInputShareable = false;

                // The decoder divides each side by 2^scale. For example, scale 3 gives
                // inSampleSize 8.
                if (scale != 0)
                    decodeOptions.inSampleSize = 1 << scale;

                // The key is stored before decoding. If the decode fails, the slot keeps this key
                // with a null image, and the image != null check stops it from being served.
                stored_image[stored_image_active].ais = ais;
                stored_image[stored_image_active].name = href;
                stored_image[stored_image_active].scale = scale;

                if (base64type) {
                    stored_image[stored_image_active].image = BitmapFactory.decodeByteArray(ais.image_data, 0, ais.image_data.length, decodeOptions);
                } else {
                    if ((ais.iType & 0xFF00) != 0x0200) {
                        stored_image[stored_image_active].image = BitmapFactory.decodeStream(in, null, decodeOptions);
                    } else {
                        // MEMO data is decoded straight from its buffer, using its first memsz
                        // bytes.
                        stored_image[stored_image_active].image = BitmapFactory.decodeByteArray(((MEMOInputStream) in).mem, 0, ((MEMOInputStream) in).memsz, decodeOptions);
                    }
                }
            }
        } catch (Exception e) {
            // The cache slot is left with the new key and no image.
            Log.e("open image error", Integer.toString(ais.positionS));
            return null;
        }

        return stored_image[stored_image_active].image;
    }

    /**
     * Fills widths_out[sp..sp+cnt) for text_in. Non-Arabic runs get per-char widths. Each Arabic
     * run is measured as a whole, so its shaped width is counted once: it goes on the run's first
     * char and the rest get 0.
     */
    private final void getTextWidthsArabic(char[] text_in, int sp, int cnt, float[] widths_out) {
        int ist = 0;
        boolean arabicNow = false;
        int arabicStart = 0;
        int arabicEnd;
        int lastIndex = 0;

        while (ist < cnt) {
            if (arabicNow) {
                if (!AlSymbols.isArabic(text_in[ist + sp])) {
                    arabicEnd = ist;

                    System.arraycopy(text_in, arabicStart + sp, charBuffer, 0, arabicEnd - arabicStart);

                    charBuffer[arabicEnd - arabicStart] = 0x00;

                    // an arabic run is measured as a whole and its width put on the first char
                    widths_out[arabicStart + sp] = textPaint.measureText(charBuffer, 0, arabicEnd - arabicStart);

                    for (int i = arabicStart + 1; i < arabicEnd; i++) {
                        widths_out[i + sp] = 0;
                    }

                    arabicNow = false;
                    arabicStart = ist;
                }
            } else if (AlSymbols.isArabic(text_in[ist + sp])) {
                if (ist != arabicStart) {
                    arabicEnd = ist;

                    // The run is framed by an 'a' on both sides so its edge chars are measured
                    // with a neighbour. The framing widths are dropped by copying from index 1.
                    // For "xy", the buffer is "axya", and widths 1 and 2 are kept.
                    System.arraycopy(text_in, arabicStart + sp, charBuffer, 1, arabicEnd - arabicStart);

                    charBuffer[arabicEnd - arabicStart + 1] = 'a';
                    charBuffer[0] = 'a';

                    textPaint.getTextWidths(charBuffer, 0, arabicEnd - arabicStart + 2, charWidths);

                    System.arraycopy(charWidths, 1, widths_out, arabicStart + sp, arabicEnd - arabicStart);
                }
                arabicNow = true;
                arabicStart = ist;
            }
            lastIndex = ist;
            ist++;
        }

        // This is also true when cnt is 0, in which case the single char at sp is measured.
        if (lastIndex >= arabicStart) {
            arabicEnd = lastIndex - arabicStart + 1;

            if (arabicNow) {

                System.arraycopy(text_in, arabicStart + sp, charBuffer, 0, arabicEnd);

                charBuffer[arabicEnd] = 0x00;
                widths_out[arabicStart + sp] = textPaint.measureText(charBuffer, 0, arabicEnd);
                for (int i = arabicStart + 1; i <= lastIndex; i++) {
                    widths_out[i + sp] = 0;
                }
            } else {

                System.arraycopy(text_in, arabicStart + sp, charBuffer, 1, lastIndex - arabicStart + 1);

                charBuffer[1 + lastIndex - arabicStart + 1] = 'a';
                charBuffer[0] = 'a';

                textPaint.getTextWidths(charBuffer, 0, 1 + lastIndex - arabicStart + 1 + 1, charWidths);

                System.arraycopy(charWidths, 1, widths_out, arabicStart + sp, lastIndex - arabicStart + 1);
            }
        }
    }

    /**
     * Doubles the capacity of the four parallel arrays, for example 16 to 32, keeping the first
     * realLength entries. realLength must be above 0, or the capacity stays 0.
     */
    private final static void incItemLength(OneItem item) {
        final int lax = item.realLength << 1;

        char[] tmp_text = new char[lax];
        System.arraycopy(item.text, 0, tmp_text, 0, item.realLength);
        item.text = tmp_text;

        long[] tmp_style = new long[lax];
        System.arraycopy(item.style, 0, tmp_style, 0, item.realLength);
        item.style = tmp_style;

        int[] tmp_pos = new int[lax];
        System.arraycopy(item.pos, 0, tmp_pos, 0, item.realLength);
        item.pos = tmp_pos;

        float[] tmp_width = new float[lax];
        System.arraycopy(item.width, 0, tmp_width, 0, item.realLength);
        item.width = tmp_width;

        item.realLength = lax;
    }

    /**
     * Resets owner for a new line starting at start_position. It then derives indents,
     * justification and extra height from the style bits. allWidth ends as width minus the left,
     * right and first-line indents.
     */
    private void initOneItem(OneItem owner, OneItem test_last_item, long style, int start_position, int width,
                             boolean withImageWide, int strMode) {
        owner.allWidth = width;
        owner.textWidth = 0;
        owner.height = 0;
        owner.needHeihtImage0 = withImageWide;
        owner.cntImage = 0;
        owner.isStart = false;
        owner.isEnd = false;
        owner.isRight = 0;
        owner.isLeft = 0;
        owner.isRed = 0;
        owner.start_pos = start_position;
        owner.justify = style & 0x300000000L;

        owner.base_line_down = interFH_1[(int) ((style & 0x70000L) >> 16)];
        owner.base_line_up = interFH_2[(int) ((style & 0x70000L) >> 16)];
        // Baseline offsets never go below 2.
        if (owner.base_line_down < 2) owner.base_line_down = 2;
        if (owner.base_line_up < 2) owner.base_line_up = 2;

        owner.isNote = false;
        owner.isPrepare = false;
        owner.spaceAfterHyph0 = 0;

        // Interline is in twentieths of interFH_0. For example, interFI0 30 with interFH_0 20
        // gives 30.
        switch ((int) (style & 0x300000L)) {
            case 0:
                owner.interline = 0;
                break;
            case 0x100000:
                owner.interline = interFI0[8] * interFH_0[(int) ((style & 0x70000L) >> 16)] / 20;
                break;
            case 0x200000:
                owner.interline = interFI0[9] * interFH_0[(int) ((style & 0x70000L) >> 16)] / 20;
                break;
            case 0x300000:
                owner.interline = interFI0[(int) ((style & 0x70000L) >> 16)] * interFH_0[(int) ((style & 0x70000L) >> 16)] / 20;
                break;
            default:
                break;
        }

        // Note lines skip every indent, margin and spacing step below, so they keep the full
        // width.
        if (strMode == 1) {
            owner.justify = 0L;
            owner.isNote = true;

            return;
        }

        if ((style & 0x8000L) != 0) {
            owner.isStart = true;

            // The first-line indent applies only without margin bits in the top nibble, and not to
            // a classic first letter.
            if ((style & 0x400000L) != 0
                    && (style & 0xf000000000000000L) == 0
                    && ((style & 0x800000000L) == 0 || !ProfileManager.classicFirstLetter)
                    ) {
                owner.isRed = redLine;
                owner.allWidth -= owner.isRed;
            }

            if (withImageWide
                    || CustomAnimate.needASSlideCalc()
                    ) {
                // Only 10 to 50 in steps of 10 add space; any other redParV adds nothing.
                switch (redParV) {
                    case 10:
                        owner.height += fontParam.height * 0.1f;
                        break;
                    case 20:
                        owner.height += fontParam.height * 0.2f;
                        break;
                    case 30:
                        owner.height += fontParam.height * 0.3f;
                        break;
                    case 40:
                        owner.height += fontParam.height * 0.4f;
                        break;
                    case 50:
                        owner.height += fontParam.height * 0.5f;
                        break;
                }
                // With summRedV off and both 0x2000 and 0x4000 set, only the larger of redLineV
                // and redStyleV is added, not both. Unlisted values add one full font height.
                if (!summRedV && ((style & 0x6000L) == 0x6000L)) {
                    if ((style & 0x2000L) != 0) {
                        switch (redLineV > redStyleV ? redLineV : redStyleV) {
                            case 25:
                                owner.height += fontParam.height * 0.25f;
                                break;
                            case 50:
                                owner.height += fontParam.height * 0.5f;
                                break;
                            case 75:
                                owner.height += fontParam.height * 0.75f;
                                break;
                            case 125:
                                owner.height += fontParam.height * 1.25f;
                                break;
                            case 150:
                                owner.height += fontParam.height * 1.5f;
                                break;
                            default:
                                owner.height += fontParam.height;
                                break;
                        }
                    }
                } else {
                    if ((style & 0x2000L) != 0) {
                        switch (redLineV) {
                            case 25:
                                owner.height += fontParam.height * 0.25f;
                                break;
                            case 50:
                                owner.height += fontParam.height * 0.5f;
                                break;
                            case 75:
                                owner.height += fontParam.height * 0.75f;
                                break;
                            case 125:
                                owner.height += fontParam.height * 1.25f;
                                break;
                            case 150:
                                owner.height += fontParam.height * 1.5f;
                                break;
                            default:
                                owner.height += fontParam.height;
                                break;
                        }
                    }
                    if ((style & 0x4000L) != 0) {
                        switch (redStyleV) {
                            case 25:
                                owner.height += fontParam.height * 0.25f;
                                break;
                            case 50:
                                owner.height += fontParam.height * 0.5f;
                                break;
                            case 75:
                                owner.height += fontParam.height * 0.75f;
                                break;
                            case 125:
                                owner.height += fontParam.height * 1.25f;
                                break;
                            case 150:

                                owner.height += fontParam.height * 1.5f;
                                break;
                            default:
                                owner.height += fontParam.height;
                                break;
                        }
                    }
                }
                if (AlApp.getScreenMode() != 3) {

                    if ((style & 0x400L) != 0) {
                        owner.height += 11111;
                    }

                    if (test_last_item != null
                            && test_last_item.count == 1
                            && (test_last_item.style[0] & 0x800L) != 0
                            && (test_last_item.style[0] & 0x200000000000L) != 0) {
                        owner.height += 11111;
                    }
                }
            }
        } else {
            // Flips the alignment: 0 and 0x100000000 become 0x200000000, and 0x200000000 becomes
            // 0x100000000. Each case also takes the first-line indent.
            if ((style & 0x20000000000L) != 0
                    && (style & 0x400000000000L) == 0) {
                if (owner.justify == 0L || owner.justify == 0x100000000L) {
                    owner.justify = 0x200000000L;
                    owner.isRed = redLine;
                    owner.allWidth -= owner.isRed;
                } else if (owner.justify == 0x200000000L) {
                    owner.justify = 0x100000000L;
                    owner.isRed = redLine;
                    owner.allWidth -= owner.isRed;
                }
            }

            // The line follows a previous item that starts with first-letter chars. The line is
            // indented past those chars, inherits isLeft, and is pulled up by one font height plus
            // the index-0 interline.
            if (ProfileManager.classicFirstLetter
                    && test_last_item != null
                    && test_last_item.count > 0
                    && ((test_last_item.style[0] & 0x800000000L) != 0)) {
                owner.isRed = test_last_item.isRed + test_last_item.width[0];
                owner.isLeft = test_last_item.isLeft;
                owner.allWidth -= owner.isLeft + owner.isRed;
                owner.height -= fontParam.height + interFH_0[0] * interFI0[8] / 20;

                for (int i = 1; i < test_last_item.count
                        && (test_last_item.style[i] & 0x800000000L) != 0; i++) {
                    owner.isRed += test_last_item.width[i];

                    owner.allWidth -= test_last_item.width[i];
                }
            }
        }

        long fieldLeft = style & 0x3000000000000L;
        if (fieldLeft != 0) {
            // Field value 1, 2 or 3 selects redStyle1, redStyle2 or redStyle3. The right field
            // below uses the same mapping.
            owner.isLeft = fieldLeft == 0x1000000000000L ? redStyle1
                    : fieldLeft == 0x2000000000000L ? redStyle2 : redStyle3;
            owner.allWidth -= owner.isLeft;
        }

        long fieldRight = style & 0xc0000000000L;
        if (fieldRight != 0) {
            owner.isRight = fieldRight == 0x40000000000L ? redStyle1
                    : fieldRight == 0x80000000000L ? redStyle2 : redStyle3;
            owner.allWidth -= owner.isRight;
        }
        // keep at least an eighth of the width for the text
        if (owner.allWidth < width >> 3) {
            int modify = (int) ((width >> 3) - owner.allWidth);
            owner.allWidth += modify;
            if (owner.isRight > modify) {
                owner.isRight -= modify;
                modify = 0;
            } else {
                modify -= owner.isRight;
                owner.isRight = 0;
            }
            if (modify != 0) {
                if (owner.isLeft > modify) {
                    owner.isLeft -= modify;
                } else {
                    owner.isLeft = 0;
                }
            }
        }

        if ((owner.justify & 0x200000000L) == 0
                && (style & 0xf000000000000000L) != 0) {
            // The top nibble (0 to 15) counts steps of the larger of redLine and redList. Steps
            // are removed until the margin is at most half of allWidth. For example, 3 steps of 40
            // is 120; against allWidth 200 this drops to 80.
            int margins = (int) ((style >> 60) & 0x0f);
            if (margins > 0) {
                margins *= (redLine > redList) ? redLine
                        : redList;

                while (margins > owner.allWidth / 2) {
                    margins -= (redLine > redList) ? redLine
                            : redList;
                }
                owner.isLeft += margins;
                owner.allWidth -= margins;
            }
        }

    }

    /**
     * Sets mark style bits on every non-note char of the page whose pos falls inside a marker
     * range, with both ends inclusive.
     */
    private static final void markPage(OnePage mp) {
        // fMark0 counts only when startPos is not -1 and one of its ends lies in [start_position0,
        // end_position0).
        if (AlApp.fMark0.startPos != -1
                && ((AlApp.fMark0.startPos >= mp.start_position0 && AlApp.fMark0.startPos < mp.end_position0)
                || (AlApp.fMark0.stopPos >= mp.start_position0 && AlApp.fMark0.stopPos < mp.end_position0))) {
            for (int i = 0; i < mp.countItems; i++) {
                OneItem it = mp.items.get(i);
                int cntSign = it.count;
                if (!it.isNote) {
                    if (cntSign != 0) {
                        for (int j = 0; j < it.count; j++) {
                            if (it.pos[j] >= AlApp.fMark0.startPos
                                    && it.pos[j] <= AlApp.fMark0.stopPos) {
                                it.style[j] |= 0x80000L;
                            }
                        }
                    }
                }
            }
        }

        if (AlApp.fMark02.size() > 0) {
            int cnt = AlApp.fMark02.size();
            int sz = mp.countItems;

            for (int j = 0; j < cnt; j++) {
                AlMarker st = AlApp.fMark02.get(j);
                // Active markers are applied when their range overlaps the page at all, with both
                // ends inclusive.
                if (st.active && st.startPos <= mp.end_position0 && st.stopPos >= mp.start_position0)
                    for (int i = 0; i < sz; i++) {
                        OneItem it = mp.items.get(i);
                        int cntSign = it.count;
                        if (!it.isNote) {
                            if (cntSign != 0) {
                                for (int z = 0; z < cntSign; z++) {
                                    if (it.pos[z] >= st.startPos
                                            && it.pos[z] <= st.stopPos) {
                                        it.style[z] |= 0x1000L;
                                    }
                                }
                            }
                        }
                    }
            }
        }
    }
}
