package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.AlLink;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import com.obrovex.formats.HEXInputStream;
import com.obrovex.formats.MEMOInputStream;
import com.obrovex.formats.MIMEInputStream;
import com.obrovex.util.AlHyph;
import com.vallezo.android.sdk.device.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Per-document layout helper that measures text, sets up line items, decodes images and applies
 * marks to pages. The scratch buffers and the image cache are instance fields, so one instance
 * must not be used by two threads at once.
 *
 * Draws runs of page items onto a Canvas, sizes inline images against the free picture area, and
 * maps touch points back to text positions. The static noimage bitmap must be set before any
 * drawing or sizing runs.
 */
public class calcVisual {

    final static public int MODE_BOOK = 0;
    final static public int MODE_DICT = 1;

    final static public int COMMAND_NONE = 0;
    final static public int COMMAND_RECALC = 1;
    final static public int COMMAND_NEXTPAGE = 2;
    final static public int COMMAND_NEXTLINE = 3;
    final static public int COMMAND_PREVPAGE = 4;
    final static public int COMMAND_PREVLINE = 5;
    final static public int COMMAND_NEWPOINT = 6;
    final static public int COMMAND_TESTPOINT = 7;
    final static public int COMMAND_READOPTIONS = 8;
    final static public int COMMAND_END = 9;
    final static public int COMMAND_SETSELECT = 10;
    final static public int COMMAND_CLEARSELECT = 11;
    final static public int COMMAND_NEXT10PAGE = 12;
    final static public int COMMAND_PREV10PAGE = 13;
    final static public int COMMAND_NEXTSTACK = 14;
    final static public int COMMAND_PREVSTACK = 15;
    final static public int COMMAND_AFTERFIND = 16;
    final static private int COMMAND_PREVLINENEW = 17;

    final static private int CALC_MODE_NORMAL = 0;
    final static private int CALC_MODE_NOTES = 1;
    final static private int CALC_MODE_PREV = 2;
    final static private int CALC_MODE_PREVLINE = 3;

    private static final int MIN_ITEM_HEIGHT = 5;
    private final static int FLAG_WORD_NONE = 0;
    public final static int FLAG_WORD_DOHYPH = 1;
    private final static int FLAG_WORD_NOINSERTALL = 2;

    private static final int BREAK_HEIGHT = 11111;

    private static final int INTER_TEXT = 8;
    private static final int INTER_NOTE = 9;
    private static final int INTER_FLET = 10;

    private static final char CHAR4CALC_STD = 'a';
    private static final char CHAR4CALC_ARA = 0;

    protected char [] text, textBuffer;
    protected long [] styles;

    protected long [] styleArray;

    public static final int FIND_LINK = 0;
    public static final int FIND_IMAGE = 1;
    public static final int FIND_WORD = 2;
    public static final int FIND_TEXT = 3;

    private Bitmap selectMarker = null;

    public int [] contentPlace = null;

    private int [] gammaPixels = null;

    private int notesCounter = 0;

    private AlFontParameters fontParam = new AlFontParameters();

    private AlImageParameters imageParam = new AlImageParameters();

    private Paint textPaint = new Paint();
    private Paint bookmarkPaint = new Paint();

    private Paint linePaint = new Paint();

    private Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private int stored_image_active = 0;

    /**
     * Two cache slots. On API 11 and up the active slot alternates, so the previously shown image
     * stays decoded alongside the new one.
     */
    private StoredImage []stored_image = {new StoredImage(),new StoredImage()};
    private static Bitmap noimage;

    private static int countDrawing = 0;

    protected final calcVisual.OneWord currentWord = new calcVisual.OneWord();
    protected final calcVisual.OneWord noteWord = new calcVisual.OneWord();
    private int modeBook;

    private AlFormats format;

    final calcVisual.OnePage firstPage = new calcVisual.OnePage();
    final calcVisual.OnePage rightPage = new calcVisual.OnePage();
    private int aPageSize;

    private int start_point = 0;

    private int width = -1;
    private int height = -1;

    private int free_picture_height0 = 1;
    private int free_picture_width0 = 1;

    private boolean picture_need_tune = true;
    private float picture_need_tuneK = 1.0f;

    private boolean needReCalc = false;

    /**
     * Indexed by the 3-bit size field of a style (0..7). interFI0 also holds entries 8 and 9 for
     * the fixed interline modes.
     */
    private int [] interFH_0 = new int [8];
    private int [] interFH_1 = new int [8];
    private int [] interFH_2 = new int [8];
    /**
     * Entries 0 to 7 follow the same font index; entries 8 and 9 serve the two fixed interline
     * modes in initOneItem.
     */
    private int [] interFI0 = new int [11];

    private boolean twoPage = false;

    private int marginL = 0;
    private int marginT = 0;
    private int marginR = 0;
    private int marginB = 0;
    private int u301mode = 0;
    private int vikluchL = 0;
    private int vikluchR = 0;
    private int redLine = 0;
    private boolean isChinezeLocal = false;
    private int redList = 0;
    private int redParV = 0;
    private boolean summRedV = false;
    private int redLineV = 0;

    private int redStyle1 = 0;
    private int redStyle2 = 0;
    private int redStyle3 = 0;
    private int redStyleV = 0;

    private int reservHeight0 = 0;

    private boolean keepOneItem = true;

    private static final boolean fl_contur = true;

    private static long style_notes;
    private static long style_titlenotes;
    private static long fletter_mask0;
    private static long fletter_mask1;
    private static boolean fletter_colored;
    private static final boolean specialDBUG = false;

    private static final String testPage = "\u0428 .\u0430\u043d\u0433\u0439";

    /**
     * This is a process-wide counter for temp file names. Each save without copyName takes the
     * current value and increments it, so names do not repeat within one run.
     */
    private static int imageExternalNumer = 19741812;

    private int btmW = 0;
    private int btmH = 0;

    public Canvas btmC [] = {null, null, null};
    public Bitmap btm [] = {null, null, null};
    public int btm_active = 0;

    /**
     * Scratch space for getTextWidthsArabic. A non-Arabic run there needs its length plus 2 slots,
     * so runs must stay at or under 384 chars.
     */
    protected final float charWidths[] = new float[386];

    protected final char charBuffer[] = new char[386];

    private long old_style = 0;

    private boolean is_need_gc = false;

    private final char drawArr[] = new char[384];

    private final Rect rImageDst = new Rect();

    /**
     * Each page starts with one open item, so items.get(countItems) is valid while countItems is
     * still 0. noimage is static and is decoded only once for all instances.
     */
    public calcVisual(int mdBook) {
        super();

        modeBook = mdBook;

        firstPage.items.add(new OneItem());
        rightPage.items.add(new OneItem());

        textPaint.setTextSize(10);

        linePaint.setAntiAlias(false);
        linePaint.setStrokeWidth(0);

        imagePaint.setDither(false);
        imagePaint.setAntiAlias(false);

        if (noimage == null) noimage = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.no_image);

