package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlLink;
import com.obrovex.formats.AlSymbols;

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

    private int [] interFH_0 = new int [8];
    private int [] interFH_1 = new int [8];
    private int [] interFH_2 = new int [8];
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

    private static int imageExternalNumer = 19741812;

    private int btmW = 0;
    private int btmH = 0;

    public Canvas btmC [] = {null, null, null};
    public Bitmap btm [] = {null, null, null};
    public int btm_active = 0;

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

}
