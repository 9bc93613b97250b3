package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.AlSymbols;

public class calcVisual {

    private static long style_notes;

    private AlFormats format;
    private Bitmap selectMarker = null;

    private AlFontParameters fontParam = new AlFontParameters();
    private AlImageParameters imageParam = new AlImageParameters();

    private Paint textPaint = new Paint();
    private Paint linePaint = new Paint();
    private Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);


    private int width = -1;
    private int height = -1;

    private int redLine = 0;
    private int redList = 0;



    protected final float charWidths[] = new float[386];
    protected final char charBuffer[] = new char[386];


    private long old_style = 0;

    private boolean is_need_gc = false;

    private final Rect rImageDst = new Rect();


    /**
     * Finds the start of the layout in mode 3 that ends at pos, walking back one paragraph at a
     * time and then one line at a time; returns 0 at the first paragraph.
     */
    private int calcPrevLineStartPoint(int vpage, int pageHeight, OnePage res, int pos) {
        int startP;
        int num = format.getNumParagraphByPoint(pos);
        int fsize = format.getSize();

        startP = format.getStartPragarphByNum(num);
        // When pos is a paragraph start, the search begins one paragraph earlier.
        if (startP == pos) {
            if (num == 0) {
                startP = 0;
                recalcColumn(vpage, pageHeight, res, startP, 3);
                return 0;
            }
            num--;
            startP = format.getStartPragarphByNum(num);
        }

        int res0 = 0;
        while (true) {
            recalcColumn(vpage, pageHeight, res, startP, 3);
            if (res.end_position0 <= pos) {
                // A null item after the last counted one means the layout runs to the end of the
                // book, so the book size stands for its end.
                if ((res.items.get(res.countItems) != null ? getOverItemEndPos(res.items.get(res.countItems)) : fsize) >= pos) return startP;

                while (true) {
                    // Each step moves the start forward to the second line of firstPage.
                    res0 = firstPage.items.get(1).start_pos;
                    recalcColumn(vpage, pageHeight, res, res0, 3);
                    if (res.end_position0 <= pos) {
                        if ((res.items.get(res.countItems) != null ? getOverItemEndPos(res.items.get(res.countItems)) : fsize) >= pos) return res0;
                    } else if (res.end_position0 > pos) {
                        // Went past pos: the previous layout is rebuilt so res matches the
                        // returned start.
                        recalcColumn(vpage, pageHeight, res, startP, 3);
                        return res0;
                    }

                    startP = res0;
                }
            } else if (res.end_position0 > pos) {
                if (num == 0) {
                    return 0;
                }
                num--;
                startP = format.getStartPragarphByNum(num);
            }
        }

    }

    /**
     * Same backward search as calcPrevLineStartPoint, but in layout mode 2; a layout that reaches
     * the book end also counts as too long.
     */
    private int calcPrevStartPoint(int vpage, int pageHeight, OnePage res, int startP) {
        int num = format.getNumParagraphByPoint(startP);
        int fsize = format.getSize();

        int startPoint = format.getStartPragarphByNum(num);
        if (startPoint == startP) {
            if (num == 0) {
                recalcColumn(vpage, pageHeight, res, 0, 2);
                return 0;
            }
            num--;
            startPoint = format.getStartPragarphByNum(num);
        }

        while (true) {
            recalcColumn(vpage, pageHeight, res, startPoint, 2);

            if (res.end_position0 > startP || res.end_position0 == fsize) {
                if (num == 0) {
                    return 0;
                }
                // Paragraphs with style bit 0x40000 stop the backward walk when screen flag
                // 2097152 is set.
                if ((format.getStylePragarphByNum(num) & 0x40000L) != 0 && PrefManager.getScreenFlag(2097152)) break;
                startPoint = format.getStartPragarphByNum(num - 1);
                num -= 1;
                continue;
            } else
                if ((res.items.get(res.countItems) != null ? getOverItemEndPos(res.items.get(res.countItems)) : fsize) >= startP)
                    return startPoint;
            break;

        }

        // Stepping stops once the layout holds a single line, since moving by one more line would
        // not change the start.
        while (res.countItems != 1) {
            int startCur = firstPage.items.get(1).start_pos;
            recalcColumn(vpage, pageHeight, res, startCur, 2);
            if (res.end_position0 <= startP) {
                if ((res.items.get(res.countItems) != null ? getOverItemEndPos(res.items.get(res.countItems)) : fsize) >= startP)
                    return startCur;
            }  else if (res.end_position0 > startP) {
                recalcColumn(vpage, pageHeight, res, startPoint, 2);
                return startPoint;
            }
            startPoint = startCur;
        }
        return startPoint;
    }

    private final void calculateWordLength(OneWord word, OnePage res, int position, int pageMode) {
        int start = 0;
        int end = -1;
        boolean is_exist_arabic = false;
        boolean is_exist_arabic_tekushiy = false;

        // every letter of an Arabic run takes the text style of the run's first letter
        for(int i = 0; i < word.count; i++) {
            if (is_exist_arabic_tekushiy) {
                if (AlSymbols.isArabic(word.text[i])) {
                   if (i == word.count - 1) {
                       end = i;
                   }
                } else {
                    end = i - 1;
                }
                if (start != end) {
                    for (int k = start + 1; k <= end; k++) {
                        word.style[k] &= ~0x1c01f0f788197fL;
                        word.style[k] |= word.style[start] & 0x1c01f0f788197fL;
                    }
                    is_exist_arabic_tekushiy = false;
                }
            } else {
                if (AlSymbols.isArabic(word.text[i])) {
                    end = start = i;
                    is_exist_arabic = true;
                    is_exist_arabic_tekushiy = true;
                }
            }
        }

        end = 0; start = 0;

        // old_style is a field and is not reset here, so the first run is compared against the
        // style the paint was last set to, possibly by an earlier word.
        for(int i = 0; i < word.count; i++) {
            if ((word.style[i] & 0xc0008f780095bL)
                    !=
                ((old_style) & 0xc0008f780095bL)) {
                // A run is measured only when the style changes at a later letter; the last run is
                // measured after the loop.
                if (end >= start && i != 0) {
                    if ((old_style & 0x800L) != 0) {
                        // Image letters take their size from getImageSize; the fixed
                        // base_line_down of 2 leaves a small gap below.
                        for (int j = 0; j < end - start + 1; j++) {
                            getImageSize(word, start + j, pageMode);
                            word.width[start + j] = imageParam.width;
                            word.base_line_up[start + j] = imageParam.height;
                            word.base_line_down[start + j] = 2;
                        }
                    } else {
                        int count = end - start +1;

                        // Once any Arabic letter is in the word, every run goes through the Arabic
                        // measuring path.
                        if (is_exist_arabic) {
                            getTextWidthsArabic(word.text, start, count, word.width);
                        } else {
                            // the run is measured between two padding letters
                            System.arraycopy(word.text, start, charBuffer, 1, count);
                            charBuffer[count + 1] = 'a';
                            charBuffer[0] = 'a';
                            textPaint.getTextWidths(charBuffer, 0, count + 2, charWidths);
                            System.arraycopy(charWidths, 1, word.width, start, count);
                        }

                        if ((old_style & 0x800000000L) != 0 && (word.style[i] & 0x800000000L) == 0 && ProfileManager.classicFirstLetter)
                            word.width[count - 1] += (int) (AlApp.main_metrics.density + 0.5f) + 1;

                        if ((old_style & 0xc000000000000L) != 0 && (word.style[i] & 0xc000000000000L) == 0) {
                            // Bits 50 and 51 give a multiplier for rounded density: value 2 at
                            // density 2.75 adds 2 * (int)3.25 = 6 pixels.
                            int x = (int) ((old_style & 0xc000000000000L) >> 50);
                            x *= (int) (AlApp.main_metrics.density + 0.5f);
                            word.width[count - 1] += x;
                        } else {
                            if ((old_style & 0x800000L) != 0 && (word.style[i] & 0x800000L) == 0 && ProfileManager.getColor(19, true) != 0)
                                word.width[count - 1] += (int) (AlApp.main_metrics.density + 0.5f);
                        }

                        // Style bit 0x100 adds the current space width after every letter.
                        if ((old_style & 0x100L) != 0) {
                            for (int j = 0; j < count; j++) {
                                word.base_line_down[start + j] = fontParam.base_line_down;
                                word.base_line_up[start + j] = fontParam.base_line_up;

                                word.width[start + j] += fontParam.space_width_current;
                            }
                        } else {
                            for (int j = 0; j < count; j++) {
                                word.base_line_down[start + j] = fontParam.base_line_down;
                                word.base_line_up[start + j] = fontParam.base_line_up;
                            }
                        }
                    }
                }

                AlFont.modifyPaint(textPaint, old_style, word.style[i], fontParam, false);

                old_style = word.style[i];
                start = i;
            }
            end = i;
        }
        if (end >= start) {
            if ((old_style & 0x800L) != 0) {
                for (int j = 0; j < end - start + 1; j++) {
                    getImageSize(word, start + j, pageMode);
                    word.width[start + j] = imageParam.width;
                    word.base_line_up[start + j] = imageParam.height;
                    word.base_line_down[start + j] = 2;
                }
            } else {
                int count = end - start +1;

                if (is_exist_arabic) {
                    getTextWidthsArabic(word.text, start, count, word.width);
                } else {
                    System.arraycopy(word.text, start, charBuffer, 1, count);
                    charBuffer[count + 1] = 'a';
                    charBuffer[0] = 'a';
                    textPaint.getTextWidths(charBuffer, 0, count + 2, charWidths);
                    System.arraycopy(charWidths, 1, word.width, start, count);
                }

                if ((old_style & 0x100L) != 0) {
                    for (int j = 0; j < count; j++) {
                        word.base_line_down[start + j] = fontParam.base_line_down;
                        word.base_line_up[start + j] = fontParam.base_line_up;

                        word.width[start + j] += fontParam.space_width_current;
                    }
                } else {
                    for (int j = 0; j < count; j++) {
                        word.base_line_down[start + j] = fontParam.base_line_down;
                        word.base_line_up[start + j] = fontParam.base_line_up;
                    }
                }
            }
        }
    }


    final OnePage firstPage = new OnePage();



    protected char[] textBuffer;


    private static Bitmap noimage;

    private void drawImage(Canvas textCanvas, int pos, long style, float w, int x, int y) {
        Bitmap img = null;

        // Bits 36 to 40 of the style give how many times the image is halved, both here and in the
        // notes separator color.
        int page_mode = (int) ((style & 0x1f000000000L) >> 36);
        if ((style & 0x800000L) == 0x800000L) {
            String NameImage = format.getImageNameByPos(pos);

            AlImage ai = null;
            if (NameImage != null) ai = format.getImageByName(NameImage);

            if (ai != null) {
                Bitmap img1 = getStoredImage(NameImage, page_mode, ai);
                if (img1 != null) {
                    int iHeight = (int) (ai.height);
                    int iWidth = (int) (ai.width);
                    // Each page_mode step halves both sides: an 800x600 image with page_mode 2 is
                    // drawn at 200x150.
                    for (int i = 0; i < page_mode; i++) {
                        iHeight >>= 1;
                        iWidth >>= 1;
                    }
                    // The box is scaled to the laid-out width w unless the ratio is within 0.999
                    // to 1.01, so the bitmap always fills exactly the space measured for it.
                    float b = w/iWidth;
                    if (!(b<=1.01f && b >=0.999f)) {
                        iWidth = (int) (iWidth * b);
                        iHeight = (int) (iHeight * b);
                    }
                    img = img1;
                    // The image sits on the baseline: its bottom edge is y and it grows upward.
                    rImageDst.left = x;
                    rImageDst.top = y - iHeight;
                    rImageDst.right = x + iWidth;
                    rImageDst.bottom = y;
                    switch((ai.iType & 0xff)) {
                        case 1:
                        case 2:
                            break;
                        // Image types other than 1 and 2 get a white backdrop unless transparency
                        // is on in the profile.
                        default:
                            if (!ProfileManager.isTransparentImage()) {
                                linePaint.setColor(-1);
                                textCanvas.drawRect(rImageDst, linePaint);
                            }
                            break;
                    }
                    textCanvas.drawBitmap(img, null, rImageDst, imagePaint);

                    if ((style & 0x80000L) != 0) {
                        linePaint.setColor(ProfileManager.getColor(10, false));
                        textCanvas.drawRect(rImageDst, linePaint);
                    }

                    return;
                }
            }
        }

        // Whenever the image cannot be found or loaded, the noimage bitmap is drawn at its own
        // size; it must already be set, since it is used here without a null check.
        imageParam.real_height = noimage.getHeight();
        imageParam.real_width = noimage.getWidth();
        textCanvas.drawBitmap(noimage, x, y - imageParam.real_height, textPaint);
    }


    private void drawColumn(Canvas textCanvas, int x, int y, OnePage res) {

        // Nothing is drawn when the book cannot be locked; format is read only while the lock is
        // held and is cleared again in finally.
        boolean  l1 = AlApp.ourInstance.lockBook(false);

        if (!l1) return;
        try {
            float xx;
            long style;

            format = AlApp.ourInstance.getBookFormat();

            if (format != null) {
                AlFont.modifyPaint(textPaint, -1, 0, fontParam, true);
                old_style = 0;

                int cst;

                int countItems = res.countItems;


                // During a slide animation the next line past the page end is drawn too, unless it
                // is a drop-cap line that is not a paragraph end.
                if (CustomAnimate.needASSlideCalc()) {
                    OneItem item = res.items.get(res.countItems);
                    if (item != null && item.count > 0)
                        if (item.pos[0] >= res.end_position0) {
                            if (!ProfileManager.classicFirstLetter || item.isEnd || ((item.style[0] & 0x800000000L) == 0)) {
                                countItems++;
                            }
                        }
                }

                cst = 0;

                y += res.topMarg;
                int coord = 0;

                // first pass draws the text lines, second pass the notes below them
                while (true) {
                    int i = 0;
                    while (i < countItems) {
                        OneItem item = res.items.get(i);
                        if (cst == 0 && item.isNote || (cst == 1 && item.isNote == false)) {
                            i++;
                            continue;
                        }

                        if (cst == 1 && coord == 0) {
                            coord = 1;
                            // The first note moves y down to the notes area at the page bottom,
                            // and a separator three quarters of the line width is drawn above it.
                            y += res.pageHeight - res.textHeight - res.topMarg + res.notesShift;
                            style = style_notes;
                            linePaint.setColor(ProfileManager.getColor((int)((style & 0x1f000000000L) >> 36), true));
                            textCanvas.drawLine(x + 7, y + 1, x + item.allWidth * 3.0f / 4.0f, y+1, linePaint);
                        }


                        xx = (int) (x + item.isLeft + item.isRed + 0.5f);
                        y += (item.height + item.base_line_up);
                        if (item.count > 0 ) {

                            // The top four bits of the first style hold a list marker 1 to 15; the
                            // three glyphs repeat every three levels.
                            if (item.isStart && (((item.justify & 0x200000000L) == 0) && ((item.style[0] & 0xf000000000000000L) != 0))) {
                                float w;

                                int marker = (int) ((item.style[0] >> 60) & 0x0f);
                                // The marker is drawn with the line's style minus its low ten
                                // bits.
                                style = item.style[0] & 0xfffffffffffffc00L;

                                AlFont.modifyPaint(textPaint, old_style, style, fontParam, true);
                                old_style = style;
                                switch (marker) {
                                    case 1:
                                    case 4:
                                    case 7:
                                    case 10:
                                    case 13:
                                        charBuffer[0] = '\u2022';
                                        break;
                                    case 2:
                                    case 5:
                                    case 8:
                                    case 11:
                                    case 14:
                                        charBuffer[0] = '\u25E6';
                                        break;
                                    case 3:
                                    case 6:
                                    case 9:
                                    case 12:
                                    case 15:
                                        charBuffer[0] = '\u25AA';
                                        break;
                                }

                                textPaint.getTextWidths(charBuffer, 0, 1, charWidths);
                                // The marker is centered in a slot as wide as the larger of the
                                // red-line and list indents or the glyph itself, placed left of
                                // the text start.
                                w = (int) Math.max(Math.max(redLine, redList), charWidths[0]);
                                textCanvas.drawText(charBuffer,0, 1,  xx - w + (w - charWidths[0]) / 2,y, textPaint);
                            }

                            int start = 0;
                            int end = 0;
                            int j;



                            for (j = 0; j < item.count; j++) {


                                // Spaces end a drawn segment; the space itself is drawn only as
                                // underline or highlight, and only when the letter after it
                                // carries the same decoration.
                                if (item.text[j] == ' ') {
                                    if (end >= start) {
                                        xx = drawPartItem(start, end, old_style, textCanvas, xx, y, item, res);
                                    }

                                    if ((old_style & 0x24L) != 0 && j + 1 < item.count && (item.style[j + 1] & 0x24L) != 0) {
                                        int cl = textPaint.getColor();
                                        linePaint.setColor(cl);
                                        textCanvas.drawLine(xx, y + 2, xx + item.width[j] + 1, y + 2, linePaint);
                                    }
                                    if ((old_style & 0x81000L) != 0
                                            && j + 1 < item.count && (item.style[j + 1] & 0x81000L) != 0) {
                                            // When both highlight bits are set the fill is the XOR
                                            // of the two colors, made translucent.
                                            if ((old_style & 0x81000L) == 0x81000L) {
                                                linePaint.setColor((ProfileManager.getColor(10, false) ^ ProfileManager.getColor(9, false)) & 0xffffff | 0x90000000);
                                            } else {
                                                if ((old_style & 0x80000L) != 0)
                                                    linePaint.setColor(ProfileManager.getColor(10, false));
                                                else
                                                    linePaint.setColor(ProfileManager.getColor(9, false) );
                                            }

                                            textCanvas.drawRect(xx, y - item.base_line_up, xx + item.width[j], y + item.base_line_down, linePaint);
                                            linePaint.setColor(ProfileManager.getColor(0, false));
                                            textCanvas.drawLine(xx, y - item.base_line_up, xx + item.width[j], y - item.base_line_up, linePaint);
                                            textCanvas.drawLine(xx, y + item.base_line_down, xx + item.width[j], y + item.base_line_down, linePaint);
                                    }

                                    xx += item.width[j];
                                    start = j + 1;
                                } else {

                                    // A new segment starts only when the bits under this mask
                                    // change; other style bits do not split drawing.
                                    if ((item.style[j] & 0x1c01f8f788197fL) != (old_style & 0x1c01f8f788197fL)) {

                                        if (end > start) {
                                            xx = drawPartItem(start, end, old_style, textCanvas, xx, y, item, res);
                                        } else if (end == start && j != 0 && item.text[start] != ' ') {
                                            xx = drawPartItem(start, end, old_style, textCanvas, xx, y, item, res);
                                        }

                                        AlFont.modifyPaint(textPaint, old_style, item.style[j], fontParam, true);
                                        old_style = item.style[j];
                                        start = j;
                                    }
                                }
                                end = j;
                            }

                            if (end >= start) {
                                drawPartItem(start, end, old_style, textCanvas, xx, y, item, res);
                            }
                        }
                        y = y + (item.base_line_down + item.interline);
                        i++;
                    }
                    if (cst == 1) break;
                    cst++;
                }
            }

            // selection bounds hold x in the low 16 bits and y in the high 16 bits
            if (AlApp.getScreenMode() == 2 && AlApp.is_touch && (PrefManager.getInt(R.string.viewAppearanceKey_b) & 0x800) != 0) {
                if (res.selectStart != -1) {
                    if (selectMarker == null)
                        selectMarker = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.ic_tab_search);
                    if (selectMarker != null) {
                        textCanvas.drawBitmap(selectMarker, (res.selectStart & 0xffff) - selectMarker.getWidth()/2, (res.selectStart & 0xffff0000) >> 16, null);
                    }
                }
                if (res.selectEnd != -1) {
                    if (selectMarker == null)
                        selectMarker = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.ic_tab_search);
                    if (selectMarker != null) {
                       textCanvas.drawBitmap(selectMarker, (res.selectEnd & 0xffff) - selectMarker.getWidth()/2, (res.selectEnd & 0xffff0000) >> 16, null);
                    }
                }

            }

        } finally {
            // The collection is requested at most once per draw, and only after the book is
            // unlocked.
            if (is_need_gc) {
                is_need_gc = false;
                System.gc();
            }
            format = null;
            AlApp.ourInstance.unlockBook();
        }
    }
}