        charBuffer[0] = CHAR4CALC_STD;
    }

    /**
     * This copies the style of the previous char, so item.count must be at least 1. pos -1 marks a
     * char with no source position.
     */
    private static void addC2I0(calcVisual.OneItem item, char text, float width) {

        item.text[item.count] = text;
        item.style[item.count] = item.style[item.count - 1];
        // If the copied style has 0x800 set, that bit and the 0x1f000000000 bits are cleared so
        // the added char does not inherit them.
        if ((item.style[item.count] & 0x800L) != 0) item.style[item.count] &= ~ 0x1f000000800L;
        item.pos[item.count] = -1;
        item.width[item.count] = width;
        item.count++;

        // Growing as soon as count reaches realLength keeps one free slot for the next write.
        if (item.count >= item.realLength) incItemLength(item);
    }

    /**
     * Copies the first len chars of the word. The item's base lines are raised to the largest of
     * the copied chars, and chars with 0x800 are counted in cntImage.
     */
    private static void addW2I(calcVisual.OneItem item, calcVisual.OneWord word, int len) {
        for (int i = 0; i < len; i++) {

            if ((word.style[i] & 0x800L) != 0) {
                // A negative interline is added back into height once per item, on the first 0x800
                // char.
                if (item.needHeihtImage0 && item.interline < 0) {
                    item.height -= item.interline;
                    item.needHeihtImage0 = false;
                }

                item.cntImage++;
            }


            item.text[item.count] = word.text[i];
            item.style[item.count] = word.style[i];
            item.pos[item.count] = word.pos[i];
            item.width[item.count] = word.width[i];

                if (item.base_line_down < word.base_line_down[i]) item.base_line_down = word.base_line_down[i];
                if (item.base_line_up < word.base_line_up[i]) item.base_line_up = word.base_line_up[i];

            item.count++;
            if (item.count >= item.realLength) incItemLength(item);
        }
    }

    private boolean addItem2Page0(calcVisual.OneItem item, calcVisual.OnePage page, int calcMode, int mode) {

        // An empty item is not added. Returning false lets the caller go on.
        if (item.count == 0) {
            Log.d("fount", "0 count");
            return false;
        }

        int origPage_textHeight = page.textHeight;

        if (calcMode == CALC_MODE_NOTES) {
            // In notes mode interline is not added. A negative interline applies only after the
            // first note, and notesShift is added once before it.
            page.textHeight += item.height + item.base_line_down + item.base_line_up;
            if (page.notePresent && item.interline < 0) page.textHeight += item.interline;
            if (!page.notePresent) page.textHeight += page.notesShift;
            page.notePresent = true;
        } else
            page.textHeight += item.height + item.base_line_down + item.base_line_up + item.interline;

        // For items with images, a negative interline is moved into base_line_down, but only if
        // the page still stays under pageHeight.
        if (item.cntImage > 0 && item.interline < 0 && (page.textHeight - item.interline) < page.pageHeight) {
            item.base_line_down -= item.interline;
            page.textHeight -= item.interline;
        }

        // Every item must add at least MIN_ITEM_HEIGHT to the page. For example, an item that adds
        // 2 px gets 3 more put into base_line_down. The exception is classicFirstLetter when the
        // previous item's first char has style bit 0x800000000.
        if ((page.textHeight - origPage_textHeight < MIN_ITEM_HEIGHT) && !(ProfileManager.classicFirstLetter && (page.countItems > 0) && ((page.items.get(page.countItems - 1).style[0] & 0x800000000L) != 0))) {
            int add = MIN_ITEM_HEIGHT - page.textHeight + origPage_textHeight;
            item.base_line_down += add; page.textHeight += add;
        }

        // In CALC_MODE_PREVLINE on a non-empty page, the item is not counted. The page is cut at
        // the start of the open slot, and only this path returns true.
        if (calcMode == CALC_MODE_PREVLINE && page.countItems > 0) {
            page.end_position0 = page.items.get(page.countItems).start_pos;
            return true;
        }

        // This commits the open slot. The next slot is reused or created, then emptied, which
        // keeps items.size() > countItems.
        page.countItems++;

        if (page.countItems >= page.items.size()) page.items.add(new OneItem());
        page.items.get(page.countItems).count = 0;

        // Notes are inlined only in normal calc mode, when screen mode is not 3 and screen flag
        // 4194304 is set.
        if ((calcMode == CALC_MODE_NORMAL) && (AlApp.getScreenMode() != 3) && PrefManager.getScreenFlag(4194304)) {


            for (int i = 0; i < item.count; i++) {
                if ((item.style[i] & 0x100000000000L) != 0) {

                    AlLink link = null;

                    String nm = format.getLinkNameByPos(item.pos[i]);
                    if (nm != null) link = format.getLinkByName0(nm, true);

                    // A note is laid out only for links with iType 1 and a known end. It is laid
                    // out only once per notesCounter value, because link.counter is set to
                    // notesCounter after it yields items.
                    if ((link != null) && (link.iType == 1) && (link.positionE != -1) && (link.counter != notesCounter)) {
                        OneWord word = noteWord;
                        int items_count_before = page.countItems;

                        int l1 = link.positionS;
                        int l2 = link.positionE;

                        boolean last_result = false;
                        word.need_flags = 0; word.count = 0;
                        while (l1 < l2) {

                            // Text is read in buffers of 0x4000 chars. j is the offset inside the
                            // buffer, so l1 = 20000 gives j = 3616. The arrays are fetched again
                            // on every pass because this call may load a different buffer.
                            int l3 = format.getTextBuffer_Notes(l1);

                            textBuffer = format.getTextArray(1);
                            styleArray = format.getStyleArray(1);

                            // j indexes the current text buffer, l1 is the absolute position
                            for (int j = l1 - (l1 & ~ 0x3fff); (j < l3) && (l1 < l2); j++, l1++) {
                                char ch = textBuffer[j];
                                // Zero chars are dropped, but the absolute position still
                                // advances.
                                if (ch == 0) continue;

                                // A char styled 0x8000 normally flushes the pending word. If the
                                // previous char has 0x400000000000 set, an nbsp-bullet-nbsp run is
                                // appended instead, but only while 3 slots remain below 384.
                                if ((styleArray[j] & 0x8000L) != 0) {
                                    if ((word.count + 3 < 384) && (word.count > 0) &&
                                            ((word.style[word.count - 1] & 0x400000000000L) != 0)) {
                                        word.text[word.count] = '\u00a0'; word.pos[word.count] = l1; word.style[word.count] = 0L; word.count++;
                                        word.text[word.count] = '\u2022'; word.pos[word.count] = l1; word.style[word.count] = 0L; word.count++;
                                        word.text[word.count] = '\u00a0'; word.pos[word.count] = l1; word.style[word.count] = 0L; word.count++;
                                    } else {
                                        if (word.count != 0) {
                                            if (addWord(word, page, mode, CALC_MODE_NOTES)) {
                                                last_result = true; break;
                                            }
                                        }
                                    }
                                }

                                // Space and U+3000 end the word and are not stored.
                                if ((ch == ' ') || (ch == '\u3000')) {
                                    if (word.count != 0) {
                                        if (addWord(word, page, mode, CALC_MODE_NOTES)) {
                                            last_result = true; break;
                                        }
                                    }
                                    continue;
                                } if ('\u0301' == ch) {
                                    if ((word.count > 0) && (u301mode != 0)) {
                                        if (2 != u301mode) {
                                            word.style[word.count - 1] = (word.style[word.count - 1]) ^ 3L;
                                        }
                                        continue;
                                    }
                                }

                                word.text[word.count] = textBuffer[j]; word.style[word.count] = styleArray[j];
                                word.pos[word.count] = l1; word.count++;

                                // The word arrays hold 384 chars, so a full word is forced out.
                                // FLAG_WORD_NOINSERTALL is raised on currentWord for that call and
                                // cleared again if the page did not fill.
                                if (word.count >= 384) {
                                    currentWord.need_flags |= FLAG_WORD_NOINSERTALL;
                                    if (addWord(word, page, mode, CALC_MODE_NOTES)) {
                                        last_result = true; break;
                                    } else {
                                        currentWord.need_flags &= (~ FLAG_WORD_NOINSERTALL);
                                    }

                                }
                            }
                            if (last_result) break;
                        }

                        // The pending word is flushed first. The second addWord then runs with
                        // word.count 0, because addWord always empties the word, and that call
                        // closes the last note item.
                        if (!last_result) {
                            if (word.count != 0) {
                                if (addWord(word, page, mode, CALC_MODE_NOTES))
                                    last_result = true;
                            }

                            if (!last_result) {
                                if (addWord(word, page, mode, CALC_MODE_NOTES))
                                    last_result = true;
                            }

                            textBuffer = null; styleArray = null;
                        }

                        // When the note produced new items but did not fit, the last note line is
                        // ended with an ellipsis that keeps the position of the link char.
                        if (items_count_before < page.countItems) {
                            link.counter = notesCounter;

                            // the note did not fit completely - mark its end
                            if (last_result) addLinkToEndNotes(page.items.get(page.countItems - 1), item.pos[i]);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * If the item is empty, it is given a single char with style 0. A single char is turned into
     * the ellipsis with doubled width. Otherwise the next-to-last char becomes the ellipsis, takes
     * the last char's width, and the last char is dropped.
     */
    private static void addLinkToEndNotes(calcVisual.OneItem item, int pos) {
        int el = item.count - 1;
        if (el < 0) {
            item.count = 1; el++;
            item.style[el] = 0L;
        }

        if (el <= 0) {
            item.style[el] &= ~ 0x1f000000000L;
            item.style[el] |= 0x3000000000L;
            item.style[el] |= 4L;
            item.pos[el] = pos;
            item.width[el] *= 2;
            item.text[el] = '\u2026';
        } else {
            el--;
            item.style[el] &= ~ 0x000001f000000018l;
            item.style[el] |= 0x3000000000L;
            item.style[el] |= 4L;
            item.pos[el] = pos;
            item.text[el] = '\u2026';
            item.width[el] = item.width[el] + item.width[el + 1];
            item.count--;
        }
    }

    // returns false when the notes text did not fit on the page
    private boolean addNotesToPage0(int calcMode, calcVisual.OnePage page, int start, int end) {
        noteWord.need_flags = 0;
        noteWord.count = 0;

        while (start < end) {

            int bufEnd = format.getTextBuffer_Notes(start);

            textBuffer = format.getTextArray(1);
            styleArray = format.getStyleArray(1);

            for (int j = start - (start & ~ 0x3fff); (j < bufEnd) && (start < end); j++, start++) {
                char ch = textBuffer[j];
                if (ch == 0) continue;

                if ((styleArray[j] & 0x8000L) != 0) {
                    if ((noteWord.count + 3 < 384) && (noteWord.count > 0) &&
                            ((noteWord.style[noteWord.count - 1] & 0x400000000000L) != 0)) {
                        noteWord.text[noteWord.count] = '\u00a0'; noteWord.pos[noteWord.count] = start; noteWord.style[noteWord.count] = 0L; noteWord.count++;
                        noteWord.text[noteWord.count] = '\u2022'; noteWord.pos[noteWord.count] = start; noteWord.style[noteWord.count] = 0L; noteWord.count++;
                        noteWord.text[noteWord.count] = '\u00a0'; noteWord.pos[noteWord.count] = start; noteWord.style[noteWord.count] = 0L; noteWord.count++;
                    } else if (noteWord.count != 0 && addWord(noteWord, page, calcMode, CALC_MODE_NOTES)) {
                        return false;
                    }
                }

                if ((ch == ' ') || (ch == '\u3000')) {
                    if (noteWord.count != 0 && addWord(noteWord, page, calcMode, CALC_MODE_NOTES)) return false;
                    continue;
                }

                if (('\u0301' == ch) && (noteWord.count > 0) && (u301mode != 0)) {
                    if (2 != u301mode) {
                        noteWord.style[noteWord.count - 1] ^= 3L;
                    }
                    continue;
                }

                noteWord.text[noteWord.count] = textBuffer[j]; noteWord.style[noteWord.count] = styleArray[j];
                noteWord.pos[noteWord.count] = start; noteWord.count++;

                if (noteWord.count >= 384) {
                    currentWord.need_flags |= FLAG_WORD_NOINSERTALL;
                    if (addWord(noteWord, page, calcMode, CALC_MODE_NOTES)) return false;
                    currentWord.need_flags &= (~ FLAG_WORD_NOINSERTALL);
                }
            }
        }

        // The second addWord runs with count 0 and closes the open note item. The && skips it when
        // the first call already filled the page.
        boolean result = (noteWord.count != 0 ? !addWord(noteWord, page, calcMode, CALC_MODE_NOTES) : true)
                && !addWord(noteWord, page, calcMode, CALC_MODE_NOTES);

        textBuffer = null; styleArray = null;
        return result;
    }

    /**
     * This places a word on the page, splitting it across items when needed. word.complete holds
     * how many leading chars were placed. The method returns true when the page is full, and a
     * call with count 0 closes the current item.
     */
    private boolean addWord(calcVisual.OneWord word, calcVisual.OnePage page, int calcMode, int mode) {

        boolean last_result = false;

        // The hyphenation flag is cleared on every call.
        word.need_flags &= (~ FLAG_WORD_DOHYPH);
        word.complete = 0;
        do {

            if ((word.complete == word.count) && (word.count != 0)) {
                word.complete = 0;

                if ((last_result = addWordToItem0(word, page, calcMode, mode))) {
                    word.count = 0;
                    break;
                }
            } else {

                // Placed chars are dropped by shifting the rest down. With count 10 and complete
                // 4, six chars move to slots 0..5.
                if (word.complete != 0) {
                    int i = word.complete, j = 0;
                    while (i < word.count) {
                        word.text[j] = word.text[i];
                        word.style[j] = word.style[i];
                        word.pos[j] = word.pos[i];
                        word.width[j] = word.width[i];
                        word.base_line_down[j] = word.base_line_down[i];
                        word.base_line_up[j] = word.base_line_up[i];
                        word.hyph[j] = word.hyph[i];
                        i++; j++;
                    }

                    word.count -= word.complete; word.complete = 0;

                    // A zero width letter or digit at the head of the remainder means its widths
                    // must be measured again.
                    if (word.width[0] == 0 && AlSymbols.isLetterOrDigit(word.text[0])) {
                         calculateWordLength(word, page, calcMode, mode);
                    }

                    // In this case false is returned with the shifted remainder still in word,
                    // because the word.count = 0 at the end is skipped.
                    if (AlSymbols.isChineze(word.text[0]) && (word.need_flags & FLAG_WORD_NOINSERTALL) != 0) {
                        return false;
                    }

                    if ((last_result = addWordToItem0(word, page, calcMode, mode))) {
                        word.count = 0;
                        break;
                    }
                } else {

                    // Note chars keep only their masked bits, and style_notes is then ORed in when
                    // styleSumm is set and XORed otherwise. Chars with 0x80, or with both 0x200
                    // and 0x8000000, keep their 0x7000000 bits and do not take those bits from
                    // style_notes.
                    if (mode == CALC_MODE_NOTES) {
                        for (int i = 0; i < word.count; i++) {
                            if ((word.style[i] & 0x80L) != 0) {

                                word.style[i] &= 0x400007000a7fL;
                                if (PrefManager.styleSumm) word.style[i] |= style_notes & (~ 0x7000000L); else word.style[i] ^= style_notes & (~ 0x7000000L);
                            } else if (((word.style[i] & 0x200L) != 0) && ((word.style[i] & 0x8000000L) != 0)) {

                                word.style[i] &= 0x400007000a7fL;
                                if (PrefManager.styleSumm) word.style[i] |= style_notes & (~ 0x7000000L); else  word.style[i] ^= style_notes & (~ 0x7000000L);
                            } else {
                                word.style[i] &= 0x400000000a7fL;

                                if (PrefManager.styleSumm) {
                                    word.style[i] |= style_notes;
                                } else {
                                    word.style[i] ^= style_notes;
                                }
                            }
                            if ((word.style[i] & 4L) != 0) {
                                word.style[i] &= ~ 0x1f000000000L;
                                word.style[i] |= 0x3000000000L;

                            } else if ((word.style[i] & 0x400000000000L) != 0) {
                                word.style[i] &= ~ 0x1f000000003L;
                                word.style[i] |= style_titlenotes + 1;
                            }

                            // This copies bits 0x7000000 down by 8 into 0x70000.
                            word.style[i] |= (word.style[i] & 0x7000000L) >> 8;

                        }
                    } else {
                        for (int i = 0; i< word.count; i++) {
                            // Chars with 0x800000000 take fletter_mask0 and fletter_mask1. A char
                            // that is not a letter or digit under fletter_colored takes only the
                            // 0xf7000000 part of fletter_mask0, and only with classicFirstLetter.
                            if ((word.style[i] & 0x800000000L) != 0) {

                                if (fletter_colored && !AlSymbols.isLetterOrDigit(word.text[i])) {
                                    if (ProfileManager.classicFirstLetter) {
                                        word.style[i] &= ~ 0L;
                                        word.style[i] |= (fletter_mask0 & 0xf7000000L);
                                    }
                                } else {
                                    word.style[i] &= ~ 0L;
                                    word.style[i] |= fletter_mask0;

                                    word.style[i] &= ~ 3L;
                                    word.style[i] |= fletter_mask1;
                                }
                            }
                        }
                    }

                    if (word.count == 0) {
                        calcVisual.OneItem item = page.items.get(page.countItems);
                        item.isEnd = true;

                        // If closing the item would pass pageHeight, the page ends at the item
                        // start, or a note item is emptied. The check includes notesShift before
                        // the first note and subtracts reservHeight0 unless needASSlideCalc. The
                        // first item of a page is always accepted, however tall it is.
                        if (((page.textHeight + item.height + item.base_line_down + item.base_line_up + ((mode == CALC_MODE_NOTES) && !page.notePresent ? page.notesShift:0)) - (CustomAnimate.needASSlideCalc() ? 0 : reservHeight0) > page.pageHeight) && (page.countItems != 0)) {
                            if (!item.isNote) page.end_position0 = item.start_pos; else item.count = 0;
                            last_result = true;
                        } else if (addItem2Page0(item, page, mode, calcMode)) return true;
                    } else {
                        calculateWordLength(word, page, calcMode, mode);
                        if ((word.style[0] & 0x800000000L) != 0) {
                            if (ProfileManager.classicFirstLetter) {
                                word.base_line_down[0] = fontParam.def_line_down;
                                word.base_line_up[0] = fontParam.height - fontParam.base_line_down;

                                // The base line grows by the font height plus
                                // interFI0[8]*interFH_0[0]/20. With height 30, 2 and 50, that adds
                                // 30 + 5 px.
                                word.base_line_down[0] += fontParam.height + interFI0[8] * interFH_0[0]/20;
                            } else {
                                if (word.base_line_down[0] > fontParam.def_line_down) word.base_line_down[0] = fontParam.def_line_down;
                            }

                            // Following chars that carry the same 0x800000000 bit share the base
                            // lines of the first char.
                            int i1 = 1;
                            while (i1 < word.count) {
                                if ((word.style[i1] & 0x800000000L) == 0) break;
                                word.base_line_down[i1] = word.base_line_down[0];
                                word.base_line_up[i1] = word.base_line_up[0];
                                i1++;
                            }
                        }

                        if ((last_result = addWordToItem0(word, page, calcMode, mode))) {
                            word.count = 0;
                            break;
                        }
                    }
                }
            }

        } while (word.complete != 0);
        // The word is always emptied on exit, except on the early return above.
        word.count = 0;


        return last_result;
    }


    /**
     * Places one word into the open line at page.items[page.countItems]. It returns true only when
     * the page is full. On false the word is either in the line, fully or up to word.complete
     * characters, or the line was closed. The first word of an empty line also sets up all of the
     * line's geometry from that word's style bits.
     */
    private boolean addWordToItem0(OneWord word, OnePage page, int width, int type) {
        OneItem item = page.items.get(page.countItems);
        int i;
        float w = 0;

        for (i = 0; i < word.count; i++)
            w += word.width[i];

        if (item.count == 0) {
            OneItem item0 = null;

            // item0 is the last non-note line before this one, or null if there is none.
            for (i = page.countItems-1; i >= 0; i--) {
                if (!page.items.get(i).isNote) {
                    item0 = page.items.get(i);
                    break;
                }
            }

            long tt = word.style[0];
            int tt0 = word.pos[0];
            boolean non0 = page.countItems != 0;
            item.allWidth = width;
            item.textWidth = 0;
            item.height = 0;
            item.needHeihtImage0 = non0;
            item.cntImage = 0;
            item.isStart = false;
            item.isEnd = false;
            item.isRight = 0;
            item.isLeft = 0;
            item.isRed = 0;
            item.start_pos = tt0;
            item.justify = tt & 0x300000000L;
            // Bits 16..18 give the size index 0..7 into the interFH arrays. Baseline offsets are
            // clamped to at least 2.
            item.base_line_down = interFH_1[(int) ((tt & 0x70000L) >> 16)];
            item.base_line_up = interFH_2[(int) ((tt & 0x70000L) >> 16)];
            if (item.base_line_down < 2)
                item.base_line_down = 2;
            if (item.base_line_up < 2)
                item.base_line_up = 2;
            item.isNote = false;
            item.isPrepare = false;
            item.spaceAfterHyph0 = 0;


            // Style bits 20..21 pick the interline: 1 uses interFI0[8], 2 uses interFI0[9], and 3
            // uses the per-size entry. Each is scaled by interFH_0 of the size and divided by 20
            // in integers. For example, 30*20/20 = 30.
            switch ((int) (tt & 0x300000L)) {
                default:
                case 0:
                    item.interline = 0;
                    break;
                case 0x100000:
                    item.interline = (interFI0[8] * interFH_0[(int) ((tt & 0x70000L) >> 16)])/20;
                    break;
                case 0x200000:
                    item.interline = (interFI0[9] * interFH_0[(int) ((tt & 0x70000L) >> 16)])/20;
                    break;
                case 0x300000:
                    item.interline = (interFI0[(int) ((tt & 0x70000L) >> 16)] * interFH_0[(int) ((tt & 0x70000L) >> 16)])/20;
                    break;
            }

            if (type == 1) {
                item.justify = 0;
                item.isNote = true;
            }else {
                if ((tt & 0x8000L) != 0) {
                    item.isStart = true;
                    // The first-line indent applies only to paragraph starts with bit 22 set and
                    // level 0. In classic first-letter mode, a word flagged with bit 35 also gets
                    // none.
                    if (((tt & 0x400000L) != 0) && ((tt & 0xf000000000000000L) == 0) && (!ProfileManager.classicFirstLetter || ((tt & 0x800000000L) == 0))) {
                        item.isRed = redLine;
                        item.allWidth -= item.isRed;
                    }

                    // Vertical paragraph spacing is skipped for the first line on a page, unless
                    // slide calculation is active.
                    if (non0 || CustomAnimate.needASSlideCalc()) {
                        // redParV is in hundredths of font height. Only 10..50 add space, and any
                        // other value adds nothing.
                        switch (redParV) {
                            case 10:
                                item.height += fontParam.height * 0.1f;
                                break;
                            case 20:
                                item.height += fontParam.height * 0.2f;
                                break;
                            case 30:
                                item.height += fontParam.height * 0.3f;
                                break;
                            case 40:
                                item.height += fontParam.height * 0.4f;
                                break;
                            case 50:
                                item.height += fontParam.height * 0.5f;
                                break;
                        }

                        // both vertical spacings are added, unless they are not summed: then only the larger one
                        if (summRedV || (tt & 0x6000L) != 0x6000L) {
                            if ((tt & 0x2000L) != 0) {
                                // redLineV and redStyleV are percentages of font height. Unlisted
                                // values, including 0, add one full height. For example, height 20
                                // with 75 adds 15.
                                switch (redLineV) {
                                    case 25:
                                        item.height += fontParam.height * 0.25f;
                                        break;
                                    case 50:
                                        item.height += fontParam.height * 0.5f;
                                        break;
                                    case 75:
                                        item.height += fontParam.height * 0.75f;
                                        break;
                                    case 125:
                                        item.height += fontParam.height * 1.25f;
                                        break;
                                    case 150:
                                        item.height += fontParam.height * 1.5f;
                                        break;
                                    default:
                                        item.height += fontParam.height;
                                        break;
                                }
                            }
                            if ((tt & 0x4000L) != 0) {
                                switch (redStyleV) {
                                    case 25:
                                        item.height += fontParam.height * 0.25f;
                                        break;
                                    case 50:
                                        item.height += fontParam.height * 0.5f;
                                        break;
                                    case 75:
                                        item.height += fontParam.height * 0.75f;
                                        break;
                                    case 125:
                                        item.height += fontParam.height * 1.25f;
                                        break;
                                    case 150:
                                        item.height += fontParam.height * 1.5f;
                                        break;
                                    default:
                                        item.height += fontParam.height;
                                        break;
                                }
                            }
                        } else {
                            if ((tt & 0x2000L) != 0) {
                                int vd = Math.max(redLineV, redStyleV);

                                switch (vd) {
                                    case 25:
                                        item.height += fontParam.height * 0.25f;
                                        break;
                                    case 50:
                                        item.height += fontParam.height * 0.5f;
                                        break;
                                    case 75:
                                        item.height += fontParam.height * 0.75f;
                                        break;
                                    case 125:
                                        item.height += fontParam.height * 1.25f;
                                        break;
                                    case 150:
                                        item.height += fontParam.height * 1.5f;
                                        break;
                                    default:
                                        item.height += fontParam.height;
                                        break;
                                }
                            }
                        }


                        if (AlApp.getScreenMode() != 3) {
                            if ((tt & 0x400L) != 0)
                                item.height += 11111;

                            if ((item0 != null) && item0.count == 1 && (item0.style[0] & 0x800L) != 0 && (item0.style[0] & 0x200000000000L) != 0) {
                                item.height += 11111;
                            }
                        }
                    }
                } else {
                    // A continuation line with bit 41 set and bit 46 clear gets the red-line
                    // indent. Justify 0 or 0x100000000 becomes 0x200000000, and 0x200000000
                    // becomes 0x100000000. 0x300000000 is left unchanged and gets no indent.
                    if ((tt & 0x20000000000L) != 0 && ((tt & 0x400000000000L) == 0)) {
                        if ((item.justify == 0) || (item.justify == 0x100000000L)) {
                            item.justify = 0x200000000L;
                            item.isRed = redLine;
                            item.allWidth -= item.isRed;
                        }else if (item.justify == 0x200000000L) {
                            item.justify = 0x100000000L;
                            item.isRed = redLine;
                            item.allWidth -= item.isRed;
                        }
                    }

                    // In classic first-letter mode, a line that follows one starting with
                    // first-letter characters is indented past them. The indent is the previous
                    // line's isRed plus the widths of its leading first-letter characters. Its
                    // height is reduced by one font height plus the size-0 interline.
                    if (ProfileManager.classicFirstLetter && (item0 != null) && (item0.count > 0) && ((item0.style[0] & 0x800000000L) != 0)) {
                        item.isRed = item0.isRed + item0.width[0];
                        item.isLeft = item0.isLeft;
                        item.allWidth -= item.isLeft + item.isRed;
                        item.height -= fontParam.height + interFI0[8] * interFH_0[0]/20;
                        for (int ss = 1; ss < item0.count; ss++) {
                            if ((item0.style[ss] & 0x800000000L) != 0) {
                                item.isRed += item0.width[ss];
                                item.allWidth -= item0.width[ss];
                            }else
                                break;
                        }
                    }
                }

                // Bits 48..49 choose the left margin and bits 42..43 the right, from redStyle1..3.
                // 0 means none.
                switch ((int) ((tt & 0x3000000000000L) >> 48)) {
                    default:
                        break;
                    case 1:
                        item.isLeft = redStyle1;
                        item.allWidth -= item.isLeft;
                        break;
                    case 2:
                        item.isLeft = redStyle2;
                        item.allWidth -= item.isLeft;
                        break;
                    case 3:
                        item.isLeft = redStyle3;
                        item.allWidth -= item.isLeft;
                        break;
                }

                switch ((int) ((tt & 0xc0000000000L) >> 42)) {
                    default:
                        break;
                    case 1:
                        item.isRight = redStyle1;
                        item.allWidth -= item.isRight;
                        break;
                    case 2:
                        item.isRight = redStyle2;
                        item.allWidth -= item.isRight;
                        break;
                    case 3:
                        item.isRight = redStyle3;
                        item.allWidth -= item.isRight;
                        break;
                }

                // The usable width is kept at no less than width/8, taking the shortfall from the
                // right margin first, then the left. For example, width 800 gives a minimum of
                // 100. With allWidth 60 the delta is 40, so isRight 30 drops to 0 and the
                // remaining 10 comes off isLeft. isRed is not touched.
                if (item.allWidth < (width >> 3 )) {
                    int delta = (int) ((width >> 3 ) - item.allWidth);
                    item.allWidth += delta;

                    if (item.isRight > delta) {
                        item.isRight -= delta;
                        delta = 0;
                    }else {
                        delta -= item.isRight;
                        item.isRight = 0;
                    }

                    if (delta != 0) {
                        if (item.isLeft > delta)
                            item.isLeft -= delta;
                        else
                            item.isLeft = 0;
                    }
                }

                // The level in bits 60..63 indents by level * max(redLine, redList), backed off
                // one step at a time while it exceeds half of allWidth. For example, level 3 with
                // step 40 and allWidth 200 gives 120, then 80. This is skipped when justify has
                // bit 33.
                if (((item.justify & 0x200000000L) == 0) && ((tt & 0xf000000000000000L) != 0)) {
                    int tt1 = (int) (tt >> 60 & 0xf);

                    if ((tt1 > 0)) {
                        tt1 *= Math.max(redLine, redList);
                        while (tt1 > (item.allWidth / 2))
                            tt1 -= Math.max(redLine, redList);

                        item.isLeft += tt1;
                        item.allWidth -= tt1;
                    }
                }
            }

            // A word fits, or has a single character, so it goes in whole. A one-character word is
            // added even when wider than the line.
            if (!((w > item.allWidth) && (word.count != 1))) {
                item.textWidth += w;
                addW2I(item, word, word.count);
                return false;
            }

            // the word is wider than the line: look for a hyphenation point, else break it by force
            if (word.count > 3) {

                if ((word.need_flags & 1) == 0)
                    AlHyph.getHyph(word);

                // word.complete counts down from count-1 to 1, and w1 is the width of the first
                // word.complete characters. With widths {5,6,7,8} (w=26), complete=3 gives w1=18.
                // The tail from word.complete on is left for the next line.
                float w1 = w;
                word.complete = word.count;
                while (true) {
                    word.complete--;
                    w1 -= word.width[word.complete];

                    if ((word.hyph[word.complete] == 68) && (w1 <= item.allWidth)) {
                        item.textWidth += w1;
                        addW2I(item, word, word.complete);
                        // After a break the line counts as full: the leftover space is kept in
                        // spaceAfterHyph0 and added to textWidth, so textWidth equals allWidth.
                        item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                        item.textWidth += item.spaceAfterHyph0;
                        return false;
                    }
                    if (word.complete == 1)
                        break;
                }

                if ((word.style[0] & 0x400000000L) != 0) {
                    w1 = w;
                    word.complete = word.count;
                    while (true) {
                        word.complete--;
                        w1 -= word.width[word.complete];

                        if (word.hyph[word.complete] == 45) {
                            // A code-45 point is used only after a character of non-zero width,
                            // and the hyphen's width must also fit.
                            if (word.width[word.complete] != 0 && (w1 + (fontParam.hyph_width_current))<= item.allWidth) {
                                item.textWidth += w1 + (fontParam.hyph_width_current);
                                addW2I(item, word, word.complete);
                                addC2I0(item, '-', (fontParam.hyph_width_current));
                                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                                item.textWidth += item.spaceAfterHyph0;
                                return false;
                            }
                        } else if (word.hyph[word.complete] == 66) {
                            if ((w1 <= item.allWidth)) {
                                item.textWidth += w1;
                                addW2I(item, word, word.complete);
                                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                                item.textWidth += item.spaceAfterHyph0;
                                return false;
                            }
                        }
                        if (word.complete == 1)
                            break;
                    }
                }else {

                    w1 = w;
                    word.complete = word.count;
                    while (true) {
                        word.complete--;
                        w1 -= word.width[word.complete];
                        if (word.hyph[word.complete] == 66) {
                            if ((w1 <= item.allWidth)) {
                                item.textWidth += w1;
                                addW2I(item, word, word.complete);
                                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                                item.textWidth += item.spaceAfterHyph0;
                                return false;
                            }
                        }
                        if (word.complete == 1)
                            break;
                    }

                    w1 = w;
                    word.complete = word.count;
                    while (true) {
                        word.complete--;
                        w1 -= word.width[word.complete];

                        if (word.hyph[word.complete] == 45) {
                            if (word.width[word.complete] != 0 && (w1 + (fontParam.hyph_width_current))<= item.allWidth) {
                                item.textWidth += w1 + (fontParam.hyph_width_current);
                                addW2I(item, word, word.complete);
                                addC2I0(item, '-', (fontParam.hyph_width_current));
                                item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                                item.textWidth += item.spaceAfterHyph0;
                                return false;
                            }
                        }

                        if (word.complete == 1)
                            break;
                    }
                }

                w1 = w;
                word.complete = word.count;
                while (true) {
                    word.complete--;
                    w1 -= word.width[word.complete];

                    if (word.hyph[word.complete] == 48) {
                        if ((w1 + (fontParam.hyph_width_current))<= item.allWidth) {
                            item.textWidth += w1 + (fontParam.hyph_width_current);
                            addW2I(item, word, word.complete);
                            addC2I0(item, '-', (fontParam.hyph_width_current));
                            item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                            item.textWidth += item.spaceAfterHyph0;
                            return false;
                        }
                    }
                    if (word.complete == 1)
                        break;
                }
            }

            // Forced break: drop characters from the end until the head plus a hyphen fits. The
            // loop stops at word.complete == 1, so at least one character is always placed even if
            // it still overflows.
            word.complete = word.count;
            while (true) {
                word.complete--;
                w -= word.width[word.complete];

                if ((w + (fontParam.hyph_width_current)) <= item.allWidth || word.complete == 1)
                    break;
            }

            item.textWidth += w + (fontParam.hyph_width_current);
            addW2I(item, word, word.complete);
            addC2I0(item, '-', (fontParam.hyph_width_current));
            item.spaceAfterHyph0 = item.allWidth - item.textWidth;
            item.textWidth += item.spaceAfterHyph0;
            return false;
        }

        // the line already holds words: a space goes before this one
        float space_width_current = fontParam.space_width_current;
        // A preceding character with bit 8 set doubles the space before this word.
        if ((item.style[item.count - 1] & 0x100L) != 0)
            space_width_current += fontParam.space_width_current;

        if (item.textWidth + space_width_current + w <= item.allWidth) {
            item.textWidth += w + space_width_current;
            addC2I0(item, ' ', space_width_current);
            addW2I(item, word, word.count);
            return false;
        }

        // With words already on the line, no code-48 or forced break is tried. If no break point
        // fits, the line is checked against the page and closed.
        if (word.count > 3) {

            if ((word.need_flags & 1) == 0)
                AlHyph.getHyph(word);

            float w1 = w;
            word.complete = word.count;
            while (true) {
                word.complete--;
                w1 -= word.width[word.complete];

                if ((word.hyph[word.complete] == 68) && (item.textWidth + w1 + space_width_current <= item.allWidth)) {
                    item.textWidth += w1 + space_width_current;
                    addC2I0(item, ' ', space_width_current);
                    addW2I(item, word, word.complete);
                    item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                    item.textWidth += item.spaceAfterHyph0;
                    return false;
                }
                if (word.complete == 1)
                    break;
            }

            word.complete = word.count;
            if ((word.style[0] & 0x400000000L) != 0) {
                while (true) {
                    word.complete--;
                    w -= word.width[word.complete];

                    if (word.hyph[word.complete] == 45) {
                        if (word.width[word.complete] != 0 && item.textWidth + w + space_width_current + fontParam.hyph_width_current <= item.allWidth) {
                            item.textWidth += w + space_width_current + fontParam.hyph_width_current;
                            addC2I0(item, ' ', space_width_current);
                            addW2I(item, word, word.complete);
                            addC2I0(item, '-', (fontParam.hyph_width_current));
                            item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                            item.textWidth += item.spaceAfterHyph0;
                            return false;
                        }
                    } else if (word.hyph[word.complete] == 66) {
                        if (item.textWidth + w + space_width_current <= item.allWidth) {
                            item.textWidth += w + space_width_current;
                            addC2I0(item, ' ', space_width_current);
                            addW2I(item, word, word.complete);
                            item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                            item.textWidth += item.spaceAfterHyph0;
                            return false;
                        }
                    }
                    if (word.complete == 1)
                        break;
                }
            }else {
                while (true) {
                    word.complete--;
                    w -= word.width[word.complete];

                    if ((word.hyph[word.complete] == 66) && (item.textWidth + w + space_width_current <= item.allWidth)) {
                        item.textWidth += w + space_width_current;
                        addC2I0(item, ' ', space_width_current);
                        addW2I(item, word, word.complete);
                        item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                        item.textWidth += item.spaceAfterHyph0;
                        return false;
                    }
                    if (word.complete == 1)
                        break;
                }
            }
        }

        // The first line of a page always fits, because of the countItems != 0 check. The notes
        // shift is charged once, by the first note line, and reservHeight0 is ignored while
        // CustomAnimate.needASSlideCalc() is true.
        if (page.textHeight + item.height + item.base_line_down + item.base_line_up
                + (type == 1 && !page.notePresent ? page.notesShift : 0)
                - (CustomAnimate.needASSlideCalc() ? 0 : reservHeight0) > page.pageHeight && page.countItems != 0) {
            // A note line that does not fit is emptied and dropped. A text line instead records
            // its start position as the page's end, so the next page starts there.
            if (item.isNote) {
                item.count = 0;
                return true;
            }
            page.end_position0 = item.start_pos;
            return true;
        }

        if (addItem2Page0(item, page, type, width))
            return true;

        // word.complete is reset to the full length after the line is handed to addItem2Page0.
        word.complete = word.count;
        return false;
    }
    /**
     * Pairs each link start (style bit 2) with the next non-space character marked with bit 44, as
     * positions start and end. Note lines are skipped. Only the first start is kept until it is closed,
     * and a start never closed yields no pair.
     */
    private ArrayList<listLink> buildListLink() {
        ArrayList <listLink> result = new ArrayList<>();
        result.clear();

        int a = -1;

        for (int i = 0; i < firstPage.countItems; i++) {
            OneItem item = firstPage.items.get(i);
            if (!item.isNote)
            for (int j = 0; j < item.count; j++) {
                if ((item.style[j] & 4L) != 0) {
                    if (a == -1)
                        a = item.pos[j];
                }
                if ((item.style[j] & 0x100000000000L) != 0) {
                    if ((item.text[j] != ' ') && (a != -1)) {
                        listLink v = new listLink();

                        v.start = a;
                        v.end = item.pos[j];

                        a = -1;

                        result.add(v);
                    }
                }
            }
        }

        // a carries over from the left page, so a link that crosses the page break still forms one
        // pair.
        if (twoPage && (rightPage.countItems > 0)) {
            for (int i = 0; i < rightPage.countItems; i++) {
                OneItem item = rightPage.items.get(i);
                if (!item.isNote)
                for (int j = 0; j < item.count; j++) {
                    if ((item.style[j] & 4L) != 0) {
                        if (a == -1)
                            a = item.pos[j];
                    }
                    if ((item.style[j] & 0x100000000000L) != 0) {
                        if ((item.text[j] != ' ') && (a != -1)) {
                            listLink v = new listLink();

                            v.start = a;
                            v.end = item.pos[j];

                            a = -1;

                            result.add(v);
                        }
                    }
                }
            }
        }

        return result;
    }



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
                // An empty item after the last counted one means the layout runs to the end of the
                // book, so the book size stands for its end.
                if ((res.items.get(res.countItems).count != 0 ? getOverItemEndPos(res.items.get(res.countItems)) : fsize) >= pos) return startP;

                while (true) {
                    // Each step moves the start forward to the second line of firstPage.
                    res0 = firstPage.items.get(1).start_pos;
                    recalcColumn(vpage, pageHeight, res, res0, 3);
                    if (res.end_position0 <= pos) {
                        if ((res.items.get(res.countItems).count != 0 ? getOverItemEndPos(res.items.get(res.countItems)) : fsize) >= pos) return res0;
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
                // 2097152 is set: the page starts there.
                if ((format.getStylePragarphByNum(num) & 0x40000L) != 0 && PrefManager.getScreenFlag(2097152)) return startPoint;
                startPoint = format.getStartPragarphByNum(num - 1);
                num -= 1;
                continue;
            } else
                if ((res.items.get(res.countItems).count != 0 ? getOverItemEndPos(res.items.get(res.countItems)) : fsize) >= startP)
                    return startPoint;
            break;

        }

        // Stepping stops once the layout holds a single line, since moving by one more line would
        // not change the start.
        while (res.countItems != 1) {
            int startCur = firstPage.items.get(1).start_pos;
            recalcColumn(vpage, pageHeight, res, startCur, 2);
            if (res.end_position0 <= startP) {
                if ((res.items.get(res.countItems).count != 0 ? getOverItemEndPos(res.items.get(res.countItems)) : fsize) >= startP)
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
                            word.width[start + count - 1] += (int) (AlApp.main_metrics.density + 0.5f) + 1;

                        if ((old_style & 0xc000000000000L) != 0 && (word.style[i] & 0xc000000000000L) == 0) {
                            // Bits 50 and 51 give a multiplier for rounded density: value 2 at
                            // density 2.75 adds 2 * (int)3.25 = 6 pixels.
                            int x = (int) ((old_style & 0xc000000000000L) >> 50);
                            x *= (int) (AlApp.main_metrics.density + 0.5f);
                            word.width[start + count - 1] += x;
                        } else {
                            if ((old_style & 0x800000L) != 0 && (word.style[i] & 0x800000L) == 0 && ProfileManager.getColor(19, true) != 0)
                                word.width[start + count - 1] += (int) (AlApp.main_metrics.density + 0.5f);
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
                    int iHeight = ai.height;
                    int iWidth = ai.width;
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

	private float drawPartItem(final int firstI, final int lastI, final long fontFlags, final Canvas canvas, float maxW,
			int topy, OneItem item, OnePage page) {
		int fontoffset = 0;
		if (ProfileManager.classicFirstLetter & ((fontFlags & 0x800000000L) != 0))
			fontoffset = topy + (fontParam.base_ascent - (fontParam.height - fontParam.def_line_down)) - interFI0[10];
		else
			fontoffset = topy;

		if ((fontFlags & 0x800L) != 0) {
            is_need_gc = true;
			for (int i = firstI; i <= lastI; i++) {
				
				int img_pos = item.pos[i];				
				long style = item.style[i];
				float width = item.width[i];

				// number of halvings applied to the stored image
				int img_size_mul = (int)((style & 0x1f000000000L) >> 36);
				    
			    final int left = (int) maxW;
			    int top;
			    boolean canDrawed = false;
			    Bitmap img = null;
			    
			    if ((style & 0x800000L) == 0x800000L) {
				    	String imgName = format.getImageNameByPos(img_pos);

				    	AlImage aii = null;
				    	if (imgName != null) 
				    		aii = format.getImageByName(imgName);
				    		
				    	if (aii != null) {
				    		if (aii != null ) {
				    			img = getStoredImage(imgName, img_size_mul, aii);
			    			
				    			if (img != null) {
				    				canDrawed = true;

				    				int oheight = aii.height;
				    				int owidth = aii.width;

				    				// Mirrors the halvings chosen in getImageSize. For example,
				    				// 800x600 with img_size_mul 2 becomes 200x150.
				    				for (int j=0; j < img_size_mul; j++) {
				    					oheight >>= 1;
				    					owidth >>= 1;
				    				}				    				

				    				// fit the image to the width reserved for it
				    				float scale = width / (float)owidth;
				    				// Near-unit ratios in 0.999..1.01 keep the integer size, so
				    				// layout rounding does not resample. For example, reserved
				    				// width 300 against owidth 200 gives scale 1.5, and the height
				    				// is scaled by 1.5 too.
				    				if (!(scale <= 1.01f) || !(scale >= 0.999f)) {
				    					owidth = (int) (owidth * scale);
				    					oheight = (int) (oheight * scale);
				    				}
				    				
									// The image's bottom edge sits on the baseline and the image
									// extends upward.
									top = fontoffset - oheight;

									rImageDst.left = left;
									rImageDst.top = top;
									rImageDst.right = left + owidth;
									rImageDst.bottom = fontoffset;
									
									// Types 1 and 2 are the JPEG and BMP codes set by
									// getImageSize. Every other type gets a white backing unless
									// transparent images are enabled.
									switch (aii.iType & 0xff) {
									case 1:
									case 2:
										break;
									default:
										if (!ProfileManager.isTransparentImage()) {
											linePaint.setColor(0xFFFFFFFF);									
											canvas.drawRect(rImageDst, linePaint);
										}
									}
									
								    canvas.drawBitmap(img, null, rImageDst, imagePaint);
								    
								    if ((style & 0x80000L) != 0) {
										linePaint.setColor(ProfileManager.getColor(10, false));
										canvas.drawRect(rImageDst, linePaint);
								    }
				    			}
			    			}
				    		
				    		if (!canDrawed) {
				    			imageParam.real_height = noimage.getHeight();
				    			imageParam.real_width = noimage.getWidth();
				    			top = fontoffset - imageParam.real_height;
			    				canDrawed = true;
					    		canvas.drawBitmap(noimage, left, top, textPaint);
   		    				}
			    			
			    		}
			    	} 			    	
				    
			    // Also reached when the item has no found-image bit or no image by that name. The
			    // placeholder takes the same baseline placement.
			    if (!canDrawed) {
			    	imageParam.real_height = noimage.getHeight();
	    			imageParam.real_width = noimage.getWidth();
	    			top = fontoffset - imageParam.real_height;
	    			canvas.drawBitmap(noimage, left, top, textPaint);
			    }
			    
				if ((item.style[i] & 4L) != 0) {
					linePaint.setColor(ProfileManager.getColor(3, false));
					canvas.drawLine(maxW, fontoffset + 2, maxW + item.width[i] + 1, fontoffset + 2, linePaint);					
				}

				maxW += item.width[i];			
				
	    		if (AlApp.getScreenMode() == 2) {
	    			if (item.pos[firstI] == AlApp.fMark0.startPos) 
	    				page.selectStart = ((int)(maxW - item.width[i]) | (fontoffset << 16));
	    			if (item.pos[lastI] == AlApp.fMark0.stopPos) 
	    				page.selectEnd = ((int)(maxW) | (fontoffset << 16));
	    		} 				

			}			
			
		} else {
			// len is the run length minus one. The non-per-char path copies len + 1 chars into the
			// 384-char drawArr, so a run may span at most 384 items.
			int i, len = lastI - firstI;
			
			// marked or found text gets a highlighted background
			if ((fontFlags & (0x80000L | 0x1000L)) != 0) {
				switch ((int) (fontFlags & (0x80000L | 0x1000L)) ) {
				case 0x80000:
					linePaint.setColor(ProfileManager.getColor(10, false));
					break;
				case 0x1000:
					linePaint.setColor(ProfileManager.getColor(9, false));
					break;
				// When both marks overlap, the two colours' RGB values are XORed and given alpha
				// 0x60 (96/255), so the overlap stays distinguishable from either mark alone.
				case 0x80000 | 0x1000:
					int cc = (ProfileManager.getColor(10, false) ^ ProfileManager.getColor(9, false)) & 0x00FFFFFF;
					cc |= 0x60000000;
					linePaint.setColor(cc);
					break;
				}
					
				// Widths are summed first, because the background rect must be drawn before the
				// glyphs and needs the run's right edge.
				float maxWtmp = maxW;

				for (i = firstI; i <= lastI; i++) {
					maxWtmp += item.width[i];
					
			    	if ((AlApp.getScreenMode() == 2) &&
				    	(item.pos[i] == AlApp.fMark0.stopPos))  page.selectEnd = ((int)(maxWtmp) | (fontoffset << 16));
				}
				
				if (AlApp.getScreenMode() == 2) {
					if (item.pos[firstI] == AlApp.fMark0.startPos) 
						page.selectStart = (int)(maxW) | (fontoffset << 16);
				} 				
								
				canvas.drawRect(maxW, topy - item.base_line_up, maxWtmp, fontoffset + item.base_line_down, linePaint);
				
				linePaint.setColor(ProfileManager.getColor(0, false));
				canvas.drawLine(maxW, fontoffset - item.base_line_up, maxWtmp, fontoffset - item.base_line_up, linePaint);
				canvas.drawLine(maxW, fontoffset + item.base_line_down, maxWtmp, fontoffset + item.base_line_down, linePaint);
			}
			
			// The baseline shift comes after the highlight, which uses the unshifted baseline, and
			// before the underline, so the underline follows the shifted text.
			if ((fontFlags & 0x10L) != 0) {
				fontoffset += fontParam.base_line_down / 2;
			} else if ((fontFlags & 8L) != 0) {
				fontoffset -= fontParam.base_line_up / 2;
			}
			
			if ((fontFlags & 0x24L) != 0) {
				float x = maxW;
				for (i = firstI; i <= lastI; i++) {
					x += item.width[i];
				}
				
				linePaint.setColor(textPaint.getColor());
				canvas.drawLine(maxW, fontoffset + 2, x + 1, fontoffset + 2, linePaint);					
			}

			// outline width
			final int oi = (int) ((fontFlags & 0xc000000000000L) >> 50);
			// Per-char drawing places each glyph at its stored layout width rather than at the
			// paint's own advance.
			if ((fontFlags & 0x100L) != 0) {
				for (i = firstI; i <= lastI; i++) {
					drawArr[0] = item.text[i];
					
					if (oi != 0x00) {
						
						int ccolor = textPaint.getColor();

				        // Outlined text draws a stroke pass in the current colour, then a fill
				        // pass in colour 1 over it. The stroke width is oi * 3 * density, for
				        // example 2 * 3 * 1.5 = 9 px. The paint ends in FILL style with its
				        // original colour.
				        textPaint.setStyle(Paint.Style.STROKE);
				        textPaint.setStrokeJoin(Paint.Join.ROUND);
				        textPaint.setStrokeMiter(10);
				        textPaint.setStrokeWidth(oi * 3 * AlApp.main_metrics.density);
				        
						// Strike-through is turned off for the stroke pass only, so the line is
						// not outlined as well.
						if ((fontFlags & 0x40L) != 0) {
							textPaint.setStrikeThruText(false);
							canvas.drawText(drawArr, 0, 1, maxW, fontoffset, textPaint);
							textPaint.setStrikeThruText(true);
						} else
							canvas.drawText(drawArr, 0, 1, maxW, fontoffset, textPaint);
				        
				        textPaint.setStyle(Paint.Style.FILL);
				        textPaint.setColor(ProfileManager.getColor(1, true));
						canvas.drawText(drawArr, 0, 1, maxW, fontoffset, textPaint);
				        
						textPaint.setColor(ccolor);
						
					} else {
						canvas.drawText(drawArr, 0, 1, maxW, fontoffset, textPaint);
					}
					maxW += item.width[i];
				}
				
			} else {
				System.arraycopy(item.text, firstI, drawArr, 0, len + 1);

				if (oi != 0x00) {
							
					int ccolor = textPaint.getColor();

			        textPaint.setStyle(Paint.Style.STROKE);
			        textPaint.setStrokeJoin(Paint.Join.ROUND);
			        textPaint.setStrokeMiter(10);
			        textPaint.setStrokeWidth(oi * 3 * AlApp.main_metrics.density);
			        
					if ((fontFlags & 0x40L) != 0) {
						textPaint.setStrikeThruText(false);
						canvas.drawText(drawArr, 0, len + 1, maxW, fontoffset, textPaint);
						textPaint.setStrikeThruText(true);
					} else
						canvas.drawText(drawArr, 0, len + 1, maxW, fontoffset, textPaint);
			        
			        textPaint.setStyle(Paint.Style.FILL);
			        textPaint.setColor(ProfileManager.getColor(1, true));
					canvas.drawText(drawArr, 0, len + 1, maxW, fontoffset, textPaint);
			        
					textPaint.setColor(ccolor);
					
				} else {
					canvas.drawText(drawArr, 0, len + 1, maxW, fontoffset, textPaint);
				}

				for (i = firstI; i <= lastI; i++) {
					maxW += item.width[i];
				}
				
			}
		}
		
		// Rounds to the nearest pixel, for example 12.6 becomes 13.
		return (int) (maxW + 0.5f);	
	}
	
	/**
	 * Picks a layout start near pos0. The paragraph start is used when it lies within 128 chars.
	 * Otherwise the backward search returns the first space or 0x8000-styled char that is less
	 * than 64 chars before pos0 (or at or past it). The forward search returns the first such char
	 * from pos0 on. Zero chars are skipped. If nothing is found before the end of the text, pos0
	 * is returned.
	 */
	private int getCorrectStartPoint(int pos0, boolean backward) {
		int ii = format.getNumParagraphByPoint(pos0);
		int ii1 = format.getStartPragarphByNum(ii);
		
		if (ii1 + 128 >= pos0) return ii1;

		if (!backward) 
			ii1 = pos0;
		
		int omax = format.getSize();
		if (backward) {				
			while (ii1 < omax) {
				ii = format.getTextBuffer_Text(ii1);
				// Arrays are re-fetched after every getTextBuffer_Text call, because it loads the
				// buffer that holds ii1. Its result is the end index within that buffer.
				text = format.getTextArray(0);
				styles = format.getStyleArray(0);
								
				// offset inside the current text buffer
				int i = ii1 & 0x3fff;
				// Buffers are 16384 chars long. For example, 20000 & 0x3fff = 3616.
				for (; i < ii; ii1++, i++) {
					if (text[i] == 0)
						continue;

					if ((styles[i] & 0x8000L) != 0) 
						if (pos0 - ii1 < 64) return ii1;

					if ((text[i] == ' ') && (pos0 - ii1 < 64)) return ii1;								
				}
			}
		} else {
			while (ii1 < omax) {
				ii = format.getTextBuffer_Text(ii1);
				text = format.getTextArray(0);
				styles = format.getStyleArray(0);
								
				int i = ii1 & 0x3fff;
				for (; i < ii; ii1++, i++) {
					if (text[i] == 0)
						continue;

					if ((styles[i] & 0x8000L) != 0) return ii1;

					if (text[i] == ' ') return ii1;								
				}
			}
		}
		return pos0;
	}

	/**
	 * Sizes the image at words.pos[i] and stores the halving count in style bits 36..40, setting
	 * 0x800000 when the image is usable. Without that bit, imageParam takes the noimage size.
	 * Depth 1 limits the height to an eighth of the free height.
	 */
	private void getImageSize(OneWord words, int i, int depth) {
		int pos0 = words.pos[i];
		int pheight0 = free_picture_height0;
		int pwidth0 = free_picture_width0;
		
		if (depth == 1) pheight0 >>= 3;
		
	    int oo = 0;

	    int img_pos = pos0;
	    // Clears the halving count and found bit left by any earlier layout pass.
	    words.style[i] &= ~0x1f000800000L;
	    AlImage aii = null;
	    
	    String imgName = format.getImageNameByPos(img_pos);
	    		
	    if (imgName != null)
	    	aii = format.getImageByName(imgName);
	    		
	    if (aii != null)
	    {
	    	// Types with high byte 0xff00 are treated as having no image.
	    	if ((aii.iType & 0xff00) == 0xff00) aii = null;
	    }
	    
	    if ((aii != null)) {
	    	
	    	// needScan is cleared before decoding, so a failed scan is not retried. Later calls
	    	// rely on aii.width, and -1 means the size is unknown.
	    	if (aii.needScan) {
	    		aii.needScan = false;
		    	InputStream ddd = null;
		    	boolean isStreamReady = false;
				
		    	if (!(isStreamReady = aii.isReadyStream())) {
		    		switch (aii.iType & 0xff00) {
					case 0x100: 	ddd = new MIMEInputStream(format, 
																			aii.positionS, 
																			aii.positionE);						
																	break;
												
					case 0x200: 	ddd = new MEMOInputStream(format, 
																			aii.positionS, 
																			aii.positionE);						
																	break;
												
					case 0x400: 	ddd = new HEXInputStream(format, 
																			aii.positionS,  
																			aii.positionE);
																	break;
					
					case 0x800:
											ddd = AlApp.main_resource.openRawResource(R.raw.pml_base64);						
					default:	
			    		break;
		    		}

		    		isStreamReady = aii.isAcceptedStream(false) && aii.fillStream(ddd) && aii.isReadyStream();
		    	}
		    	 
		    	if (ddd != null || isStreamReady) {
		    		
		    		try {
		    			BitmapFactory.Options options = new BitmapFactory.Options();
		    			// Only the bounds and MIME type are read; no pixels are allocated.
		    			options.inJustDecodeBounds = true;
		    			
		    			if (isStreamReady)
		    				BitmapFactory.decodeByteArray(aii.image_data, 0, aii.image_data.length, options);
		    			else if ((aii.iType & 0xff00) != 0x200)
		    				BitmapFactory.decodeStream(ddd, null, options);
		    			else 
		    				BitmapFactory.decodeByteArray(((MEMOInputStream)ddd).mem, 0, ((MEMOInputStream)ddd).memsz, options);
		    				
			    		if ((options.outMimeType != null) && (options.outHeight != -1) && (options.outWidth != -1))
			    		{
			    			
			    			imageParam.real_height = aii.height = options.outHeight;
			    			imageParam.real_width = aii.width = options.outWidth;
			    			words.style[i] |= 0x800000L;
			    			
	    					// The low byte becomes the decoded format: JPEG 1, BMP 2, PNG 3, GIF
	    					// 4. Any other type stays 0.
	    					aii.iType &= ~0xff;

			    			if (options.outMimeType.equalsIgnoreCase("image/jpeg"))
			    				aii.iType |= 1; 						
			    			else 
			    				if (options.outMimeType.equalsIgnoreCase("image/bmp"))
		    						aii.iType |= 2; 						
		    					else 
		    						if (options.outMimeType.equalsIgnoreCase("image/gif"))
		    							aii.iType |= 4; 						
		    						else 
		    							if (options.outMimeType.equalsIgnoreCase("image/png"))
		    								aii.iType |= 3; 												    				 
			    		}
		    		} catch (Exception e) {
		    			// On failure the found bit stays clear, so the placeholder is used.
		    			Log.e("read image error", Integer.toString(aii.positionS));
		    		}
		    	 }		    	 
	    	} else
			    	if (aii.width != -1) {
		    			imageParam.real_height = aii.height;
			    		imageParam.real_width = aii.width;
			    		words.style[i] |= 0x800000L;				    				    			
	    	}
	    }	
	    
	    if ((words.style[i] & 0x800000L) != 0) {
	    	imageParam.height = imageParam.real_height;
	    	imageParam.width = imageParam.real_width;

	    	// halve the image until it fits the free area
	    	while ((imageParam.height > pheight0) || (imageParam.width > pwidth0)) {
				imageParam.height >>= 1;
				imageParam.width >>= 1;
				oo++;
			}
	    	
			// Undoes one halving, then scales exactly to fit. For example, with 1600x1200 and a
			// 500x700 area, halving gives 400x300 with oo 2. Undoing one gives 800x600 with oo 1,
			// and k2 = min(700/600, 500/800) = 0.625 gives 500x375.
			if (picture_need_tune && (((words.style[i] & 0x200000000000L) != 0) || (oo != 0))) {
				if (oo > 0) {
					oo--;
					imageParam.height <<= 1;
					imageParam.width <<= 1;
				}
				
				float k2 = Math.min((float)pheight0 / (float)imageParam.height, (float)pwidth0 / (float)imageParam.width);
				imageParam.height = (int) (imageParam.height * k2);
				imageParam.width = (int) (imageParam.width * k2);					
			} else {							
				// A fixed enlargement applies only if the result still fits. Each doubling
				// threshold it passes removes one halving, so the stored bitmap keeps enough
				// resolution.
				if (picture_need_tuneK != 1.00f) {
					if ((imageParam.height * picture_need_tuneK) <= pheight0 && (imageParam.width * picture_need_tuneK) <= pwidth0) {
						imageParam.height *= picture_need_tuneK;
						imageParam.width *= picture_need_tuneK;
						
	 					if (oo > 0 ) oo--;
						if (oo > 0 && picture_need_tuneK > 2.00f) oo--;
						if (oo > 0 && picture_need_tuneK > 4.00f) oo--;
					} else if (picture_need_tune) {
						float k2 = Math.min((float)pheight0 / (float)imageParam.height, (float)pwidth0 / (float)imageParam.width);
						if (k2 > 1.1f) {			
							imageParam.height *= k2;
							imageParam.width *= k2;
									
	 						if (oo > 0) oo--;
							if (oo > 0 && k2 > 2.00f) oo--;
							if (oo > 0 && k2 > 4.00f) oo--;								
						}						
					}
				}
			}
		    
			// The halving field holds 5 bits (0..31). Beyond that, the image is treated as
			// missing.
			if (oo > 31) words.style[i] &= ~0x800000L;
			else {						
				words.style[i] |= (long)oo << 36;
			}
			
	    } 
	    
 	    if ((words.style[i] & 0x800000L) == 0) {
	    	imageParam.height = noimage.getHeight();
	    	imageParam.width = noimage.getWidth();
	    }							
	}
	
	/**
	 * Hit-tests (x, y) against a column, with oo px of tolerance on every side. Pass nn 0 checks
	 * body lines and pass 1 checks footnotes, which start at the bottom of the text area. m
	 * selects the target: 0 links (style 4), 1 images (0x800), 2 the word via getWordByPos, 3 word
	 * bounds for selection.
	 */
	private boolean getLinkFromColumn(AlLinkPressed ll, final int oleft, final int otop,
			final OnePage pageItem, final int x, final int y, final int oo, final int m) {
		int dtop = otop + pageItem.topMarg;
		
		boolean isFirst = true;
		int nn;
		float dleft;
		for (nn = 0; nn < 2; nn++) {
			
			for (int n = 0; n < pageItem.countItems; n++) {

				final OneItem item = pageItem.items.get(n);

					if ((nn == 0) ^ (item.isNote))
					{
						//footnotes
						if (nn == 1 && isFirst)	{
							dtop += pageItem.pageHeight - pageItem.textHeight - pageItem.topMarg + pageItem.notesShift;
							isFirst = false;
						}
						
						dleft = oleft + item.isLeft + item.isRed;
						dtop += item.height + item.base_line_up;
						
						for (int i = 0; i < item.count; i++) {
							switch (m) {
							case 0:
								if ((item.style[i] & 4L) != 0) {
									if ((x >= dleft - oo && x <= dleft + item.width[i] + oo) && (y >= dtop - item.base_line_up - oo && y <= dtop + item.base_line_down + oo)) {
									
										// Items with a negative pos have no source position. The
										// hit moves to the previous char, or two ahead if that one
										// is negative too.
										if (item.pos[i] < 0 && i > 0) {
											i--;
											if (item.pos[i] < 0 && i + 2 < item.count)
												i = i + 2;
										}
	
										ll.pos = item.pos[i];
										ll.res = 1;

										ll.lnk = format.getLinkNameByPos(item.pos[i]);
										if (ll.lnk != null)
											AlLinkPressed.getTypeLink(format, ll);
										
										return true;
									}
								}
								break;
							case 1:
								if ((item.style[i] & 0x800L) != 0) {
									if ((x >= dleft - oo && x <= dleft + item.width[i] + oo) && (y >= dtop - item.base_line_up - oo && y <= dtop + item.base_line_down + oo)) {
	
										ll.pos = item.pos[i];
										ll.res = 1;
										
										String imgName = format.getImageNameByPos(ll.pos);
										if (imgName != null)
											saveImage2File0(format, imgName, null, ll);
										
										return true;
									}
								}
								break;
							case 2:
								if (item.isNote || (item.pos[i] < 0)) break;

								if ((x >= dleft - oo && x <= (dleft + item.width[i] + oo)) && (y >= dtop - item.base_line_up - oo && y <= dtop + item.base_line_down + oo)) {
									ll.pos = item.pos[i];
									ll.res = 1;
									String word = format.getWordByPos(ll);
									if (word != null && word.length() > 0) {																				
										ll.res = 5;
										ll.lnk = word;
										
										return true;
									} else
										return false;
								}
								break;
							case 3:

								if (item.isNote || (item.pos[i] < 0)) break;
								if (item.text[i] == 0x00A0) break;

								if ((x >= dleft - oo && x <= (dleft + item.width[i] + oo)) && (y >= dtop - item.base_line_up - oo && y <= dtop + item.base_line_down + oo)) {
									ll.pos = item.pos[i];
									ll.res = 6;
									ll.word_start0 = ll.word_end0 = item.pos[i];

									// extend the selection to the whole word around the touched char
									if (!AlSymbols.isChineze(item.text[i])) {
										for (int j = i - 1; j >= 0; j--) {
											if (item.text[j] == 0x20 || item.text[j] == 0x00A0 || item.pos[j] < 0 ||
													AlSymbols.isChineze(item.text[j])) break;											
											if (ll.word_start0 > item.pos[j]) ll.word_start0 = item.pos[j];
											if (ll.word_end0 < item.pos[j]) ll.word_end0 = item.pos[j];
										}
										for (int j = i + 1; j < item.count; j++) {
											if (item.text[j] == 0x20 || item.text[j] == 0x00A0 || item.pos[j] < 0 ||
													AlSymbols.isChineze(item.text[j])) break;																						
											if (ll.word_start0 > item.pos[j]) ll.word_start0 = item.pos[j];
											if (ll.word_end0 < item.pos[j]) ll.word_end0 = item.pos[j];
										}
									}
									
									return true;
								}
								break;
							}
	
							dleft += item.width[i];
						}
	
						dtop += item.base_line_down + item.interline;
					}

		    }
			
		}
		return false;
	}

	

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
                    // others ARGB_4444. Bit 0x4000 of the paint flags overrides both with ARGB_8888
                    // and also turns dithering on.
                    switch (ais.iType & 0xFF) {
                        case 1:
                        case 2:

                            decodeOptions.inPreferredConfig = (PrefManager.getInt(R.string.a_large) & 16384) != 0 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                            break;
                        default:

                            decodeOptions.inPreferredConfig = (PrefManager.getInt(R.string.a_large) & 16384) != 0 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444;
                            break;
                    }
                }
                decodeOptions.inDither = (PrefManager.getInt(R.string.a_large) & 16384) != 0;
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
        final int newLength = item.realLength << 1;

        char[] tmp_text = new char[newLength];
        System.arraycopy(item.text, 0, tmp_text, 0, item.realLength);
        item.text = tmp_text;

        long[] tmp_style = new long[newLength];
        System.arraycopy(item.style, 0, tmp_style, 0, item.realLength);
        item.style = tmp_style;

        int[] tmp_pos = new int[newLength];
        System.arraycopy(item.pos, 0, tmp_pos, 0, item.realLength);
        item.pos = tmp_pos;

        float[] tmp_width = new float[newLength];
        System.arraycopy(item.width, 0, tmp_width, 0, item.realLength);
        item.width = tmp_width;

        item.realLength = newLength;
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

	static private final void prepareColumn(OnePage page, AlFontParameters fontParam, int isred, int SNW, boolean textCritical) {

		int countitems = page.countItems;

		if (CustomAnimate.needASSlideCalc()) {
			OneItem oit = page.items.get(page.countItems);
			if (oit != null && oit.count > 0 && oit.pos[0] >= page.end_position0) {
				if (!ProfileManager.classicFirstLetter || oit.isEnd || (oit.style[0] & 0x800000000L) == 0) {
					countitems++;
				}
			}
		}

		// cleared when the page holds a single centered special line
		boolean asSingleInfo = true;

		for (int i = 0; i < countitems; i++) {
			OneItem oit = page.items.get(i);

			if (oit.isPrepare);
			else {
				oit.isPrepare = true;

				int LEN = oit.count;
				if (oit.spaceAfterHyph0 != 0) {
					oit.textWidth -= oit.spaceAfterHyph0;
					oit.spaceAfterHyph0 = 0;
				}

				// lines next to a drop letter take the drop letter's height
				if (ProfileManager.classicFirstLetter && oit.height < 0) {
					OneItem prev = null;
					for (int j = i - 1; j >= 0; j--) {
						if (!page.items.get(j).isNote) {
							prev = page.items.get(j);
							break;
						}
					}
					if (prev != null && (prev.style[0] & 0x800000000L) != 0) {
						prev.base_line_down -= fontParam.height + oit.interline;
						oit.height += fontParam.height + oit.interline;
					}
				}

				int markCount = 0;
				int ss = 0;
				for (int j = 0; j < LEN; j++) {
					if (oit.text[j] >= ' ')
						ss++;
					if (oit.text[j] == '\u0003')
						markCount++;
				}

				if (markCount > 0) {
					if (ss == 0 && markCount == 1) {
						OneItem prev = null;
						if (oit.count == 1 && ProfileManager.classicFirstLetter) {
							for (int j = i - 1; j >= 0; j--) {
								if (!page.items.get(j).isNote) {
									prev = page.items.get(j);
									break;
								}
							}
						}
						if (prev != null && (prev.style[0] & 0x800000000L) != 0) {
							if (oit.width[0] > oit.allWidth) {
								oit.width[0] = oit.allWidth;
								oit.textWidth = oit.allWidth;
							}
						} else {
							oit.justify = 0x300000000L;
							oit.allWidth += oit.isRed + oit.isLeft + oit.isRight;
							oit.isLeft = 0;
							oit.isRed = 0;
							oit.isRight = 0;
							if (page.countItems == 1) {
								if (page.pageHeight > page.textHeight)
									oit.height += (page.pageHeight - page.textHeight) >> 1;
								asSingleInfo = false;
							}
						}
					} else if (page.countItems == 1) {
						asSingleInfo = false;
					}
				}

				boolean is_anb = false;
				for (int j = 0; j < LEN; j++) {
					if (AlSymbols.isArabic(oit.text[j])) {
						is_anb = ArabicReverse.scanArabic(oit, page.arabicItem);
						break;
					}
				}

				if (ProfileManager.getFontSpace(0) != 1.f && (oit.isEnd || oit.justify != 0L || !PrefManager.getScreenFlag(65536))) {
					int nnn = 0;
					for (int j = 0; j < LEN; j++) {
						if (oit.text[j] == 0x20 && (oit.style[j] & 0x7000000L) == 0)
							nnn++;
					}

					if (nnn != 0) {
						float szspc = ((oit.allWidth - oit.textWidth) / nnn);
						for (int j = 0; j < LEN; j++) {
							if (oit.text[j] == 0x20 && (oit.style[j] & 0x7000000L) == 0) {
								float szspc1 = (oit.width[j] / ProfileManager.getFontSpace(0) - oit.width[j]);

								if (szspc1 > szspc) {
									oit.width[j] += szspc;
									oit.textWidth += szspc;
								} else {
									oit.width[j] += szspc1;
									oit.textWidth += szspc1;
								}
							}
						}
					}
				}

				// centered lines with this style and several words are justified instead
				int ccc = 0;
				if (LEN > 0 && oit.justify == 0x300000000L && ((oit.style[0] & 0x420000000000L) == 0x420000000000L) && !oit.isEnd) {
					int gg = 0;
					for (int j = 0; j < LEN; j++)
						if (oit.text[j] == 0x20) gg++;
					if (gg >= 2) {
						oit.justify = 0;
						ccc = 1;
					}
				}

				if (oit.justify == 0)
				{
					if (oit.count > 0 && ((oit.style[0] >> 60) & 15) == 0) {
						int tmp = Character.getType(oit.text[0]);

						if (tmp == Character.START_PUNCTUATION || tmp == Character.INITIAL_QUOTE_PUNCTUATION) {
							oit.allWidth += isred;
							oit.isLeft -= isred;
						}
					}

					if (ccc == 0 && !PrefManager.getScreenFlag(65536))
						continue;

					if (oit.isEnd) {
						if (is_anb) {
							int Z = (int) (oit.allWidth - oit.textWidth);
							oit.isLeft += Z;
							if (oit.isStart)
								oit.isLeft -= oit.isRed;
						}
						continue;
					}

					int ZZ = 0;

					if (textCritical) {
						for (int j = 0; j < LEN; j++) {
							if (oit.text[j] == 0x20 || AlSymbols.isChineze(oit.text[j])) {
								ZZ++;
							}
						}
					} else {
						for (int j = 0; j < LEN; j++) {
							if (oit.text[j] == 0x20) {
								ZZ++;
							}
						}
					}

					if (ZZ <= 0) {
						// no spaces: spread the free width over CJK characters
						if (textCritical) {
							int cjk = 0;
							for (int j = 0; j < LEN; j++) {
								if (AlSymbols.isChineze(oit.text[j]))
									cjk++;
							}
							if (cjk > 0) {
								int rest = (int) (oit.allWidth - oit.textWidth);
								for (int j = 0; j < LEN; j++) {
									if (AlSymbols.isChineze(oit.text[j])) {
										int add = rest / cjk;
										cjk--;
										if (add > 0) {
											oit.width[j] += add;
											rest -= add;
											if (j == 0 || (oit.style[j - 1] & 0x10000000000000L) == 0)
												oit.style[j] |= 0x10000000000000L;
										}
									}
								}
							}
						}
						continue;
					}

					// trailing punctuation may hang into the margin
					int nnn = Character.getType(oit.text[LEN - 1]);
					if (nnn == Character.DASH_PUNCTUATION || nnn == Character.END_PUNCTUATION) {
						oit.textWidth -= SNW;
					}
					else if (nnn == Character.OTHER_PUNCTUATION) {
						switch (oit.text[LEN - 1]) {
							case '!':
							case '"':
							case '\'':
							case '*':
							case ',':
							case '.':
							case ':':
							case ';':
							case '\u037e':
							case '\u2022':
							case '\u2023':
							case '\u2024':
							case '\u2025':
							case '\u2026':
							case '\u2027':
								oit.textWidth -= SNW;
								break;
							default:
								break;
						}
					}
					else if (nnn == Character.FINAL_QUOTE_PUNCTUATION) {
						oit.textWidth -= SNW;
					}

					int rest = (int) (oit.allWidth - oit.textWidth);

					for (int j = 0; j < LEN; j++) {
						char ch = oit.text[j];
						if (ch == 0x20) {
							int ubx = rest / ZZ;
							oit.width[j] += ubx;
							ZZ--;
							rest -= ubx;
						}
						else if (textCritical && AlSymbols.isChineze(ch)) {
							int ubx = rest / ZZ;
							oit.width[j] += ubx;
							ZZ--;
							rest -= ubx;
							if (j == 0 || (oit.style[j - 1] & 0x10000000000000L) == 0)
								oit.style[j] |= 0x10000000000000L;
						}
					}

					if (is_anb && oit.isStart)
						oit.isLeft -= oit.isRed;
				}
				else if (oit.justify == 0x300000000L)
				{
					int nnn = (int) (oit.allWidth - oit.textWidth) >> 1;
					oit.isLeft += nnn;
				}
				else if (oit.justify == 0x200000000L)
				{
					int nnn = Character.getType(oit.text[oit.count - 1]);
					if (nnn == Character.DASH_PUNCTUATION || nnn == Character.END_PUNCTUATION) {
						oit.isLeft += SNW;
					} else if (nnn == Character.OTHER_PUNCTUATION) {
						switch (oit.text[LEN - 1]) {
							case '!':
							case '"':
							case '\'':
							case '*':
							case ',':
							case '.':
							case ':':
							case ';':
							case '\u037e':
								oit.textWidth -= SNW;
								break;
							default:
								break;
						}
					} else if (nnn == Character.FINAL_QUOTE_PUNCTUATION) {
						oit.isLeft += SNW;
					}

					int shift = (int) (oit.allWidth - oit.textWidth);
					oit.isLeft += shift;
				}
				else if (oit.justify == 0x100000000L) {
					int nnn = Character.getType(oit.text[0]);
					if ((nnn == Character.START_PUNCTUATION) || (nnn == Character.INITIAL_QUOTE_PUNCTUATION)) {
						oit.isLeft -= isred;
					}
				}
			}
		}

		page.overhead = 0;

		if (CustomAnimate.needASSlideCalc()) {
			OneItem oit = page.items.get(page.countItems);
			if (oit != null && oit.count > 0 && oit.pos[0] >= page.end_position0) {
				if (!ProfileManager.classicFirstLetter || oit.isEnd || (oit.style[0] & 0x800000000L) == 0) {
					page.overhead = page.pageHeight - page.textHeight;
				}
			}
		} else if (PrefManager.getScreenFlag(131072) && asSingleInfo && !page.notePresent) {
			int spl = page.pageHeight - page.textHeight;

			int bv = 0;
			for (int ij = 1; ij < countitems; ij++) {
				OneItem ij1 = page.items.get(ij);
				if (!ij1.isNote && (ij1.count > 0))
					bv = ij1.interline;
			}
			if (bv < 0)
				spl += bv;

			if ((spl > 0) && ((spl >> 1) <= (fontParam.height >> 1))) {
				int topspecialidx = 0;
				int COUNT = 0;

				for (int oi = 1; oi < countitems; oi++) {
					OneItem oit = page.items.get(oi);
					if (oit.count > 0) {
						if ((oit.style[0] & 0x6000L) != 0) {
							if (oit.isStart) topspecialidx++;
						} else if (oit.isStart) COUNT++;
					}
				}

				// extra paragraph spacing grows with screen density
				int paraSpacing = 3;
				if (AlApp.main_metrics.densityDpi < 240) paraSpacing--;
				if (AlApp.main_metrics.densityDpi >= 320) paraSpacing++;
				if (AlApp.main_metrics.densityDpi >= 480) paraSpacing++;
				if (AlApp.main_metrics.densityDpi >= 640) paraSpacing++;

				while ((paraSpacing > 0) && ((COUNT * paraSpacing) >= spl))
					paraSpacing--;

				if ((COUNT * paraSpacing) < spl)
					for (int oi = 1; oi < countitems; oi++) {
						OneItem oit = page.items.get(oi);
						if (!oit.isNote && (oit.count > 0) && ((oit.style[0] & 0x6000L) == 0) && oit.isStart) {
							oit.height += paraSpacing;
							spl -= paraSpacing;
						}
					}

				if (topspecialidx != 0) {
					int spl1 = spl / topspecialidx;
					for (int oi = 1; oi < countitems; oi++) {
						OneItem oit = page.items.get(oi);
						if (!oit.isNote && (oit.count > 0) && ((oit.style[0] & 0x6000L) != 0) && oit.isStart) {
							oit.height += spl1;
							spl -= spl1;
							topspecialidx--;

							if (topspecialidx != 0)
								spl1 = spl / topspecialidx;
						}
					}
				}
			}


			if ((spl >> 1) <= (fontParam.height >> 1)) page.topMarg = spl >> 1;
		}
	}


	private void readAllOptions(AlView al_view) {

		int ii;

		if ((AlApp.isDevice0() != 3) && (AlApp.isDevice0() != 8)
				&& (AlApp.isDevice0() != 0)) {
			isChinezeLocal = false;
		} else {
			isChinezeLocal = (AlApp.main_lang != null) && AlApp.main_lang.contentEquals("zh");
		}

		switch (ProfileManager.isTwoColumn()) {
		case 1:
			twoPage = true;
			break;
		case 2:
			twoPage = (width > height);
			break;
		default:
			twoPage = false;
			break;
		}

		// Bit 0x800000000 is always set here, and getCoordinates4Wave2Pages tests the same bit on
		// the item before.
		fletter_mask0 = 0x800000000L | (0xc01f0f7800000L & PrefManager.getStyle(11));

		if (ProfileManager.classicFirstLetter) {
			fletter_mask0 = fletter_mask0 & 0x1f8f7000000L;
			fletter_mask0 = fletter_mask0 | (0xc000000800000L & PrefManager.getStyle(15));
			fletter_mask1 = PrefManager.getStyle(15);
		} else {
			fletter_mask1 = PrefManager.getStyle(11);
		}

		fletter_mask1 = fletter_mask1 & 3L;

		style_notes = PrefManager.getStyle(12);
		style_titlenotes = PrefManager.getStyle(0) & 0x1f000000000L;

		fletter_colored = (PrefManager.getInt(2131624588) & 8) == 0;

		marginL = ProfileManager.getMarg(0);
		marginT = ProfileManager.getMarg(1);
		marginR = ProfileManager.getMarg(2);
		marginB = ProfileManager.getMarg(3);

		int shortSide = Math.min(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels);

		if (marginL < 0) {
			// A negative margin is a percentage of the shorter screen side, halved per column in
			// two-column mode: -5 on a 1080 side gives 54, or 27 with two columns.
			marginL = marginL * -1 * shortSide / (twoPage ? 200 : 100);
		}

		if (marginT < 0) {
			marginT = marginT * -1 * shortSide / 100;
		}

		if (marginR < 0) {
			marginR = marginR * -1 * shortSide / (twoPage ? 200 : 100);
		}

		if (marginB < 0) {
			marginB = marginB * -1 * shortSide / 100;
		}

		// In two-column mode the right margin is at least 10 dp, and it is also the gap between
		// the columns.
		if (twoPage && (marginR < 10 * AlApp.main_metrics.density)) {
			marginR = (int) (10 * AlApp.main_metrics.density);
		}

		picture_need_tune = (PrefManager.getInt(2131624594) & 0x2) == 0;

		// Bits 28 to 30 pick a picture scale from 1 to 3 in steps of 0.5, and any other value
		// gives 1.
		switch ((PrefManager.getInt(2131624594) >> 28) & 7) {
		case 1:
			picture_need_tuneK = 1.5f;
			break;
		case 2:
			picture_need_tuneK = 2f;
			break;
		case 3:
			picture_need_tuneK = 2.5f;
			break;
		case 4:
			picture_need_tuneK = 3f;
			break;
		default:
			picture_need_tuneK = 1f;
			break;
		}

		keepOneItem = ((PrefManager.getInt(2131624594) & 0x00100000) != 0);

		u301mode = (PrefManager.getInt(2131624594) >> 17) & 3;
		// Only indexes 0 to 6 are measured, and entries 0 and 3 of interFI0 are then overwritten
		// with 8 and 9.
		for (ii = 0; ii < 7; ii++) {

			AlFont.modifyPaint(textPaint, -1L, ((long) ii) << 24, fontParam, false);
			interFI0[ii] = ProfileManager.getFontInter(ii);

			interFH_0[ii] = fontParam.base_line_down + fontParam.base_line_up;
			interFH_1[ii] = fontParam.base_line_down;
			interFH_2[ii] = fontParam.base_line_up;
		}
		interFI0[8] = ProfileManager.getFontInter(8);
		interFI0[9] = ProfileManager.getFontInter(9);
		interFI0[10] = ProfileManager.getFontInter(10);
		interFI0[0] = interFI0[8];
		interFI0[3] = interFI0[9];

		// The paint is reset to style 0, matching old_style.
		AlFont.modifyPaint(textPaint, -1L, 0L, fontParam, false);
		old_style = 0;

		if (isChinezeLocal) {
			while (true) {
				// Each pass takes one pixel off each side until the free width is within 2 of a
				// multiple of twice the space width.
				free_picture_width0 = (width >> (twoPage ? 1 : 0)) - marginL - marginR - 1;
				if ((int) (free_picture_width0 % (fontParam.space_width_standart * 2)) >= 2) {
					marginL++;
					marginR++;
				} else {
					break;
				}
			}
		}

		free_picture_width0 = (width >> (twoPage ? 1 : 0)) - marginL - marginR - 1;
		free_picture_height0 = height - marginT - marginB - 3;

		reservHeight0 = fontParam.def_reserv;

		int tmp = PrefManager.getInt(2131624654);

		redLineV = (tmp >> 8) & 0xff;
		redParV = tmp & 0xff;

		redLine = (tmp >> 16) & 0xff;
		// A value of 200 or more is a percent of the free width, 100 to 199 is a count of standard
		// spaces, and below 100 is pixels: 205 on a 1000 px width gives 50.
		if (redLine >= 200)
			redLine = (int) (free_picture_width0 * (redLine - 200) / 100.0f);
		else if (redLine >= 100)
			redLine = (int) (fontParam.space_width_standart * (redLine - 100));
		// The first-line indent is capped at a tenth of the free width.
		if (redLine > (free_picture_width0 * 0.1f))
			redLine = (int) (free_picture_width0 * 0.1f);
		if (isChinezeLocal)
			redLine = redLine * 2;

		redList = (int) (fontParam.space_width_standart * (isChinezeLocal ? 4 : 3));

		redStyle1 = (tmp >> 24) & 0xff;
		if (redStyle1 >= 200)
			redStyle1 = (int) (free_picture_width0 * (redStyle1 - 200) / 100.0f);
		else if (redStyle1 >= 100)
			redStyle1 = (int) (fontParam.space_width_standart * (redStyle1 - 100));
		// A zero or negative result becomes 1 pixel.
		if (redStyle1 <= 0)
			redStyle1 = 1;

		tmp = PrefManager.getInt(2131624655);
		summRedV = (tmp & 0x80) != 0;
		redStyle2 = (tmp >> 16) & 0xff;
		if (redStyle2 >= 200)
			redStyle2 = (int) (free_picture_width0 * (redStyle2 - 200) / 100.0f);
		else if (redStyle2 >= 100)
			redStyle2 = (int) (fontParam.space_width_standart * (redStyle2 - 100));
		if (redStyle2 <= 0)
			redStyle2 = 1;

		redStyle3 = (tmp >> 24) & 0xff;
		if (redStyle3 >= 200)
			redStyle3 = (int) (free_picture_width0 * (redStyle3 - 200) / 100.0f);
		else if (redStyle3 >= 100)
			redStyle3 = (int) (fontParam.space_width_standart * (redStyle3 - 100));
		if (redStyle3 <= 0)
			redStyle3 = 1;

		redStyleV = (tmp >> 8) & 0xff;

		if ((PrefManager.getScreenFlag(8388608)) && !isChinezeLocal) {
			// The offset is the smaller of the margin and hyph_width / 2.5, rounded, and it is 0
			// when the screen flag is off or in Chinese layout.
			vikluchL = (int) ((marginL > (fontParam.hyph_width / 2.5) ? (fontParam.hyph_width / 2.5) : marginL) + 0.5);
			vikluchR = (int) ((marginR > (fontParam.hyph_width / 2.5) ? (fontParam.hyph_width / 2.5) : marginR) + 0.5);
		} else {
			vikluchL = 0;
			vikluchR = 0;
		}

		int ll = getMarginLeft();
		int rr = getMarginRight(true);

		AlApp.setHeaderMargins0(ll, (PrefManager.getInt(2131624594) & 0x00000008) != 0 ? 1 : 0, rr,
				(PrefManager.getInt(2131624594) & 0x00000020) != 0 ? 1 : 0);

		String s = "\u0428 .\u0430\u043d\u0433\u0439";
		// This is the average advance of one character of the sample string at the base font.
		float avgCharWidth = (textPaint.measureText(s, 0, s.length()) + 0.5f) / s.length();

		// A non-positive line height falls back to one line; the estimate is lines per page times
		// characters per line at 88 percent fill.
		aPageSize = (fontParam.base_line_down + fontParam.base_line_up
				+ interFH_0[0] * interFI0[8] / 20) > 0
						? ((height - marginT - marginB) / (fontParam.base_line_down + fontParam.base_line_up
								+ interFH_0[0] * interFI0[8] / 20))
						: 1;

		aPageSize = aPageSize * (int) (((width >> (twoPage ? 1 : 0)) - marginL - marginR) / avgCharWidth * 88f / 100f);

		if (twoPage) {
			aPageSize = aPageSize * 2;
		}

		// (re)create the page bitmaps when the screen grew or they are missing
		if (((width > btmW) || (height > btmH) || (btmC[0] == null) || (btmC[1] == null)) && (width != 0)) {

			btmC[0] = null;
			btmC[1] = null;
			btmC[2] = null;
			if (btm[0] != null) {
				btm[0].recycle();
				btm[0] = null;
			}
			if (btm[1] != null) {
				btm[1].recycle();
				btm[1] = null;
			}
			if (btm[2] != null) {
				btm[2].recycle();
				btm[2] = null;
			}

			// The old bitmaps are recycled and released before the new full-screen ARGB_8888 pair
			// is allocated, so both pairs are never held at once.
			System.gc();
			try {
				al_view.activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(AlApp.main_metrics);

				// Width and height are rounded up to a multiple of 4 and are never smaller than
				// the display metrics: 1081 + 3 = 1084 masks to 1084, and 1080 stays 1080.
				int newW = (Math.max(AlApp.main_metrics.widthPixels, width) + 3) & ~3;
				int newH = (Math.max(AlApp.main_metrics.heightPixels, height) + 3) & ~3;

				btm[0] = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
				btm[1] = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);

				// btmW and btmH change only when both bitmaps exist, so a failed allocation is
				// retried on the next call.
				if ((btm[0] != null) && (btm[1] != null)) {
					btmC[0] = new Canvas(btm[0]);
					btmC[0].drawColor(0xFFFFFF);
					btmC[1] = new Canvas(btm[1]);
					btmC[1].drawColor(0xFFFFFF);
					btmW = newW;
					btmH = newH;
				}
			} catch (Exception e) {
				btm[0] = null;
				btmC[0] = null;
				btm[1] = null;
				btmC[1] = null;
				btm[2] = null;
				btmC[2] = null;
			}
		}
	};

	private void recalcColumn(int usefull_width, int usefull_height, OnePage page, int start_position, int section_offset) {

		int i = 0, true_slide;
		boolean next_add_position = false;

		page.countItems = 0;
		page.items.get(0).count = 0;
		page.selectEnd = -1;
		page.selectStart = -1;
		page.pageHeight = usefull_height;
		if(CustomAnimate.needASSlideCalc()) {
			true_slide = -page.overhead;
			page.textHeight = true_slide;
			page.topMarg = true_slide;
		} else {
			page.textHeight = 0;
			page.topMarg = 0;
		}
		
		page.notePresent = false;
		page.notesShift = 0;
		
		currentWord.need_flags = 0;
		currentWord.count = 0;

		 if (interFI0[0] < 0) {
			 // A negative interline shifts the notes by half the base line height.
			 page.notesShift = page.notesShift = interFH_0[0] >> 1;
		 }

		int space1 = start_position;
		final int ll = format.getSize();

		while (space1 < ll) {

			int levelPage = format.getTextBuffer_Text(space1);
			text = format.getTextArray(0);
			styles = format.getStyleArray(0);

			// levelText is the offset of space1 inside its 16384-character block.
			int levelText = space1 - (space1 & ~0x3fff);

			while (levelText < levelPage) {

				char ccc = text[levelText];

				if (ccc != 0) {

					// A character with style bit 0x8000 flushes the pending word and then makes
					// one more addWord call.
					if ((styles[levelText] & 0x8000L) != 0) {
						if (currentWord.count > 0) {
							if (addWord(currentWord, page, usefull_width, section_offset)) {
								// addWord returning true means the page is full, so layout stops
								// at once.
								return;
							}

							next_add_position = true;
						}
						if (next_add_position) {
							if (addWord(currentWord, page, usefull_width, section_offset)) {
								return;
							}
							next_add_position = false;
						}
					}

					// 12288 is the ideographic space, so it separates words like an ordinary
					// space.
					if ((ccc == 32) || (ccc == 12288)) {
						if (currentWord.count != 0) { //пробелы, если слово закончилось
							if (addWord(currentWord, page, usefull_width, section_offset)) {
								return;
							}
							next_add_position = true;
						}
					} else if (((char) 769 == ccc) && (currentWord.count > 0) && (u301mode != 0)) { // удар
						if (2 != u301mode) {
							currentWord.style[currentWord.count - 1] = currentWord.style[currentWord.count - 1]
									^ 3;
						}
					} else {
						currentWord.text[currentWord.count] = ccc;
						currentWord.style[currentWord.count] = styles[levelText];
						currentWord.pos[currentWord.count] = space1;
						currentWord.count = currentWord.count + 1;
						// Words are split at 384 characters, with need_flags bit 2 set only for
						// that one addWord call.
						if (currentWord.count >= 384) {
							currentWord.need_flags |= 2;
							if (addWord(currentWord, page, usefull_width, section_offset)) {
								return;
							}
							currentWord.need_flags &= ~2;
							next_add_position = true;
						}
					}

				}
				levelText++;
				space1++;
			}
		}


		if (currentWord.count > 0) {
			addWord(currentWord, page, usefull_width, section_offset);
		}
		// The extra call with an empty word returning false means the text ran out before the page
		// filled, so the page ends at the text size.
		if (!addWord(currentWord, page, usefull_width, section_offset)) {
			i = ll;
			page.end_position0 = i;
		}
	}

	private final void standartCalc(boolean isDraw) {
		notesCounter++;

		if (!twoPage) {
			int tmp0 = 0;
			// Slide animation lays out over the full height without top or bottom margins.
			if(CustomAnimate.needASSlideCalc()) {
				tmp0 = width - marginR - marginL;
				recalcColumn(tmp0, height, firstPage,start_point, 0);
				if (isDraw) {
					prepareColumn(firstPage, fontParam, vikluchL, vikluchR, isChinezeLocal);
				}
			} else {
				tmp0 = width - marginR - marginL;
				recalcColumn(tmp0, height - marginB - marginT, firstPage,start_point, 0);
				if (isDraw) {
					prepareColumn(firstPage, fontParam, vikluchL, vikluchR, isChinezeLocal);
				}
			}
		} else {
			recalcColumn((width >> 1) - marginR - marginL, height - marginB - marginT, firstPage, start_point, 0);
			if (isDraw) {
				prepareColumn(firstPage, fontParam, vikluchL, vikluchR, isChinezeLocal);
			}
			// The right column starts where the left one ended, so the left column must be laid
			// out first.
			recalcColumn((width >> 1) - marginR - marginL, height - marginB - marginT, rightPage, firstPage.end_position0, 0);
			if (isDraw) {
				// The side offsets are swapped for the right column.
				prepareColumn(rightPage, fontParam, vikluchR, vikluchL, isChinezeLocal);
			}
		}

	}

	public final void DrawNeedBitmap() {
		if (btmC[btm_active] == null)
			return;

		if(CustomAnimate.needSelfDrawGet(3)) {
			// The bitmap is cleared to transparent before the page is redrawn.
			btmC[btm_active].drawColor(0, PorterDuff.Mode.CLEAR);

			if ((AlApp.getScreenMode() == 0) && (AlApp.main_activity != null)
					&& (AlApp.main_activity.view != null)) {
				if ((PrefManager.getInt(2131624580) & 1) == 0) {
					int bs0 = AlApp.ourInstance.button_size;
					if (DeviceInfo.currentDevice.IsSmallScreen())
						bs0 >>= 1;

					int indent = (int) (4 * AlApp.main_metrics.density);

					int ii = getIsBookmark();
					bookmarkPaint.setColor(0xffb0b0b0);
					bookmarkPaint.setStrokeWidth(4);

					if (ii != -1) {
						btmC[btm_active].drawLine(width - indent - bs0, indent, width - indent - bs0, indent + bs0,
								bookmarkPaint);
						btmC[btm_active].drawLine(width - indent - bs0, indent + bs0, width - indent, indent + bs0,
								bookmarkPaint);
					} else {
						btmC[btm_active].drawLine(width - indent - bs0, indent, width - indent, indent, bookmarkPaint);
						btmC[btm_active].drawLine(width - indent, indent, width - indent, indent + bs0, bookmarkPaint);
					}
					// The diagonal is drawn whether or not a bookmark exists.
					btmC[btm_active].drawLine(width - indent - bs0, indent, width - indent, indent + bs0, bookmarkPaint);

				}
			}
		}

		if (!twoPage) {
			if(CustomAnimate.needSelfDrawGet(3)) {

				markPage(firstPage);
				if (CustomAnimate.needASSlideCalc()) {
					drawColumn(btmC[btm_active], marginL, 0, firstPage);
				} else {
					drawColumn(btmC[btm_active], marginL, marginT, firstPage);
				}
				CustomAnimate.needSelfDrawDec(2);
			}
		} else {

			if(CustomAnimate.needSelfDrawGet(3)) {
				markPage(firstPage);
				drawColumn(btmC[btm_active], marginL, marginT, firstPage);
				CustomAnimate.needSelfDrawDec(1);
			}
			if(CustomAnimate.needSelfDrawGet(2)) {
				markPage(rightPage);
				drawColumn(btmC[btm_active], (width >> 1) + marginR, marginT, rightPage);
				CustomAnimate.needSelfDrawDec(1);
			}
		}

		if(CustomAnimate.needSelfDrawGet(1)) {
			int matrix = ProfileManager.getGamma();
			// A gamma of 100 leaves the pixels untouched.
			if (matrix != 100) {
				Gamma.resetCnt();

				int tmpl = btm[btm_active].getWidth();
				int tmphh = btm[btm_active].getHeight();

				// One row buffer is reused and is reallocated only when the bitmap width changes.
				if ((gammaPixels == null) || (gammaPixels.length != tmpl)) {
					gammaPixels = new int[tmpl];
				}

				int jj = 0;
				while (jj < tmphh) {

					btm[btm_active].getPixels(gammaPixels, 0, tmpl, 0, jj, tmpl, 1);
					Gamma.gammaShell0(gammaPixels, matrix);
					btm[btm_active].setPixels(gammaPixels, 0, tmpl, 0, jj, tmpl, 1);

					jj++;
				}
			}
			CustomAnimate.needSelfDrawDec(1);
		}

	}
	
	
	public final void drawText(AlView al_view, Canvas _canvas) {
		setRecalc(al_view, 0, -1);
		if (btmC[btm_active] != null) {
			_canvas.drawBitmap(btm[btm_active], 0, 0, null);
		}
	}

	public final int getAllItemCount(int ycc) {
		switch (ycc) {
		case 0:
			return firstPage.countItems;
		default:
			// Outside two-column mode any page other than 0 has no items.
			if(!twoPage)
				break;
			return rightPage.countItems;
		}
		return 0;
	}

	public final void getCoordinates4Wave2(int[] ymar, int page) {
		switch (page) {
		case 0:
			getCoordinates4Wave2Pages(ymar, firstPage, marginT, height - marginB);
			break;
		default:

			if(!twoPage)
				break;
			getCoordinates4Wave2Pages(ymar, rightPage, marginT, height - marginB);
			break;
		}
	}

	public final void getCoordinates4Wave2Pages(int[] ymar, OnePage page, int start_of_page, int end_of_page) {

		int shift = start_of_page + page.topMarg, i = 1, jj = 0, tmp;
		OneItem cur, prev = null;

		// Text items are placed in the first pass and notes in the second, so ymar holds text
		// bottoms first and then note bottoms; it needs countItems entries.
		for (int ttt = 0; ttt < 2; ttt++) {
			for (int i0 = 0; i0 < page.countItems; i0++) {
				cur = page.items.get(i0);
				if (ttt == 0) {
					if (cur.isNote) {
						continue;
					}
				} else {
					if (cur.isNote) {
						if (i != 0) {
							i = 0;
							// The first note jumps past the unused space below the text.
							shift += page.pageHeight - page.textHeight - page.topMarg + page.notesShift;
						}
					} else
						continue;
				}
				shift += cur.height + cur.base_line_up;
				shift += cur.base_line_down;
				ymar[jj] = shift;
				shift += cur.interline;
				if (ProfileManager.classicFirstLetter && (!cur.isStart) && (!cur.isNote)) {
					for (tmp = i0 - 1; tmp >= 0; tmp--)
						if (!page.items.get(tmp).isNote) {
							prev = page.items.get(tmp);
							break;
						}
					// A line after a first-letter line copies its bottom onto the previous entry,
					// because the first letter spans both lines.
					if (((prev != null) && (prev.style[0] & 0x800000000L) != 0)) {
						ymar[jj - 1] = ymar[jj];
					}
				}
				jj += 1;
			}

		}
	}

	public final int getEndPoint() {
		// An empty layout reports the start point as its end.
		if (firstPage.countItems > 0) {
			return twoPage ? rightPage.end_position0 : firstPage.end_position0;
		}
		return start_point;
	}

	public int getH() {
		return height;
	}

	/**
	 * Returns stopPos of the first marker starting on the visible page, or -1 when there is none.
	 */
	public int getIsBookmark() {

		int ii;

		int mask = -1;
		AlMarker marker;

		for (ii = 0; ii < AlApp.fMark01.size(); ii++) {
			marker = AlApp.fMark01.get(ii);

			if (!twoPage) {
				if ((marker.startPos >= firstPage.start_position0)
						&& ((marker.startPos < firstPage.end_position0))) {
					mask = marker.stopPos;
					break;
				}
			} else {
				if ((marker.startPos >= firstPage.start_position0)
						&& ((marker.startPos < rightPage.end_position0))) {
					mask = marker.stopPos;
					break;
				}

			}
		}

		return (mask);
	}

    /**
     * Width and height start at -1, so the first call always reports that a redraw is needed.
     */
    public final boolean isNeedReDraw(final AlView view) {
        int nW = view.getWidth();
        int nH = view.getHeight();

        if (nW != width || nH != height) return true;
        return false;
    }

    /**
     * Returns true with linkPressed filled when (x, y) hits an image on either column. The book
     * lock is held for the whole lookup.
     */
    public final boolean getIsImage(final AlLinkPressed linkPressed, final int x, final int y, final int orig) {
        AlLinkPressed.clearLink(linkPressed);
        if (!AlApp.ourInstance.lockBook(false)) return false;

        try {
            // With modeBook 0 the format is looked up again on each call and is only kept when
            // isBookOpened() reports 2; otherwise the cached format is used.
            if (modeBook == 0) {
                format = null;
                if (AlApp.ourInstance.isBookOpened() == 2) {
                    format = AlApp.ourInstance.getBookFormat();
                }
            }

            if (format == null) return false;
            if (!twoPage) {
                return getLinkFromColumn(linkPressed, marginL, marginT, firstPage, x, y, 0, 1);
            } else {
                if (!getLinkFromColumn(linkPressed, marginL, marginT, firstPage, x, y, 0, 1)) {
                    // The right column's origin is half the view width plus marginR; for example,
                    // width 1080 and marginR 20 place it at x = 560.
                    if (!getLinkFromColumn(linkPressed, marginR + (width >> 1), marginT, rightPage, x, y, 0, 1)) {
                        return false;
                    }
                }
            }
        } finally {
            AlApp.ourInstance.unlockBook();
        }
        return true;
    }

    /**
     * Every zero-offset lookup runs before any lookup with orig, so an exact hit on either column
     * wins over a looser one found with the orig value.
     */
    public final boolean getIsLink(final AlLinkPressed linkPressed, final int x, final int y, final int orig) {
        AlLinkPressed.clearLink(linkPressed);

        if (!AlApp.ourInstance.lockBook(false)) return false;

        try {
            if (modeBook == 0) {
                format = null;
                if (AlApp.ourInstance.isBookOpened() == 2) format = AlApp.ourInstance.getBookFormat();
            }

            if (format == null) return false;
            if (!twoPage) {
                if (!getLinkFromColumn(linkPressed, marginL, marginT, firstPage, x, y, 0, 0)) {
                    if (!getLinkFromColumn(linkPressed, marginL, marginT, firstPage, x, y, orig, 0)) {
                        return false;
                    }
                }
            } else {
                if (!getLinkFromColumn(linkPressed, marginL, marginT, firstPage, x, y, 0, 0)) {
                    if (!getLinkFromColumn(linkPressed, marginR + (width >> 1), marginT, rightPage, x, y, 0, 0)) {
                        if (!getLinkFromColumn(linkPressed, marginL, marginT, firstPage, x, y, orig, 0)) {
                            if (!getLinkFromColumn(linkPressed, marginR + (width >> 1), marginT, rightPage, x, y, orig, 0)) {
                                return false;
                            }
                        }
                    }
                }
            }
        } finally {
            AlApp.ourInstance.unlockBook();
        }

        return true;
    }

    /**
     * This follows the same search order as getIsLink but passes 3 as the last getLinkFromColumn
     * argument.
     */
    public final boolean getIsText(final AlLinkPressed linkPressed, final int x, final int y, final int orig) {
        AlLinkPressed.clearLink(linkPressed);
        if (!AlApp.ourInstance.lockBook(false)) return false;

        try {
            if (modeBook == 0) {
                format = null;
                if (AlApp.ourInstance.isBookOpened() == 2) format = AlApp.ourInstance.getBookFormat();
            }

            if (format == null) return false;

            if (!twoPage) {
                if (!getLinkFromColumn(linkPressed, marginL, marginT, firstPage, x, y, 0, 3)) {
                    if (!getLinkFromColumn(linkPressed, marginL, marginT, firstPage, x, y, orig, 3)) {
                        return false;
                    }
                }
            } else {
                if (!getLinkFromColumn(linkPressed, marginL, marginT, firstPage, x, y, 0, 3)) {
                    if (!getLinkFromColumn(linkPressed, marginR + (width >> 1), marginT, rightPage, x, y, 0, 3)) {
                        if (!getLinkFromColumn(linkPressed, marginL, marginT, firstPage, x, y, orig, 3)) {
                            if (!getLinkFromColumn(linkPressed, marginR + (width >> 1), marginT, rightPage, x, y, orig, 3)) {
                                return false;
                            }
                        }
                    }
                }
            }

        } finally {
            AlApp.ourInstance.unlockBook();
        }

        return true;
    }

    /**
     * This follows the same search order as getIsLink but passes 2 as the last getLinkFromColumn
     * argument.
     */
    public final boolean getIsWord(final AlLinkPressed linkPressed, final int x, final int y, final int orig) {
        AlLinkPressed.clearLink(linkPressed);
        if (!AlApp.ourInstance.lockBook(false)) return false;

        try {
            if (modeBook == 0) {
                format = null;
                if (AlApp.ourInstance.isBookOpened() == 2) format = AlApp.ourInstance.getBookFormat();
            }

            if (format == null) return false;

            if (!twoPage) {
                if (!getLinkFromColumn(linkPressed, marginL, marginT, firstPage, x, y, 0, 2)) {
                    if (!getLinkFromColumn(linkPressed, marginL, marginT, firstPage, x, y, orig, 2)) {
                        return false;
                    }
                }
            } else {
                if (!getLinkFromColumn(linkPressed, marginL, marginT, firstPage, x, y, 0, 2)) {
                    if (!getLinkFromColumn(linkPressed, marginR + (width >> 1), marginT, rightPage, x, y, 0, 2)) {
                        if (!getLinkFromColumn(linkPressed, marginL, marginT, firstPage, x, y, orig, 2)) {
                            if (!getLinkFromColumn(linkPressed, marginR + (width >> 1), marginT, rightPage, x, y, orig, 2)) {
                                return false;
                            }
                        }
                    }
                }
            }

        } finally {
            AlApp.ourInstance.unlockBook();
        }
        return true;
    }

    /**
     * On success res goes from 1 to 5 and lnk holds the word. A null or empty word returns false
     * with res still 1.
     */
    public final boolean getPosWord(final AlLinkPressed linkPressed, final int pos) {
        AlLinkPressed.clearLink(linkPressed);
        if (!AlApp.ourInstance.lockBook(false)) return false;

        try {
            if (modeBook == 0) {
                format = null;
                if (AlApp.ourInstance.isBookOpened() == 2) format = AlApp.ourInstance.getBookFormat();
            }

            if (format == null) return false;

            linkPressed.pos = pos;
            linkPressed.res = 1;
            String s = format.getWordByPos(linkPressed);

            if (s == null || s.length() <= 0) return false;

            linkPressed.res = 5;
            linkPressed.lnk = s;
        } finally {
            AlApp.ourInstance.unlockBook();
        }
        return true;
    }

    public final boolean getPosLink(final AlLinkPressed linkPressed, final int pos) {
        AlLinkPressed.clearLink(linkPressed);
        if (!AlApp.ourInstance.lockBook(false)) return false;

        try {
            if (modeBook == 0) {
                format = null;
                if (AlApp.ourInstance.isBookOpened() == 2) format = AlApp.ourInstance.getBookFormat();
            }

            if (format == null) return false;

            linkPressed.pos = pos;
            linkPressed.res = 1;
            linkPressed.lnk = format.getLinkNameByPos(pos);

            if (linkPressed.lnk == null) return false;

            AlLinkPressed.getTypeLink(format, linkPressed);
        } finally {
            AlApp.ourInstance.unlockBook();
        }
        return true;
    }

    public final boolean saveImage2File0(final AlFormats bookFormat, final String imageName, String copyName, AlLinkPressed l) {
        AlImage ai = bookFormat.getImageByName(imageName);
        // The high byte of iType selects the decoder. 0xff00 is refused, and any value outside the
        // three cases below also ends in false.
        if (ai == null || (ai.iType & 0xff00) == 0xff00) return false;

            FileOutputStream fos = null;
            final InputStream image_stream;

            switch (ai.iType & 0xff00) {
                case 0x0100: {
                    image_stream = new MIMEInputStream(bookFormat, ai.positionS, ai.positionE);
                    break;
                }
                case 0x0200: {
                    image_stream = new MEMOInputStream(bookFormat, ai.positionS, ai.positionE);
                    break;
                }
                case 0x0400: {
                    image_stream = new HEXInputStream(bookFormat, ai.positionS, ai.positionE);
                    break;
                }
                default: {
                    image_stream = null;
                }
            }
            if (image_stream == null) return false;

            try {
                String s;
                if (copyName != null) {
                    s = copyName;
                } else {

                        // The name is the tmp directory, then the counter, then the image's
                        // extension.
                        s = String.format("%s%d%s", PrefManager.getString(R.string.DIR_ROOT) + "OReader/tmp/", imageExternalNumer++, AlImage.getExtension(ai));
                }

                {
                    File f = new File(s);

                    // The old file is removed first so that a shorter image never leaves trailing
                    // bytes from an earlier one.
                    if (f.exists()) f.delete();
                    f.createNewFile();

                    if (!f.exists()) return false;

                    fos = new FileOutputStream(f);
                    try {
                        int byteRead;
                        // Data is copied through an 8 KB buffer until the stream reports -1.
                        final byte[] imageData = new byte[1024 * 8];
                        while ((byteRead = image_stream.read(imageData)) != -1) fos.write(imageData, 0, byteRead);
                        if (l != null) {
                            l.res = 4;
                            l.lnk = "file://"+s;
                            l.textEdit = s;
                        }
                    } catch (Throwable e) {
                        // The stream is closed before rethrowing, so the outer catch can log the
                        // error and return false.
                        fos.close();
                        throw e;
                    }
                }
        } catch (Exception e) {
            Log.e("write image error!", Integer.toString(ai.positionS));
            return false;
        }

        // the image is written; a failed close is only logged
        try {
            fos.close();
            return true;
        } catch (Exception e){
        }
        Log.e("write image error!", Integer.toString(ai.positionS));
        return true;
    }

    /**
     * Moves fMark0 to the link after the one it currently spans. If nothing is marked or the mark
     * matches no link, the index stays -1 and the first link is chosen.
     */
    public boolean isNextLinkPresent() {
        final ArrayList<listLink> l = buildListLink();
        if (l.size() == 0) return false;

        int currentStart = -1;
        if (AlApp.fMark0.startPos != -1 && AlApp.fMark0.stopPos != -1) {
            for (int i = 0; i < l.size(); i++) {
                listLink ll = l.get(i);
                if (ll.start == AlApp.fMark0.startPos && ll.end == AlApp.fMark0.stopPos) {
                    currentStart = i;
                    break;
                }
            }
        }

        // Returns false at the last link, and the mark is left unchanged.
        int nn = currentStart + 1;
        if (nn >= l.size()) return false;

        listLink llc = l.get(nn);
        AlApp.fMark0.startPos = llc.start;
        AlApp.fMark0.stopPos = llc.end;
        return true;
    }

    /**
     * When there is no match the index is -1, which gives -2 here. The method then returns false,
     * as it does at the first link.
     */
    public boolean isPrevLinkPresent() {
        final ArrayList<listLink> l = buildListLink();
        if (l.size() == 0) return false;

        int currentStart = -1;
        if (AlApp.fMark0.startPos != -1 && AlApp.fMark0.stopPos != -1) {

            for (int i = 0; i < l.size(); i++) {
                listLink ll = l.get(i);
                if (ll.start == AlApp.fMark0.startPos && ll.end == AlApp.fMark0.stopPos) {
                    currentStart = i;
                    break;
                }
            }
        }

        int nn = currentStart - 1;
        if (nn < 0) return false;

        listLink llc = l.get(nn);
        AlApp.fMark0.startPos = llc.start;
        AlApp.fMark0.stopPos = llc.end;
        return true;
    }

    /**
     * Succeeds only when fMark0 exactly matches a link's start and end, and then it resets the
     * mark to that link.
     */
    public boolean isSelectedLinkPresent() {
        final ArrayList<listLink> l = buildListLink();
        if (l.size() == 0) return false;

        int currentStart = -1;
        if (AlApp.fMark0.startPos != -1 && AlApp.fMark0.stopPos != -1) {

            for (int i = 0; i < l.size(); i++) {
                listLink ll = l.get(i);
                if (ll.start == AlApp.fMark0.startPos && ll.end == AlApp.fMark0.stopPos) {
                    currentStart = i;
                    break;
                }
            }
        }

        int nn = currentStart;
        if (nn < 0) return  false;
        if (nn >= l.size()) return  false;

        listLink llc = l.get(nn);
        AlApp.fMark0.startPos = llc.start;
        AlApp.fMark0.stopPos = llc.end;
        return true;
    }


    public int getMarginLeft() {
        return marginL;
    }
    /**
     * In two-page mode the left margin value is returned for even pages.
     */
    public int getMarginRight(boolean isEven){
        if (twoPage && isEven) return marginL;
        return marginR;
    }
    public int getPageSize() {
        return aPageSize;
    }
    public final int getStartPoint() {
        return start_point;
    }
    public int getW() {
        return width;
    }
    public boolean isTwoPage() {
        return twoPage;
    }
    public final int getStandartItemHeight() {
        return fontParam.height;
    }





    /**
     * This requires firstPage to hold at least one item, because item 0 is read unguarded. The
     * start and stop both begin at its first position.
     */
    public void selectAll() {
        AlApp.setScreenMode(2);
        AlMarker.clear(AlApp.fMark0);
        AlApp.fMark0.startPos = firstPage.items.get(0).pos[0];
        AlApp.fMark0.stopPos = firstPage.items.get(0).pos[0];

        OneItem oi = null;
        int jj = 0;
        // In two-page mode the selection ends on the right page and the first page is not scanned.
        // Negative positions are passed over.
        if (twoPage && rightPage.countItems > 0) {
            // walk back from the last item to the last valid position
            rightSearch:
            for (int i = rightPage.countItems - 1; i >= 0; i--) {
                oi = rightPage.items.get(i);
                if (oi == null) continue;
                for (jj = oi.count - 1; jj >= 0; jj--) {
                    if (oi.pos[jj] >= 0) {
                        break rightSearch;
                    }
                }
            }

            if (oi != null && jj >= 0) AlApp.fMark0.stopPos = oi.pos[jj];

            return;
        }

        firstSearch:
        for (int i = firstPage.countItems - 1; i >= 0; i--) {
            oi = firstPage.items.get(i);
            if (oi.isNote || oi == null) continue;
            for (jj = oi.count - 1; jj >= 0; jj--) {
                if (oi.pos[jj] >= 0) {
                    break firstSearch;
                }
            }
        }


        if (oi != null && jj >= 0)  AlApp.fMark0.stopPos = oi.pos[jj];
    }


    /**
     * Shrinks the selection end by one word. The end is first snapped back to the start of its
     * current word.
     */
    public void selTextEndDec() {
        int oldpos = AlApp.fMark0.stopPos;

        AlLinkPressed.clearLink(AlApp.linkPressed);
        if (getPosWord(AlApp.linkPressed, AlApp.fMark0.stopPos)) oldpos = AlApp.linkPressed.word_start0;

        int pos = -1;

        OneItem oi;

        // The right page holds the later text, so the backward search starts there and falls back
        // to the first page. Note items are skipped.
        if (twoPage && rightPage.countItems > 0) {
            for (int i = rightPage.countItems - 1; i >= 0; i--) {
                oi = rightPage.items.get(i);
                if (oi.isNote) continue;

                for (int j = oi.count - 1; j >= 0; j--) {
                    if (oi.pos[j] < oldpos && AlSymbols.isLetter(oi.text[j])) {
                        pos = oi.pos[j];
                        break;
                    }
                }
                if (pos != -1) break;
            }
        }

        if (pos == -1) for (int i = firstPage.countItems - 1; i >= 0; i--) {
            oi = firstPage.items.get(i);
            if (oi.isNote) continue;

            for (int j = oi.count - 1; j >= 0; j--) {
                if (oi.pos[j] < oldpos && AlSymbols.isLetter(oi.text[j])) {
                    pos = oi.pos[j];
                    break;
                }
            }
            if (pos != -1) break;
        }

        if (pos == -1) return;

        AlLinkPressed.clearLink(AlApp.linkPressed);
        if (getPosWord(AlApp.linkPressed, pos)) {
            // The new end is applied only if it stays after startPos, so the selection never
            // collapses or inverts.
            pos = Math.min(AlApp.linkPressed.word_end0, pos);
            if (pos > AlApp.fMark0.startPos) AlApp.fMark0.stopPos = pos;
        }
    }

    /**
     * Grows the selection end to the end of the next word after it. The first page is searched
     * before the right page, and notes are skipped.
     */
    public void selTextEndInc() {
        int oldpos = AlApp.fMark0.stopPos;

        int pos = -1;

        OneItem oi;
        boolean ll;

        for (int i = 0; i < firstPage.countItems; i++) {
            oi = firstPage.items.get(i);
            if (oi.isNote) continue;

            ll = false;
            for (int j = 0; j < oi.count; j++) {
                if (oi.pos[j] > oldpos && AlSymbols.isLetter(oi.text[j])) {
                    pos = oi.pos[j];
                    ll = true;
                    break;
                }
            }
            if (ll) break;
        }

        if (pos == -1 && twoPage && rightPage.countItems > 0) {
            for (int i = 0; i < rightPage.countItems; i++) {
                oi = rightPage.items.get(i);
                if (oi.isNote) continue;

                ll = false;
                for (int j = 0; j < oi.count; j++) {
                    if (oi.pos[j] > oldpos && AlSymbols.isLetter(oi.text[j])) {
                        pos = oi.pos[j];
                        ll = true;
                        break;
                    }
                }
                if (ll) break;
            }
        }

        if (pos == -1) return;

        AlLinkPressed.clearLink(AlApp.linkPressed);
        if (getPosWord(AlApp.linkPressed, pos)) {
            AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
        }
    }

    /**
     * Clears the mark, then selects the whole word containing the first letter shown. If there is
     * no letter, the mark stays cleared.
     */
    public void selectFirstWord() {
        AlMarker.clear(AlApp.fMark0);
        int pos = -1;

        OneItem oi;
        boolean ll;
        int j;

        for (int i = 0; i < firstPage.countItems; i++) {
            oi = firstPage.items.get(i);
            if (oi.isNote) continue;

            ll = false;
            for (j = 0; j < oi.count; j++) {
                if (AlSymbols.isLetter(oi.text[j])) {
                    pos = oi.pos[j];
                    ll = true;
                    break;
                }
            }
            if (ll) break;
        }

        if (pos == -1 && twoPage && rightPage.countItems > 0) {
            for (int i = 0; i < rightPage.countItems; i++) {
                oi = rightPage.items.get(i);
                if (oi.isNote) continue;

                ll = false;
                for (j = 0; j < oi.count; j++) {
                    if (AlSymbols.isLetter(oi.text[j])) {
                        pos = oi.pos[j];
                        ll = true;
                        break;
                    }
                }
                if (ll) break;
            }
        }

        if (pos == -1) return;

        AlLinkPressed.clearLink(AlApp.linkPressed);
        if (getPosWord(AlApp.linkPressed, pos)) {
            AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
            AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
        }
    }

    /**
     * Moves the selection start back to the start of the previous word. The right page is searched
     * before the first page.
     */
    public void selTextStartDec() {
        int oldpos = AlApp.fMark0.startPos;

        int pos = -1;

        OneItem oi;
        boolean ll;

        if (twoPage && rightPage.countItems > 0) {
            for (int i = rightPage.countItems - 1; i >= 0; i--) {
                oi = rightPage.items.get(i);
                if (oi.isNote) continue;

                ll = false;
                for (int j = oi.count - 1; j >= 0; j--) {
                    if (oi.pos[j] < oldpos && AlSymbols.isLetter(oi.text[j])) {
                        pos = oi.pos[j];
                        ll = true;
                        break;
                    }
                }
                if (ll) break;
            }
        }

        if (pos == -1) for (int i = firstPage.countItems - 1; i >= 0; i--) {
            oi = firstPage.items.get(i);
            if (oi.isNote) continue;

            ll = false;
            for (int j = oi.count - 1; j >= 0; j--) {
                if (oi.pos[j] < oldpos && AlSymbols.isLetter(oi.text[j])) {
                    pos = oi.pos[j];
                    ll = true;
                    break;
                }
            }
            if (ll) break;
        }

        // When no earlier letter is visible, the start is pinned to the first position on the
        // first page.
        if (pos == -1) {
            oi = firstPage.items.get(0);
            AlApp.fMark0.startPos = oi.pos[0];
            return;
        }

        AlLinkPressed.clearLink(AlApp.linkPressed);
        if (getPosWord(AlApp.linkPressed, pos)) {
            AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
        }
    }

    /**
     * Moves the selection start forward by one word without passing stopPos.
     */
    public void selTextStartInc(boolean chk) {
        int oldpos = AlApp.fMark0.startPos;

        int pos = -1;

        OneItem oi;
        boolean ll;

        for (int i = 0; i < firstPage.countItems; i++) {
            oi = firstPage.items.get(i);
            if (oi.isNote) continue;

            ll = false;
            for (int j = 0; j < oi.count; j++) {
                if (oi.pos[j] > oldpos && AlSymbols.isLetter(oi.text[j])) {
                    pos = oi.pos[j];
                    ll = true;
                    break;
                }
            }
            if (ll) break;
        }

        if (pos == -1 && twoPage && rightPage.countItems > 0) {
            for (int i = 0; i < rightPage.countItems; i++) {
                oi = rightPage.items.get(i);
                if (oi.isNote) continue;

                ll = false;
                for (int j = 0; j < oi.count; j++) {
                    if (oi.pos[j] > oldpos && AlSymbols.isLetter(oi.text[j])) {
                        pos = oi.pos[j];
                        ll = true;
                        break;
                    }
                }
                if (ll) break;
            }
        }

        // A letter beyond the current end is rejected so the start never overtakes the end.
        if (pos == -1 || pos > AlApp.fMark0.stopPos) return;

        AlLinkPressed.clearLink(AlApp.linkPressed);
        if (getPosWord(AlApp.linkPressed, pos)) {
            // With chk set, if the letter found still belongs to the word that holds oldpos, the
            // start jumps to that word's end. The method then runs once more with chk off to reach
            // the next word, so it recurses at most one level.
            if (chk && AlApp.linkPressed.word_start0 <= oldpos && AlApp.linkPressed.word_end0 < AlApp.fMark0.stopPos) {
                AlApp.fMark0.startPos = AlApp.linkPressed.word_end0;
                selTextStartInc(false);
            } else {
                // The start moves only when the new word begins before stopPos.
                if (AlApp.linkPressed.word_start0 < AlApp.fMark0.stopPos) AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
            }
        }
    }

	public void selectLastWord() {
		int start = -1;

		AlMarker.clear(AlApp.fMark0);

		// The second page follows the first in the text, so in two-page mode it is searched first,
		// from the end. Notes are skipped. If no letter is found, the mark stays cleared.
		if (twoPage && rightPage.countItems > 0) {
			for (int k = rightPage.countItems - 1; k >= 0; k--) {
				if (rightPage.items.get(k).isNote) continue;

				for (int i = rightPage.items.get(k).count - 1; i >= 0; i--) {
					if (AlSymbols.isLetter(rightPage.items.get(k).text[i])) {
						start = rightPage.items.get(k).pos[i];
						break;
					}
				}
				if (start != -1) break;
			}
		}
		if (start == -1) {
			for (int k = firstPage.countItems - 1; k >= 0; k--) {
				if (firstPage.items.get(k).isNote) continue;

				for (int i = firstPage.items.get(k).count - 1; i >= 0; i--) {
					if (AlSymbols.isLetter(firstPage.items.get(k).text[i])) {
						start = firstPage.items.get(k).pos[i];
						break;
					}
				}
				if (start != -1) break;
			}
		}
		if (start != -1) {
			AlLinkPressed.clearLink(AlApp.linkPressed);
			if (getPosWord(AlApp.linkPressed, start)) {
				AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
				AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
			}
		}
	}

	public void selectNextWord(boolean onlyForward) {
		// The old end is read before the mark is cleared. The search looks for the first letter
		// after it.
		int start = AlApp.fMark0.stopPos;
		int olds = start;

		AlMarker.clear(AlApp.fMark0);

		start = -1;
		for (int k = 0; k < firstPage.countItems; k++) {
			if (firstPage.items.get(k).isNote) continue;
			// With onlyForward, an item whose first position is at or before the old end is
			// skipped whole.
			if (onlyForward && (firstPage.items.get(k).count <= 0 || firstPage.items.get(k).pos[0] <= olds))
				continue;

			for (int i = 0; i < firstPage.items.get(k).count; i++) {
				if (firstPage.items.get(k).pos[i] <= olds) continue;
				if (AlSymbols.isLetter(firstPage.items.get(k).text[i])) {
					start = firstPage.items.get(k).pos[i];
					break;
				}
			}
			if (start != -1) break;
		}

		if (start == -1 && twoPage && rightPage.countItems > 0) {
			for (int k = 0; k < rightPage.countItems; k++) {
				if (rightPage.items.get(k).isNote) continue;
				if (onlyForward && (rightPage.items.get(k).count <= 0 || rightPage.items.get(k).pos[0] <= olds))
					continue;

				for (int i = 0; i < rightPage.items.get(k).count; i++) {
					if (rightPage.items.get(k).pos[i] <= olds) continue;
					if (AlSymbols.isLetter(rightPage.items.get(k).text[i])) {
						start = rightPage.items.get(k).pos[i];
						break;
					}
				}
				if (start != -1) break;
			}
		}

		// If nothing follows, selection wraps to the first word.
		if (start == -1) {
			selectFirstWord();
		} else {
			AlLinkPressed.clearLink(AlApp.linkPressed);
			if (getPosWord(AlApp.linkPressed, start)) {
				AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
				AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
			}
		}
	}

	public void selectPrevWord(boolean onlyBack) {
		int start = AlApp.fMark0.startPos;
		int olds = start;

		AlMarker.clear(AlApp.fMark0);

		start = -1;
		if (twoPage && rightPage.countItems > 0) {
			for (int k = rightPage.countItems - 1; k >= 0; k--) {
				if (rightPage.items.get(k).isNote) continue;
				// With onlyBack, an item is skipped if its last position is at or after the old
				// start. It is also skipped if that last position is -1 and the one before it is
				// at or after the old start.
				if (onlyBack && (rightPage.items.get(k).count <= 0 || rightPage.items.get(k).pos[rightPage.items.get(k).count - 1] >= olds ||
						(rightPage.items.get(k).pos[rightPage.items.get(k).count - 1] == -1 && rightPage.items.get(k).count > 1 &&
								rightPage.items.get(k).pos[rightPage.items.get(k).count - 2] >= olds)
						))
					continue;

				for (int i = rightPage.items.get(k).count - 1; i >= 0; i--) {
					if (rightPage.items.get(k).pos[i] >= olds) continue;
					if (AlSymbols.isLetter(rightPage.items.get(k).text[i])) {
						start = rightPage.items.get(k).pos[i];
						break;
					}
				}
				if (start != -1) break;
			}
		}

		if (start == -1) {
			for (int k = firstPage.countItems - 1; k >= 0; k--) {
				if (firstPage.items.get(k).isNote) continue;
				if (onlyBack && (firstPage.items.get(k).count <= 0 || firstPage.items.get(k).pos[firstPage.items.get(k).count - 1] >= olds ||
						(firstPage.items.get(k).pos[firstPage.items.get(k).count - 1] == -1 && firstPage.items.get(k).count > 1 &&
								firstPage.items.get(k).pos[firstPage.items.get(k).count - 2] >= olds)
						))
					continue;

				for (int i = firstPage.items.get(k).count - 1; i >= 0; i--) {
					if (firstPage.items.get(k).pos[i] >= olds) continue;
					if (AlSymbols.isLetter(firstPage.items.get(k).text[i])) {
						start = firstPage.items.get(k).pos[i];
						break;
					}
				}
				if (start != -1) break;
			}
		}

		// If nothing precedes, selection wraps to the last word.
		if (start == -1) {
			selectLastWord();
		} else {
			AlLinkPressed.clearLink(AlApp.linkPressed);
			if (getPosWord(AlApp.linkPressed, start)) {
				AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
				AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
			}
		}
	}

	public final boolean setRecalc(AlView parentView, int style, int st_point) {
		int pgup_point = 0;

		int wdt = parentView.getWidth();
		int hgt = parentView.getHeight();

		// For styles 5 and 3, st_point carries a line count, not a position. It is moved to
		// pgup_point and st_point becomes -1. A backward move of more than one line is handled as
		// style 17.
		if (style == 5) {
			pgup_point = st_point;
			st_point = -1;
			if (pgup_point > 1) style = 17;
		} else {
			if (style == 3) {
				pgup_point = st_point;
				st_point = -1;
				if (pgup_point <= 0) pgup_point = 1;
			}
		}

		// A size change, style 8, or a bitmap smaller than the view forces a full relayout. The
		// style is reset to 1, so the requested move is dropped and the layout restarts at the
		// current position.
		if (wdt != width || hgt != height || style == 8 || btmW < width || btmH < height) {
			width = wdt;
			height = hgt;

			try {
				AlApp.main_activity.setKeepScreen0(AlApp.main_activity.isNeedKeepBacklight());
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			CustomAnimate.stopAS0();

			if ((width == 0) || (height == 0)) {
				firstPage.countItems = 0;
				rightPage.countItems = 0;
				return false;
			}

			AlStack.clearPrevPosition();

			readAllOptions(parentView);

			needReCalc = true;
			style = 1;
		}

		if ((width == 0) || (height == 0)) {
			firstPage.countItems = 0;
			rightPage.countItems = 0;
			return false;
		}

		// An explicit start that differs from the current one forces a recalculation.
		if (st_point != -1 && (st_point != start_point)) needReCalc = true;

		// Style 0 redraws only when a recalculation is pending.
		if (!needReCalc && (style == 0)) return false;

		// If the book cannot be locked, the pages are emptied and the active canvas is cleared.
		// This return comes before the try, so unlockBook is not called for it.
		if (!AlApp.ourInstance.lockBook(false)) {
			if (btmC[btm_active] != null) btmC[btm_active].drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			firstPage.countItems = 0;
			rightPage.countItems = 0;

			return false;
		}

		try {
			if (modeBook == 0) {
				format = null;
				format = AlApp.ourInstance.getBookFormat();
			}
			if (format == null) {
				firstPage.countItems = 0;
				rightPage.countItems = 0;
				if (btmC[btm_active] != null)
					btmC[btm_active].drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				return false;
			}

			contentPlace = format.getContentPoint();

			// A start of -1 is treated as the beginning of the book.
			if (start_point == -1) start_point = 0;

			int step = 10;

			int prevcalc = start_point;

			switch (style) {
				case 2: {
					if (CustomAnimate.isSmooth()) CustomAnimate.getPrevPoint(firstPage);

					AlMarker.clear(AlApp.fMark0);

					int prev_start_point = start_point;
					// Paging forward stops once the last page already reaches the end of the book.
					if (firstPage.countItems > 0 && format.getSize() <= (twoPage ? rightPage : firstPage).end_position0)
						break;

					if (keepOneItem && !CustomAnimate.needASSlideCalc()) {
						if (twoPage) {
							// With keepOneItem, the next page starts at the last non-note item of
							// the current page, so that line shows again. This is skipped when
							// that item has style bit 0x400. The loop stops at k > 0, so item 0 is
							// never chosen.
							if ((rightPage.items.get(rightPage.countItems).style[0] & 0x400L) == 0) {
								for (int k = rightPage.countItems - 1; k > 0; k--)
									if (!rightPage.items.get(k).isNote) {
										start_point = rightPage.items.get(k).start_pos;
										break;
									}
							}
						} else {
							if ((firstPage.items.get(firstPage.countItems).style[0] & 0x400L) == 0) {
								for (int k = firstPage.countItems - 1; k > 0; k--)
									if (!firstPage.items.get(k).isNote) {
										start_point = firstPage.items.get(k).start_pos;
										break;
									}
							}
						}
					}
					// If the start did not move, jump to the page end so that paging forward
					// always advances.
					if (start_point == prev_start_point && firstPage.countItems > 0)
						start_point = (twoPage ? rightPage : firstPage).end_position0;

					AlStack.fixPosition(start_point);
					standartCalc(true);
					if (start_point != prev_start_point && !CustomAnimate.needASSlideCalc())
						AlStack.savePrevPosition(start_point, prev_start_point);
					break;
				}
				case 3: {
					if (firstPage.countItems > 0 && format.getSize() <= (twoPage ? rightPage : firstPage).end_position0)
						break;

					int np = -1;
					// Move forward pgup_point lines. Counting starts at item 1 and skips notes.
					// For example, pgup_point 2 starts the page at the second non-note item after
					// the first line. If no such item exists, the page end is used.
					for (int k = 1; k < firstPage.countItems; k++)
						if (!firstPage.items.get(k).isNote) {
							pgup_point--;
							np = firstPage.items.get(k).start_pos;
							if (pgup_point <= 0) break;
						}
					if (np != -1) start_point = np;
					else start_point = firstPage.end_position0;

					AlStack.fixPosition(start_point);
					standartCalc(true);
					break;
				}
				case 4:
				case 9:
				case 17:
					// Style 9 goes to the end of the book and lays out backward from there.
					if (style == 9) start_point = format.getSize();
					AlMarker.clear(AlApp.fMark0);
					if (start_point != 0) {
						int np = -1;
						// Only style 4 reuses a saved previous position. Otherwise the start is
						// computed back from the current one.
						if (style == 4) np = AlStack.getPrevPosition(start_point);
						if (np != -1) {
							start_point = np;
						} else {
							if (keepOneItem && style == 4 && ((firstPage.items.get(0).style[0] & 0x400L) == 0)) {
								for (int k = 1; k < firstPage.countItems; k++)
									if (!firstPage.items.get(k).isNote) {
										start_point = firstPage.items.get(k).start_pos;
										break;
									}
							}
							if (!twoPage) {
								start_point = calcPrevStartPoint(width - marginR - marginL, height - marginB - marginT, firstPage, start_point);
							} else {
								start_point = calcPrevStartPoint((width >> 1) - marginR - marginL, height - marginB - marginT, firstPage, start_point);
								// In two-page mode, one backward step covers one column. Full page
								// moves take two steps, while style 17 takes one before
								// fine-tuning by lines.
								if (style != 17)
									start_point = calcPrevStartPoint((width >> 1) - marginR - marginL, height - marginB - marginT, firstPage, start_point);
							}
						}
						if (style == 17) {
							// Lay out forward from the rough start. Then walk back over non-note
							// items that begin before the old start (prevcalc) to go back
							// pgup_point lines. For example, pgup_point 3 starts at the third such
							// item above the old start.
							standartCalc(false);
							int t = -1;
							for (int i = firstPage.countItems - 1; i >= 0; i--)
								if (!firstPage.items.get(i).isNote) {
									if (prevcalc > firstPage.items.get(i).start_pos) {
										pgup_point--;
										t = firstPage.items.get(i).start_pos;
										if (pgup_point <= 0) {
											t = firstPage.items.get(i).start_pos;
											break;
										}
									}
								}
							if (t != -1) start_point = t;

							np = start_point;
						} else if (style == 9) {
							AlStack.gotoPosition(start_point);
							standartCalc(true);
							break;
						} else
							np = start_point;

						AlStack.fixPosition(np);
						standartCalc(true);
					}
					break;
				case 5:
					if (start_point != 0) {
						if (!twoPage) start_point = calcPrevLineStartPoint(width - marginR - marginL,
								height - marginB - marginT, firstPage, start_point);
						else start_point = calcPrevLineStartPoint((width >> 1) - marginR - marginL,
								height - marginB - marginT, firstPage, start_point);
						AlStack.fixPosition(start_point);
						standartCalc(true);
					}
					break;
				case 7:
					if (st_point != -1) {
						start_point = st_point;
						start_point = getCorrectStartPoint(start_point, false);
					}
					standartCalc(true);
					break;
				case 10:
					selectAll();
					break;
				case 12:
					// Styles 12 and 13 move ten pages at once. Each step uses standartCalc(false),
					// and the columns are prepared once after the loop.
					int i = step;
					while (i > 0) {
						prevcalc = start_point;
						if (firstPage.countItems > 0 && format.getSize() <= (twoPage ? rightPage : firstPage).end_position0)
							break;
						if (keepOneItem) {
							if (twoPage) {
								for (int k = rightPage.countItems - 1; k > 0; k--)
									if (!rightPage.items.get(k).isNote) {
										start_point = rightPage.items.get(k).start_pos;
										break;
									}
							} else {
								for (int k = firstPage.countItems - 1; k > 0; k--)
									if (!firstPage.items.get(k).isNote) {
										start_point = firstPage.items.get(k).start_pos;
										break;
									}
							}
						}
						if (start_point == prevcalc && firstPage.countItems > 0)
							start_point = (twoPage ? rightPage : firstPage).end_position0;
						standartCalc(false);
						if (start_point != prevcalc) {
							AlStack.savePrevPosition(start_point, prevcalc);
						}
						i--;
					}
					AlStack.fixPosition(start_point);
					if (!twoPage) prepareColumn(firstPage, fontParam, vikluchL, vikluchR, isChinezeLocal);
					else {
						prepareColumn(firstPage, fontParam, vikluchL, vikluchR, isChinezeLocal);
						// The second column gets the left and right values swapped.
						prepareColumn(rightPage, fontParam, vikluchR, vikluchL, isChinezeLocal);
					}
					break;
				case 13:
					int i1 = step;
					// Paging backward stops early at the start of the book.
					while (i1 > 0 && start_point != 0) {
						int np = AlStack.getPrevPosition(start_point);
						if (np == -1) {
							if (keepOneItem && !((firstPage.items.get(0).style[0] & 0x400L) != 0)) {
								for (int k = 1; k < firstPage.countItems; k++)
									if (!firstPage.items.get(k).isNote) {
										start_point = firstPage.items.get(k).start_pos;
										break;
									}
							}
							if (!twoPage) {
								start_point = calcPrevStartPoint(width - marginR - marginL, height - marginB - marginT, firstPage, start_point);
							} else {
								start_point = calcPrevStartPoint((width >> 1) - marginR - marginL, height - marginB - marginT, firstPage, start_point);
								start_point = calcPrevStartPoint((width >> 1) - marginR - marginL, height - marginB - marginT, firstPage, start_point);
							}
						} else start_point = np;
						standartCalc(false);
						i1--;
					}
					AlStack.fixPosition(start_point);
					if (!twoPage) prepareColumn(firstPage, fontParam, vikluchL, vikluchR, isChinezeLocal);
					else {
						prepareColumn(firstPage, fontParam, vikluchL, vikluchR, isChinezeLocal);
						prepareColumn(rightPage, fontParam, vikluchR, vikluchL, isChinezeLocal);
					}
					break;
				case 14: {
					int np = AlStack.gotoNext();
					if (np != -1) start_point = np;
					standartCalc(true);
					break;
				}
				case 15: {
					int np = AlStack.gotoPrev();
					if (np != -1) start_point = np;
					standartCalc(true);
					break;
				}
				case 11:
					AlMarker.clear(AlApp.fMark0);
					// falls through to the common positioning below
				default:
					if (st_point != -1) {
						start_point = st_point;
						if (style == 1) {
							AlStack.fixPosition(start_point);
						} else {
							if (style == 16) start_point = getCorrectStartPoint(start_point, true);
							AlStack.gotoPosition(start_point);
						}
					} else if (style == 6) {
						AlStack.gotoPosition(start_point);
					}
					standartCalc(true);
					break;
			}

			firstPage.start_position0 = start_point;
			// The second page always begins where the first page ends.
			rightPage.start_position0 = firstPage.end_position0;

			// Alternates the active canvas between 0 and 1, so the new page is drawn into the
			// other one.
			btm_active = 1 - btm_active;

			// Drawing is skipped only in screen mode 3 when the animation draws the full page
			// itself.
			if ((AlApp.getScreenMode() != 3) || !CustomAnimate.needSelfDrawFull()) DrawNeedBitmap();

			// needReCalc is cleared only after a completed layout. The finally block releases the
			// lock on every path inside the try.
			needReCalc = false;
		}
		finally {
			AlApp.ourInstance.unlockBook();
		}

		return true;
	}

    /**
     * A word being placed. recalcColumn flushes it at 384 chars; the arrays hold 386 so that
     * calculateWordLength can pad a run with a char on each side. hyph[k] is the break code before
     * char k, filled by AlHyph.getHyph, and is shifted along with the chars in addWord.
     */
    public static final class OneWord {
        public int count = 0;
        public int complete = 0;
        public int need_flags = 0;

        public final char [] text = new char[386];
        public final long [] style = new long[386];
        public final int [] pos = new int[386];
        public final float [] width = new float[386];
        public final int [] base_line_down = new int[386];
        public final int [] base_line_up = new int[386];
        public final char [] hyph = new char[386];
    }

    /**
     * One laid-out line. The four parallel arrays grow by doubling (incItemLength,
     * ArabicWord.growBuffers), so they are not final and realLength is their capacity.
     */
    public static final class OneItem {
        public int realLength = 64;
        public int count = 0;

        public char [] text = new char[64];
        public long [] style = new long[64];
        public int [] pos = new int[64];
        public float [] width = new float[64];

        public float allWidth = 0;
        public float textWidth = 0;
        public float isRed = 0;
        public float isLeft = 0;
        public float isRight = 0;
        public float spaceAfterHyph0 = 0;

        public int height = 0;
        public int base_line_down = 0;
        public int base_line_up = 0;
        public int interline = 0;
        public int cntImage = 0;
        public int start_pos = 0;

        // 0 justify, 0x100000000 left, 0x200000000 right, 0x300000000 centre
        public long justify = 0;

        public boolean isStart = false;
        public boolean isEnd = false;
        public boolean isNote = false;
        public boolean isPrepare = false;
        public boolean needHeihtImage0 = false;
    }

    /**
     * One column. items.get(countItems) is the open line, so items always holds more than
     * countItems entries. selectStart and selectEnd are the selection handles as x | (y << 16).
     */
    public static final class OnePage {
        public final ArrayList<OneItem> items = new ArrayList<>();
        public int countItems = 0;
        public int start_position0 = 0;
        public int end_position0 = 0;
        public int textHeight = 0;
        public int pageHeight = 0;
        public int notesShift = 0;
        public int topMarg = 0;
        public int overhead = 0;
        public int selectStart = -1;
        public int selectEnd = -1;
        public boolean notePresent = false;

        // scratch line for ArabicReverse
        public final OneItem arabicItem = new OneItem();
    }

    /**
     * A link on the page: the positions of its first char and of its end char.
     */
    public static final class listLink {
        public int start;
        public int end;
    }
}
