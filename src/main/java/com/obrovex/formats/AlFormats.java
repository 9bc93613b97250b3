package com.obrovex.formats;

import android.util.Log;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.AlLinkPressed;
import com.obrovex.alr.AlReader3GridOpenFile;
import com.obrovex.alr.PrefManager;
import com.obrovex.alr.ProfileManager;
import com.obrovex.alr.TTSPoint;
import com.obrovex.enjine.AlFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.universalchardet.UniversalDetector;

public abstract class AlFormats {

    private static final int FLET_MODE_LETTER = 0;
    private static final int FLET_MODE_START = 1;
    private static final int FLET_MODE_DIALOG = 2;

    public static int[] contentPlace;

    public static final int TAG_FRAME = 97692013;
    public static final int TAG_IFRAME = -1191214428;
    public static final int TAG_A = 97;
    public static final int TAG_TYPE = 3575610;
    public static final int TAG_HREF = 3211051;
    public static final int TAG_SRC = 114148;
    public static final int TAG_NAME = 3373707;
    public static final int TAG_OBJECT = -1023368385;
    public static final int TAG_PARAM = 106436749;
    public static final int TAG_VALUE = 111972721;

    public static final int TAG_LI = 3453;
    public static final int TAG_UL = 3735;


    protected AlFiles bookFile;

    protected long stateFlags;
    public final static String coverToText = "*";
    public final static String tableToText = ":";
    public static final String listAdd0 = "\u2022\u00a0";

    protected ArrayList<AlPar> paragraphs;
    protected ArrayList<AlImage> images;
    protected ArrayList<AlTable> tables;
    protected ArrayList<AlLink> links;
    protected ArrayList<AlContent> contents;
    public ArrayList<AlMarker> mrk;
    protected int textLength;
    protected String formatName;
    protected boolean autoDetect = true;
    public String netName = null;
    protected int editParam = -2;
    protected ArrayList<AlFormats$OneStyleStack> styleStack = new ArrayList<AlFormats$OneStyleStack>();
    protected int styleStackPos = 0;
    protected boolean autoCodePage = false;
    protected boolean cpChangeable = false;
    protected boolean tuneChangeable = false;
    protected int editFlags = 0;

    protected int fileSize = 0;

    protected int codePage = -1;
    protected int tune = 0;
    String defaultImageName = null;

    protected int lineBreakCount = 0;
    protected int parIndex = 0;
    protected int parAddon = 0;
    protected int parStackDepth = 0;
    protected int parStart = 0;
    protected long parFlags = 0;
    protected int parCp = 0;
    protected boolean inTextUpdate = false;
    protected final StringBuilder tagBuffer = new StringBuilder(512);
    protected int currentTagEntryIndex = 0;
    protected boolean extraFlagOne;
    protected boolean extraFlagThree;
    protected boolean extraFlagTwo;
    protected final StringBuilder textBuffer = new StringBuilder(256);
    protected boolean linksEnabled = true;
    protected int lastIndex = 0;
    protected int lastPos = 0;
    protected int lastValue = 0;
    protected boolean paragraphOpen = false;
    protected boolean skipParagraphBreak = false;
    public ArrayList<String> book_authors = null;
    ArrayList<String> genres = null;
    ArrayList<String> series = null;
    public String book_title = null;
    protected char [] charTable = null;
    protected final byte[] byteBuffer = new byte[65538];
    protected int readPos = 0;
    protected final AlFormats$StoredPar storedPar = new AlFormats$StoredPar(this);
    protected int parCharCount = 0;
    protected int bufferTextIndex = 0;
    protected int bufferNotesStartPosition = -1;
    protected int[] bufferTextPos = {-1, -1};
    protected int bufferNotesEnd = 0;
    protected int[] bufferTextEnd = {0, 0};
    protected final char[] bufferNotes = new char[16384];
    protected final char[][] bufferText = {new char[16384], new char[16384]};
    protected final long[] bufferNotesStyle = new long[16384];
    protected final long[][] bufferTextStyle = {new long[16384], new long[16384]};
    protected FCSSStyle cssStyle = new FCSSStyle();
    protected long[] par_mar = null;
    protected int[] par_imm = null;
    protected boolean firstParagraph = true;

    public AlFormats(AlFiles bookFile) {
        this.bookFile = bookFile;
        fileSize = this.bookFile.getSize();
        paragraphs = new ArrayList<>(256);
        images = null;
        tables = null;
        links = null;
        contents = null;
        mrk = null;
        styleStack.clear();
        styleStack.add(addStyleStack(0L, 0));
        styleStackPos = 0;
    }

    public String getLastName01(boolean withExt) {

        return bookFile.getLastName02(withExt);
    }

    public String getFullName() {
        return bookFile.getFullName();
    }

    public String getRealFilePath() {
        return bookFile.getRealFilePath();
    }

    public boolean currentBookIsArchive() {
        return bookFile.isArchive();
    }

    public int getSize() {
        return this.textLength;
    }

    public int getCP0() {
        return (autoCodePage) ? -1 : codePage;
    }

    public void setTune(int t) {
        tune = t;
    }

    public int getTune() {
        return tune;
    }


    public boolean canChangeCP() {
        return cpChangeable;
    }

    public boolean canChangeTune() {
        return tuneChangeable;
    }

    public boolean isEdit(boolean first) {
        if (first) {
            return (editFlags & 1) != 0;
        }
        return (editFlags & 2) != 0;
    }


    public String getPublicFileName() {
        return bookFile.getLastName02(true);
    }

    public String getInfoFileString() {
        return bookFile.getFullName() + "\r\n" + bookFile.toString() + toString() + getTitleAndAuthor();
    }

    private String getTitleAndAuthor() {
        StringBuilder res = new StringBuilder();
        res.append("\r\n");
        if (book_title != null) {
            res.append(book_title);
            res.append("\r\n");
        }
        if (book_authors != null && book_authors.size() != 0) {
            for (int i = 0; i < book_authors.size(); i++) {
                res.append(book_authors.get(i));
                res.append((i != book_authors.size() - 1) ? ", " : "\r\n");
            }
        }
        if (genres != null && genres.size() != 0) {
            for (int i = 0; i < genres.size(); i++) {
                res.append(genres.get(i));
                res.append((i != genres.size() - 1) ? ", " : "\r\n");
            }
        }
        if (series != null && series.size() != 0) {
            for (int i = 0; i < series.size(); i++) {
                res.append(series.get(i));
                res.append((i != series.size() - 1) ? ", " : "\r\n");
            }
        }

        return res.toString();
    }

    public static String createNetName0(ArrayList<String> book_authors, String book_title, String fullName, boolean isFileName) {
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        if (book_authors != null && book_authors.size() > 0) {
            if (book_authors.get(0) != null &&  book_authors.get(0).trim().length() > 0) {
                sb.append(book_authors.get(0).trim());
            }
        } else if (!isFileName) return null;

        if (book_title != null && book_title.trim().length() > 0) {
            if (sb.length() > 0) {
                sb.append(" \u2022 ");
            }
            sb.append(book_title.trim());
            for (int i = sb.length() - 1; i > 0; i--) {
                if (sb.charAt(i) == ' ' && sb.charAt(i - 1) == ' ') {
                    sb.deleteCharAt(i);
                }
            }
        } else if (!isFileName) return null;

        if (isFileName) {
            if (sb.length() == 0) {
                int a =  fullName.lastIndexOf('/');
                if (a != -1) {
                    sb.append(fullName.substring(a + 1));
                }
            }
        }

        return (sb.length() > 0) ? sb.toString() : null;
    }

    public void resetArchiveName() {
        bookFile.resetArchiveName();
    }

    // decodes the whole file from the start into the given buffer
    protected static void decodeText(AlFiles afile, int codePage, char[] string) {
        char [] cpChars = AlCodeConvert.getCP(codePage);
        int dest = 0;
        int pos = 0;
        while (pos < afile.getSize() && dest < string.length) {
            char c = (char) ((char) afile.getByte(pos++) & 0x00FF);
            switch (codePage) {
                case 65001: {// UTF_8
                    if ((c & 0x80) != 0) {
                        if ((c & 0x20) != 0) {
                            c = (char) ((c & 0x1F) << 6);
                            c +=  (char) ((char) afile.getByte(pos++) & 0x3F);
                            c = (char) (c << 6);
                            c += (char) ((char) afile.getByte(pos++) & 0x3F);
                        } else {
                            c = (char) ((c & 0x1F) << 6);
                            c += (char) ((char) afile.getByte(pos++) & 0x3F);
                        }
                    }
                }
                    break;
                case 1200: { // UTF_16LE
                    c |= (char) afile.getByte(pos++) << 8;
                }
                break;
                case 1201: { // UTF_16BE
                    c = (char) (c << 8);
                    c |= (char) afile.getByte(pos++) & 0x00FF;
                }
                break;
                default: {
                    if (c >= 0x80) {
                        c -= 0x80;
                        c = cpChars[c];
                    }
                }
            }
            string[dest++] = c;
        }
    }

    static private int getTableBuffer(AlFiles afile, int codePage, char[] string, int pos, int posE) {
        char [] cpChars = AlCodeConvert.getCP(codePage);
        int dest = 0;
        while (pos < afile.getSize() && pos < posE && dest < string.length) {
            char c = (char) ((char) afile.getByte(pos++) & 0x00FF);
            switch (codePage) {
                case 65001: {// UTF_8
                    if ((c & 0x80) != 0) {
                        if ((c & 0x20) != 0) {
                            c = (char) ((c & 0x1F) << 6);
                            c +=  (char) ((char) afile.getByte(pos++) & 0x3F);
                            c = (char) (c << 6);
                            c += (char) ((char) afile.getByte(pos++) & 0x3F);
                        } else {
                            c = (char) ((c & 0x1F) << 6);
                            c += (char) ((char) afile.getByte(pos++) & 0x3F);
                        }
                    }
                }
                    break;
                case 1200: { // UTF_16LE
                    c |= (char) afile.getByte(pos++) << 8;
                }
                break;
                case 1201: { // UTF_16BE
                    c = (char) (c << 8);
                    c |= (char) afile.getByte(pos++) & 0x00FF;
                }
                break;
                default: {
                    if (c >= 0x80) {
                        c -= 0x80;
                        c = cpChars[c];
                    }
                }
            }
            string[dest++] = c;
        }
        return dest;
    }

    // returns the number of symbols that belong to the first letter, 0 if none
    private final static int isValidFLet(int mode, AlFormats$StoredPar par, int start, boolean two, boolean ignoreFontChange) {
        int skipped = 0;
        switch (mode) {
            case FLET_MODE_LETTER: {
                int ko = 0;
                for (int i = start; i < par.length; i++) {
                    if (ignoreFontChange && (par.data[i] & 0xfc00) == 0xe400 && (par.data[i] & 0x03FC) == 0) {
                        ko++;
                        if (i == par.length - 1) {
                            return 0;
                        }
                    } else {
                        if (par.data[i] != '\u0000') {
                            if (AlSymbols.isCSSFirstLetter(par.data[i])) {
                                ko++;
                                return ko;
                            }
                            return 0;
                        }
                        ko++;
                        if (i == par.length - 1) {
                            return 0;
                        }
                    }
                }
                return 0;
            }
            case FLET_MODE_START:
            case FLET_MODE_DIALOG: {
                int ko = 0;
                int i = start;
                for (; i < par.length; i++) {
                    if (ignoreFontChange && (par.data[i] & 0xfc00) == 0xe400 && (par.data[i] & 0x03FC) == 0) {
                        ko++;
                        if (i == par.length - 1) {
                            return 0;
                        }
                    } else if (par.data[i] == '\u0000') {
                        ko++;
                        if (i == par.length - 1) {
                            return 0;
                        }
                    } else {
                        if (par.data[i] != '\u00A0' && par.data[i] != ' ') {
                            if (Character.isUpperCase(par.data[i])) {
                                ko++;
                                if (!two) {
                                    return ko;
                                }
                                i++;
                                break;
                            }
                            return 0;
                        }
                        ko++;
                        if (i == par.length - 1) {
                            return 0;
                        }
                    }
                }

                for (; i < par.length; i++) {
                    if (ignoreFontChange && (par.data[i] & 0xfc00) == 0xe400 && (par.data[i] & 0x03FC) == 0) {
                        skipped++;
                        if (i == par.length - 1) {
                            return ko;
                        }
                    } else {
                        if (par.data[i] != '\u0000') {
                            if (AlSymbols.isCSSFirstLetter(par.data[i])) {
                                ko = ko + skipped + 1;
                            }
                            return ko;
                        }
                        skipped++;
                        if (i == par.length - 1) {
                            return ko;
                        }
                    }
                }

                return ko;
            }
            default:
                return 0;
        }
    }

    private void addRealParagraph(AlPar byN) {
        paragraphs.add(byN);
    }

    protected final void addContent(AlContent par0) {
        if (contents == null) contents = new ArrayList<>();
        if (par0.iType > 9)
            par0.iType = 9;
        contents.add(par0);
    }

    protected final void addLink(AlLink par0) {
        if (links == null) {
            links = new ArrayList<>();
        }
        links.add(par0);
    }

    protected void addLinkFromText(String to) {
        if (linksEnabled) {
            addLink(AlLink.addLink(to, textLength, (stateFlags & 0x40000000000L) != 0 ? 1 : 0));
        }
    }

    protected final boolean addImage(AlImage par0) {
        if (images == null)	images = new ArrayList<>();
        return images.add(par0);
    }

    protected final boolean addTable(AlTable par0) {
        if (tables == null)	tables = new ArrayList<>();
        return tables.add(par0);
    }

    private AlFormats$OneStyleStack addStyleStack(long real_style, int tag) {
        AlFormats$OneStyleStack res = new AlFormats$OneStyleStack(this, (byte) 0);

        res.real_style = real_style;
        res.tag = tag;

        return res;
    }

    protected final void pushStyle(int tag) {
        styleStackPos++;
        if (styleStackPos >= styleStack.size()) {
            styleStack.add(addStyleStack(0L, tag));
            return;
        }
        styleStack.get(styleStackPos).real_style = 0L;
    }

    protected final void setCodePage(int cp, boolean detect, int cpFlag) {
        if (!autoCodePage || cp != -1) {
            codePage = cp;
        } else {
            if (detect) {
                cp = detectCodePage();
                codePage = cp;
            }

            if (cp == -1) {
                cp = PrefManager.getInt(2131624568);
                if ((cp == 1200 || cp == 1201) && cpFlag != -1) {
                    cp = cpFlag;
                }
                codePage = cp;
            }
        }

        charTable = AlCodeConvert.getCP(codePage);
    }

    protected final void addFlags(long flags) {
        stateFlags |= flags;
    }

    // restores the parser state stored with a paragraph before it is parsed again
    protected void beginParagraph(long iType0, int cpFlags, long[] stack, int[] cpArray) {
        stateFlags = iType0;
        currentTagEntryIndex = 0;
        int newCodePage;
        if ((0x80000000 & cpFlags) != 0) {
            newCodePage = -1;
        } else {
            newCodePage = 0xffff & cpFlags;
        }
        if (newCodePage != codePage) {
            setCodePage(newCodePage, false, -1);
        }
        extraFlagOne = (0x10000000 & cpFlags) != 0;
        extraFlagTwo = (0x20000000 & cpFlags) != 0;
        extraFlagThree = (0x40000000 & cpFlags) != 0;
    }

    public void addTextFromTag(String text, boolean link) {
        int len = text.length();
        inTextUpdate = true;
        for (int i = 0; i < len; i++) {
            addChar(text.charAt(i), link);
        }
        inTextUpdate = false;
    }

    protected final int detectCodePage() {
        String charset = null;
        int cp = -1;
        try {
            byte buffer[] = new byte[8192];
            int num;
            int z = bookFile.getSize();

            if (z >= 4096 * 3) {
                num = bookFile.getByteBuffer(1 * 4096, buffer, buffer.length);
            } else if (z >= 4096 * 2) {
                num = bookFile.getByteBuffer(0, buffer, buffer.length);
            } else if (z >= 4096 * 1) {
                num = bookFile.getByteBuffer(0, buffer, z);
            } else {
                return -1;
            }

            UniversalDetector detector = new UniversalDetector(null);
            detector.handleData(buffer, 0, num);
            detector.dataEnd();
            charset = detector.getDetectedCharset();
            detector.reset();
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        if (charset != null) {
            cp = AlSymbols.getTestCodePage(charset, formatName);

            if (cp != -1) Log.d("DETECT CODE PAGE", charset);
        }

        return cp;
    }

    // checks for a byte order mark and for valid UTF-8 sequences at the start of the file
    protected final int detectEncoding() {
        readPos = 0;
        if (codePage == -1) {
            setCodePage(65001, false, -1);
            if (readChar() == '\ufeff') {
                return 65001;
            }
            codePage = -1;
        }
        readPos = 0;
        if (codePage == -1) {
            setCodePage(1200, false, -1);
            if (readChar() == '\ufeff') {
                return 1200;
            }
            codePage = -1;
        }
        readPos = 0;
        if (codePage == -1) {
            setCodePage(1201, false, -1);
            if (readChar() == '\ufeff') {
                return 1201;
            }
            codePage = -1;
        }

        byte[] buffer = new byte[4096];
        int num = bookFile.getByteBuffer(0, buffer, 4096);
        int state = 0;
        int multiByteCount = 0;
        boolean valid = true;
        for (int i = 0; i < num && valid; i++) {
            char c = (char) (buffer[i] & 0xff);
            switch (state) {
                case 0:
                    if ((c & 0x80) == 0) {
                        break;
                    }
                    multiByteCount++;
                    if ((c & 0xfe) == 0xfc) {
                        state = 62;
                    } else if ((c & 0xfc) == 0xf8) {
                        state = 52;
                    } else if ((c & 0xf8) == 0xf0) {
                        state = 42;
                    } else if ((c & 0xf0) == 0xe0) {
                        state = 32;
                    } else if ((c & 0xe0) == 0xc0) {
                        state = 22;
                    } else {
                        valid = false;
                    }
                    break;
                case 32:
                case 42:
                case 43:
                case 52:
                case 53:
                case 54:
                case 62:
                case 63:
                case 64:
                case 65:
                    multiByteCount++;
                    if ((c & 0xc0) == 0x80) {
                        state++;
                    } else {
                        valid = false;
                    }
                    break;
                case 22:
                case 33:
                case 44:
                case 55:
                case 66:
                    multiByteCount++;
                    if ((c & 0xc0) == 0x80) {
                        state = 0;
                    } else {
                        valid = false;
                    }
                    break;
                default:
                    break;
            }
        }
        readPos = 0;
        if (valid) {
            if (multiByteCount > num / 2) {
                return 65001;
            }
            if (multiByteCount > 0 && "TXT".equalsIgnoreCase(formatName)) {
                return 65001;
            }
        }
        return -1;
    }

    protected final char readChar() {
        char c = (char) ((char) bookFile.getByte(readPos++) & 0x00FF);
        switch (codePage) {
            case 65001: // UTF_8
                if ((c & 0x80) != 0) {
                    if ((c & 0x20) != 0) {
                        c = (char) ((c & 0x1F) << 6);
                        c += (char) ((char) bookFile.getByte(readPos++) & 0x3F);
                        c = (char) (c << 6);
                        c += (char) ((char) bookFile.getByte(readPos++) & 0x3F);
                    } else {
                        c = (char) ((c & 0x1F) << 6);
                        c += (char) ((char) bookFile.getByte(readPos++) & 0x3F);
                    }
                }
                break;
            case 1200: // UTF_16LE
                c |= (char) bookFile.getByte(readPos++) << 8;
                break;
            case 1201: // UTF_16BE
                c = (char) (c << 8);
                c |= (char) bookFile.getByte(readPos++) & 0x00FF;
                break;
            default:
                if (c >= 0x80) {
                    c -= 0x80;
                    c = charTable[c];
                }
                break;
        }
        return c;
    }

    protected void setFlagBits(int fl) {
        inTextUpdate = true;
        stateFlags |= fl;
        if (paragraphOpen) this.addChar(currentTagChar(), false);
        inTextUpdate = false;
    }

    protected final char currentTagChar() {
        return  (char) ((
                ((stateFlags) & 0x000003FF)  + 0xe400
        )) ;
    }

    protected final void removeFlags(long flagsOne) {
        stateFlags &= ~flagsOne;
    }

    public abstract void openFormat(int sizeP, int partialP);

    private int findParagraphByPos(int start, int end, int pos) {
        try {
            int p;
            if (pos >= textLength) {
                p = textLength - 1;
            } else {
                p = pos;
            }
            return findParagraphByPos0(start, end, p < 0 ? 0 : p);
        } catch (Exception e) {
            Log.e("findParagraphByPos", String.format("%d,%d,%d,%d", start, end, pos, textLength));
            e.printStackTrace();
            return 0;
        }
    }

    private final int findParagraphByPos0(int start, int end, int pos) {
        int middle = (end + start) >> 1;
        AlPar par = paragraphs.get(middle);
        if (par.start > pos) {
            return findParagraphByPos(start, middle, pos);
        }
        if (par.start + par.length <= pos) {
            return findParagraphByPos(middle, end, pos);
        }
        return middle;
    }

    private static long getParagrapgRealStyle(long iType0) {
        long style = 17185112064L;
        long real;
        if ((iType0 & 0x1000000000L) != 0L) {
            if ((iType0 & 0x1000000000000L) != 0L) {
                style = PrefManager.getStyle(6);
            } else if ((iType0 & 0x800000000000L) != 0L) {
                style = PrefManager.getStyle(5);
            } else if ((iType0 & 0x100000000000L) != 0L) {
                style = PrefManager.getStyle(3);
            } else if ((iType0 & 0x80000000000L) != 0L) {
                style = PrefManager.getStyle(2);
            }
            real = style & ~0x300000000L | iType0 & 0x300000000L;
        } else if ((iType0 & 0x1000000000000L) != 0L) {
            real = PrefManager.getStyle(6);
        } else if ((iType0 & 0x2000000000000L) != 0L) {
            real = 0x400000000000L | PrefManager.getStyle(0);
        } else if ((iType0 & 0x4000000000000L) != 0L) {
            real = 0x400000000000L | PrefManager.getStyle(1);
        } else if ((iType0 & 0x200000000000L) != 0L || (iType0 & 0x100000000L) != 0L) {
            real = PrefManager.getStyle(4);
        } else if ((iType0 & 0x400000000L) != 0L || (iType0 & 0x200000000L) != 0L || (iType0 & 0x2000000000L) != 0L) {
            real = PrefManager.getStyle(7) | 0x20000000000000L;
        } else if ((iType0 & 0x800000000000L) != 0L) {
            real = PrefManager.getStyle(5);
        } else if ((iType0 & 0x4000000000L) != 0L) {
            real = 0x200000000000L;
        } else if ((iType0 & 0x100000000000L) != 0L) {
            real = PrefManager.getStyle(3);
        } else if ((iType0 & 0x80000000000L) != 0L) {
            real = PrefManager.getStyle(2);
        } else if ((iType0 & 0x800000000L) != 0L) {
            real = 19064160256L;
        } else {
            real = 17185112064L;
        }
        long res = real | iType0 & 0xf000000000000000L;
        return res | (res & 0x7000000L) >> 8;
    }

    private void getParagraph(AlPar par) {
        if (storedPar.data == null || storedPar.data.length < par.length) {
            storedPar.data = new char[par.length];
        }
        storedPar.length = par.length;
        parCharCount = 0;
        beginParagraph(par.iType0, par.addon, par.stack, par.cp);
        styleStackPos = 0;
        handleTag(par.positionS, par.positionE + 1);
    }

    private void getPreparedParagraph0(int num, AlPar par) {
        AlPar p;
        if (par == null) {
            p = paragraphs.get(num);
        } else {
            p = par;
        }
        int length = p.length;
        getParagraph(p);

        for (int i = 0; i < length; i++) {
            char c = storedPar.data[i];
            if (c == '\u00ad') {
                storedPar.data[i] = '\0';
            } else if (c == '\u2011') {
                storedPar.data[i] = '-';
            } else if (c == '\u3000') {
                storedPar.data[i] = ' ';
            }
        }

        if ((p.iType0 & 0x1000000000080L) == 0x80L) {
            int curStyle = 0x80;
            boolean allMarked = true;
            for (int i = 0; i < length; i++) {
                char c = storedPar.data[i];
                if ((c & 0xfc00) == 0xe400 && (c & 0x80) == 0) {
                    curStyle = c & 0x3ff;
                } else if ((curStyle & 0x80) == 0 && c != ' ' && c != '\u00a0') {
                    allMarked = false;
                    break;
                }
            }
            if (allMarked) {
                p.iType0 |= 0x1000000000000L;
            }
        }

        if ((PrefManager.getInt(2131624588) & 0x4000000) != 0 && (p.iType0 & 0x1000000000000L) == 0L) {
            int styleFlag = (int) (p.iType0 & 0x80L);
            for (int i = 0; i < length; i++) {
                char c = storedPar.data[i];
                if ((c & 0xfc00) == 0xe400 && (c & 0x80) == 0) {
                    styleFlag = 0;
                } else if (c == '\u00a0' && styleFlag == 0 && i < length - 1 && !AlSymbols.isDashPunctuation(storedPar.data[i + 1])) {
                    storedPar.data[i] = ' ';
                }
            }
        }

        // a link holding only digits, brackets or '*' in a style-4 tag gets the flag 8 on that tag
        if ((PrefManager.getInt(2131624588) & 0x400) == 0) {
            int tagPos = -3;
            for (int i = 0; i < length; i++) {
                char c = storedPar.data[i];
                if (c == '\u0001' && i != 0) {
                    tagPos = -2;
                    continue;
                }
                if ((c & 0xfc00) == 0xe400) {
                    if (tagPos == -1) {
                        if ((c & 0x3c) == 4) {
                            tagPos = i;
                        }
                        continue;
                    }
                    if (tagPos < 0) {
                        continue;
                    }
                    if ((c & 4) == 0) {
                        storedPar.data[tagPos] |= 8;
                    }
                } else if (tagPos == -2) {
                    if (c == '\0') {
                        continue;
                    }
                } else {
                    if (tagPos < 0 || c == '\0' || c == '[' || c == ']' || c == '{' || c == '}'
                            || c == '(' || c == ')' || c == '*' || (c >= '0' && c <= '9')) {
                        continue;
                    }
                }
                tagPos = -1;
            }
        }

        if ((p.iType0 & 0x1000000000000L) != 0L && length > 1) {
            for (int i = 0; i < length - 1; i++) {
                if (storedPar.data[i] == ' ') {
                    for (int k = i + 1; k < length; k++) {
                        if (storedPar.data[k] >= ' ' && (storedPar.data[k] & 0xfc00) != 0xe400 && storedPar.data[k] == ' ') {
                            storedPar.data[i] = '\u00a0';
                            break;
                        }
                    }
                } else {
                    i++;
                }
            }
            return;
        }

        int dashMode = PrefManager.getInt(2131624594) >> 26 & 3;
        if (dashMode == 2) {
            return;
        }
        boolean marked = (p.iType0 & 0x1000000000080L) != 0L;
        int i;
        for (i = 0; i < length; i++) {
            char c = storedPar.data[i];
            if (Character.getType(c) == Character.SPACE_SEPARATOR) {
                if (marked) {
                    return;
                }
                storedPar.data[i] = '\0';
            } else {
                if (c >= ' ' && (c & 0xfc00) != 0xe400) {
                    if (c != '\u2022') {
                        if (Character.getType(c) != Character.DASH_PUNCTUATION) {
                            return;
                        }
                        if (dashMode == 0) {
                            storedPar.data[i] = '\u2014';
                        }
                    }
                    i++;
                    break;
                }
                marked = (c & 0x80) != 0;
            }
        }
        for (; i < length; i++) {
            char c = storedPar.data[i];
            if (Character.getType(c) == Character.SPACE_SEPARATOR) {
                storedPar.data[i] = '\u00a0';
                i++;
                break;
            }
            if (c >= ' ' && (c & 0xfc00) != 0xe400) {
                return;
            }
        }
        for (; i < length; i++) {
            char c = storedPar.data[i];
            if (Character.getType(c) == Character.SPACE_SEPARATOR) {
                storedPar.data[i] = '\0';
            } else if (c >= ' ' && (c & 0xfc00) != 0xe400) {
                return;
            }
        }
    }

    private boolean isInlineImage() {
        boolean inAttr = false;
        for (int i = 0; i < storedPar.length; i++) {
            char c = storedPar.data[i];
            if (c < ' ') {
                switch (c) {
                    case '\u0001':
                    case '\u0002':
                    case '\u000b':
                        inAttr = true;
                        break;
                    case '\u0003':
                    case '\u0004':
                    case '\f':
                        inAttr = false;
                        break;
                    default:
                        break;
                }
            } else if ((c & 0xfc00) != 0xe400 && !inAttr && c > ' ') {
                return true;
            }
        }
        return false;
    }

    // fills text and style buffers starting with the given position, returns the number of symbols filled
    private int getParagraphSlot(int pos, char[] text, long[] style) {
        Log.d(formatName + " fill " + pos, AlApp.shtampTime());
        int markMode = ProfileManager.isMarkFirstLetter() & 3;
        boolean extendedFirstLetter = (PrefManager.getInt(2131624588) & 1) != 0;
        boolean two = extendedFirstLetter && (PrefManager.getInt(2131624588) & 2) != 0;
        boolean dashFirstLetter = (PrefManager.getInt(2131624588) & 4) != 0;
        long ignoreMask = (PrefManager.getInt(2131624588) & 0x10) != 0 ? 3L : 0L;

        int parNum = findParagraphByPos(0, paragraphs.size(), pos);
        AlPar par = paragraphs.get(parNum);
        getPreparedParagraph0(parNum, par);
        char tag = (char) ((par.iType0 & 0x3ffL) | 0x8000L);
        if ((par.iType0 & 0x80000L) != 0L) {
            tag |= 0x4000;
        }
        if ((par.iType0 & 0x20000L) != 0L) {
            tag |= 0x2000;
        }
        if ((par.iType0 & 0x40000L) != 0L && PrefManager.getScreenFlag(2097152)) {
            tag |= 0x400;
        }
        long parStyle = getParagrapgRealStyle(par.iType0);
        long styleSel3 = PrefManager.getStyle(10);
        long styleSel1 = PrefManager.getStyle(8);
        long styleSel2 = PrefManager.getStyle(9);
        long styleBit7 = PrefManager.getStyle(13);
        long styleBit9 = PrefManager.getStyle(14);
        int skip = pos - par.start;
        long savedStyle = 0L;
        int i = 0;
        int fletCount = 0;
        boolean inAttr = false;

        // replay the state of the paragraph up to the requested position
        for (; i < skip; i++) {
            char c = storedPar.data[i];
            if (c < ' ') {
                if (fletCount > 0) {
                    fletCount--;
                }
                switch (c) {
                    case '\u0001':
                    case '\u0002':
                        inAttr = true;
                        break;
                    case '\u0003':
                    case '\u0004':
                        inAttr = false;
                        break;
                    case '\n':
                        tag |= 0x8000;
                        break;
                    case '\u000b': {
                        if (isInlineImage()) {
                            inAttr = true;
                            break;
                        }
                        long imageStyle = PrefManager.getStyle(4) & ~0x30c0300000000L | 0x1040300000000L;
                        par.iType0 |= 0x400000000000L;
                        tag |= 0x8000;
                        savedStyle = parStyle;
                        parStyle = imageStyle;
                        break;
                    }
                    case '\f':
                        if (!isInlineImage()) {
                            par.iType0 &= ~0x400000000000L;
                            tag |= 0x8000;
                            parStyle = savedStyle;
                            savedStyle = 0L;
                        } else {
                            inAttr = false;
                        }
                        break;
                    default:
                        break;
                }
                continue;
            }
            if ((c & 0xfc00) == 0xe400) {
                tag = (char) ((tag & 0xfc00) | (c & 0x3ff));
                continue;
            }
            if ((tag & 0x8000L) == 0L || inAttr || (c & 0xfc00) == 0xe400 || c <= ' ' && c != '\u0003') {
                if (fletCount > 0) {
                    fletCount--;
                }
                continue;
            }
            if ((par.iType0 & (4496998262637567L - ignoreMask)) == 0L && (tag & (1023L - ignoreMask)) == 0L) {
                boolean allowed;
                switch (markMode) {
                    case 1:
                    case 3:
                        allowed = true;
                        break;
                    case 2:
                        allowed = (par.iType0 & (4499197285893119L - ignoreMask)) == 2199023255552L;
                        break;
                    default:
                        allowed = false;
                        break;
                }
                if (allowed) {
                    if (Character.isUpperCase(c) && (i == parCharCount - 1 || !Character.isUpperCase(storedPar.data[i + 1]))) {
                        if (two) {
                            fletCount = isValidFLet(FLET_MODE_LETTER, storedPar, i + 1, two, ignoreMask != 0L);
                        }
                    } else if (!extendedFirstLetter || !AlSymbols.isDigit(c)) {
                        if (extendedFirstLetter && AlSymbols.isCSSFirstLetter(c)) {
                            fletCount = isValidFLet(FLET_MODE_START, storedPar, i + 1, two, ignoreMask != 0L);
                        } else if (dashFirstLetter && AlSymbols.isDashPunctuation(c)) {
                            fletCount = isValidFLet(FLET_MODE_DIALOG, storedPar, i + 1, two, ignoreMask != 0L);
                        }
                    } else {
                        fletCount = isValidFLet(FLET_MODE_LETTER, storedPar, i + 1, two, ignoreMask != 0L);
                    }
                }
            }
            tag = (char) (tag & ~0xe400);
        }

        int count = 0;
        while (true) {
            if (i >= storedPar.length) {
                parNum++;
                if (parNum == paragraphs.size()) {
                    Log.d(formatName + " fill_end", AlApp.shtampTime());
                    return count;
                }
                par = paragraphs.get(parNum);
                getPreparedParagraph0(parNum, par);
                tag = (char) ((par.iType0 & 0x3ffL) | 0x8000L);
                if ((par.iType0 & 0x80000L) != 0L) {
                    tag |= 0x4000;
                }
                if ((par.iType0 & 0x20000L) != 0L) {
                    tag |= 0x2000;
                }
                if ((par.iType0 & 0x40000L) != 0L && PrefManager.getScreenFlag(2097152)) {
                    tag |= 0x400;
                }
                parStyle = getParagrapgRealStyle(par.iType0);
                i = 0;
                fletCount = 0;
                continue;
            }

            char c = storedPar.data[i];
            int charFlag = 0;
            if (c < ' ') {
                text[count] = '\0';
                switch (c) {
                    case '\u0001':
                    case '\u0002':
                        inAttr = true;
                        break;
                    case '\u0003':
                        text[count] = c;
                        charFlag = 0x800;
                        inAttr = false;
                        break;
                    case '\u0004':
                        inAttr = false;
                        break;
                    case '\u0007':
                        text[count] = c;
                        break;
                    case '\n':
                        tag |= 0x8000;
                        break;
                    case '\u000b': {
                        if (isInlineImage()) {
                            inAttr = true;
                            break;
                        }
                        long imageStyle = PrefManager.getStyle(4) & ~0x30c0300000000L | 0x1040300000000L;
                        par.iType0 |= 0x400000000000L;
                        savedStyle = parStyle;
                        parStyle = imageStyle;
                        tag |= 0x8000;
                        break;
                    }
                    case '\f':
                        if (isInlineImage()) {
                            inAttr = false;
                            break;
                        }
                        par.iType0 &= ~0x400000000000L;
                        parStyle = savedStyle;
                        tag |= 0x8000;
                        savedStyle = 0L;
                        break;
                    default:
                        break;
                }
            } else {
                if ((c & 0xfc00) == 0xe400) {
                    if ((tag & 4L) != 0L && (c & 4L) == 0L) {
                        for (int k = count - 1; k >= 0; k--) {
                            if (text[k] > ' ') {
                                style[k] |= 0x100000000000L;
                                break;
                            }
                        }
                    }
                    tag = (char) ((tag & 0xfc00) | (c & 0x3ff));
                    text[count] = '\0';
                } else if (!inAttr) {
                    text[count] = c;
                } else {
                    text[count] = '\0';
                }
            }
            style[count] = charFlag + tag;
            if (PrefManager.styleSumm) {
                style[count] |= parStyle;
            } else {
                style[count] ^= parStyle;
            }
            long curTag = tag;
            boolean isSup = (curTag & 4L) != 0L;
            if (isSup) {
                style[count] &= ~0x1f000000000L;
                style[count] |= 0x3000000000L;
            }
            if (fletCount > 0) {
                style[count] |= 0x800000000L;
                style[count] &= ~3L;
                if ((c == '\u00a0' || c == ' ') && ProfileManager.classicFirstLetter
                        && (PrefManager.getInt(2131624594) >> 26 & 3) != 2) {
                    text[count] = '\0';
                } else if (c == ' ' && ProfileManager.classicFirstLetter) {
                    text[count] = '\u00a0';
                }
                fletCount--;
            }
            if ((curTag & 0x8000L) != 0L && !inAttr && text[count] != '\0' && (c > ' ' || c == '\u0003')) {
                if ((par.iType0 & (4496998262637567L - ignoreMask)) == 0L && (curTag & (1023L - ignoreMask)) == 0L) {
                    boolean allowed;
                    switch (markMode) {
                        case 1:
                        case 3:
                            allowed = true;
                            break;
                        case 2:
                            allowed = (par.iType0 & (4499197285893119L - ignoreMask)) == 2199023255552L;
                            break;
                        default:
                            allowed = false;
                            break;
                    }
                    if (allowed) {
                        if (Character.isUpperCase(c) && (i == parCharCount - 1 || !Character.isUpperCase(storedPar.data[i + 1]))) {
                            style[count] |= 0x800000000L;
                            style[count] &= ~3L;
                            if (two) {
                                fletCount = isValidFLet(FLET_MODE_LETTER, storedPar, i + 1, two, ignoreMask != 0L);
                            }
                        } else if (!extendedFirstLetter || !AlSymbols.isDigit(c)) {
                            if (extendedFirstLetter && AlSymbols.isCSSFirstLetter(c)) {
                                fletCount = isValidFLet(FLET_MODE_START, storedPar, i + 1, two, ignoreMask != 0L);
                                if (fletCount > 0) {
                                    style[count] |= 0x800000000L;
                                }
                            } else if (dashFirstLetter && AlSymbols.isDashPunctuation(c)) {
                                fletCount = isValidFLet(FLET_MODE_DIALOG, storedPar, i + 1, two, ignoreMask != 0L);
                                if (fletCount > 0) {
                                    style[count] |= 0x800000000L;
                                }
                            }
                        } else {
                            style[count] |= 0x800000000L;
                            fletCount = isValidFLet(FLET_MODE_LETTER, storedPar, i + 1, two, ignoreMask != 0L);
                        }
                    }
                }
                tag = (char) (curTag & ~0xe400L);
            }

            if ((style[count] & 0x800000000L) == 0L) {
                long markTag = tag;
                if ((markTag & 0x283L) != 0L) {
                    long colorSource = style[count];
                    long extraSource = style[count];
                    if ((markTag & 0x200L) != 0L) {
                        int sel = (int) styleBit9;
                        int colorSel = sel & 0xc;
                        if (colorSel != 0) {
                            if (colorSel != 4 ? colorSel == 8 : (style[count] & 0x7000000L) == 0L) {
                                colorSource = styleBit9;
                            }
                        } else if ((par.iType0 & 0xff9ff00000000L) == 0L) {
                            colorSource = styleBit9 | 0x8000000L;
                        }
                        if (!isSup) {
                            int extraSel = sel & 0x30;
                            if (extraSel != 0) {
                                if (extraSel != 16 ? extraSel == 32 : (style[count] & 0x7000000L) == 0L) {
                                    extraSource = styleBit9;
                                }
                            } else if ((par.iType0 & 0xff9ff00000000L) == 0L) {
                                extraSource = styleBit9;
                            }
                        }
                    }
                    long selection = tag & 3;
                    if (selection == 1L) {
                        int sel = (int) styleSel1;
                        int colorSel = sel & 0xc;
                        if (colorSel != 0 ? colorSel != 4 ? colorSel == 8 : (style[count] & 0x7000000L) == 0L
                                : (par.iType0 & 0xff9ff00000000L) == 0L) {
                            colorSource = styleSel1;
                        }
                        if (!isSup) {
                            int extraSel = sel & 0x30;
                            if (extraSel != 0 ? extraSel != 16 ? extraSel == 32 : (style[count] & 0x7000000L) == 0L
                                    : (par.iType0 & 0xff9ff00000000L) == 0L) {
                                extraSource = styleSel1;
                            }
                        }
                    }
                    if (selection == 2L) {
                        int sel = (int) styleSel2;
                        int colorSel = sel & 0xc;
                        if (colorSel != 0 ? colorSel != 4 ? colorSel == 8 : (style[count] & 0x7000000L) == 0L
                                : (par.iType0 & 0xff9ff00000000L) == 0L) {
                            colorSource = styleSel2;
                        }
                        if (!isSup) {
                            int extraSel = sel & 0x30;
                            if (extraSel != 0 ? extraSel != 16 ? extraSel == 32 : (style[count] & 0x7000000L) == 0L
                                    : (par.iType0 & 0xff9ff00000000L) == 0L) {
                                extraSource = styleSel2;
                            }
                        }
                    }
                    if (selection == 3L) {
                        int sel = (int) styleSel3;
                        int colorSel = sel & 0xc;
                        if (colorSel != 0 ? colorSel != 4 ? colorSel == 8 : (style[count] & 0x7000000L) == 0L
                                : (par.iType0 & 0xff9ff00000000L) == 0L) {
                            colorSource = styleSel3;
                        }
                        if (!isSup) {
                            int extraSel = sel & 0x30;
                            if (extraSel != 0 ? extraSel != 16 ? extraSel == 32 : (style[count] & 0x7000000L) == 0L
                                    : (par.iType0 & 0xff9ff00000000L) == 0L) {
                                extraSource = styleSel3;
                            }
                        }
                    }
                    if ((markTag & 0x80L) != 0L) {
                        colorSource = styleBit7;
                        if (!isSup) {
                            int extraSel = (int) styleBit7 & 0x30;
                            if (extraSel != 0 ? extraSel != 16 ? extraSel == 32 : (style[count] & 0x7000000L) == 0L
                                    : (par.iType0 & 0xff9ff00000000L) == 0L) {
                                extraSource = styleBit7;
                            }
                        }
                    }
                    style[count] &= ~0x1f007000000L;
                    style[count] |= colorSource & 0xf000000L | extraSource & 0x1f000000000L;
                }
            }
            if (++count == 16384) {
                return count;
            }
            i++;
        }
    }

    private int add2saveHTML(char[] buffer, int start, String st) {
        int numByte = 0;
        while (numByte < st.length()) {
            buffer[start + numByte] = st.charAt(numByte);
            numByte++;
        }

        return numByte;
    }

    private void save2HTML_real() throws IOException {
        char [] charBuffer = new char[8192];
        byte [] byteBuffer = new byte[32768];

        String tst = PrefManager.getString(2131624572);
        tst += "OReader/editors/" + bookFile.getLastName02(true) + ".html";

        File fH = new File(tst);
        FileOutputStream ou = new FileOutputStream(fH);
        try {

        charBuffer[0] = (char) 0xFEFF;
        int currPos = 1;

        currPos += add2saveHTML(charBuffer, currPos, "\r\n<html>\r\n<head>\r\n<META http-equiv=Content-Type content=\"text/html; charset=utf-8\">\r\n</head>\r\n<body>\r\n");

        boolean attrImage = false;

        int pgr = 0;
        while (pgr < paragraphs.size()) {

            AlPar p = paragraphs.get(pgr);
            getPreparedParagraph0(pgr, p);

            if ((p.iType0 & 0x20000L) != 0) currPos += add2saveHTML(charBuffer, currPos, "<p></p>\r\n");
            if ((p.iType0 & 0x80000L) != 0) currPos += add2saveHTML(charBuffer, currPos, "<p></p>\r\n");

            if (p.length > 0) {
                long real_style = getParagrapgRealStyle(p.iType0);

                String prev = "<p>&nbsp;&nbsp;&nbsp;&nbsp;";

                int iStart = (int) p.iType0;

                if ((p.iType0 & 0x2000000000000L) != 0)
                    prev = "<h1 align=\"center\">";
                else if ((p.iType0 & 0x4000000000000L) != 0)
                    prev = "<h2 align=\"center\">";
                else {
                    long a = real_style & 0x300000000L;

                    if (a == 0x300000000L)
                        prev = "<p align=\"center\">";
                    else if (a == 0x100000000L)
                        prev = "<p align=\"left\">";
                    else if (a == 0x200000000L)
                        prev = "<p align=\"right\">";
                }

                currPos += add2saveHTML(charBuffer, currPos, prev);

                if ((iStart & 1) != 0) currPos += add2saveHTML(charBuffer, currPos, "<b>");
                if ((iStart & 2) != 0) currPos += add2saveHTML(charBuffer, currPos, "<i>");

                if ((iStart & 8) != 0) currPos += add2saveHTML(charBuffer, currPos, "<sup>");
                if ((iStart & 16) != 0) currPos += add2saveHTML(charBuffer, currPos, "<sub>");
                if ((iStart & 32) != 0) currPos += add2saveHTML(charBuffer, currPos, "<u>");
                if ((iStart & 64) != 0) currPos += add2saveHTML(charBuffer, currPos, "<s>");

                pgr++;
                int curStyle = iStart;

                for (int i = 0; i < storedPar.length; i++) {
                    char c = storedPar.data[i];

                    if (c < 32) {
                        switch (c) {
                            case 0x01:
                            case 0x02:
                            case 0x0B:
                                attrImage = true;
                                break;

                            case 0x03:
                            case 0x04:
                            case 0x0C:
                                attrImage = false;
                                break;

                            default:
                                break;
                        }
                    } else if ((c & 0xFC00) == 0xe400) {
                        curStyle = c & 0x03FF;

                        if ((iStart & 1) != (curStyle & 1)) currPos += add2saveHTML(charBuffer, currPos, (curStyle & 1) != 0 ? "<b>" : "</b>");
                        if ((iStart & 2) != (curStyle & 2)) currPos += add2saveHTML(charBuffer, currPos, (curStyle & 2) != 0 ? "<i>" : "</i>");
                        if ((iStart & 8) != (curStyle & 8)) currPos += add2saveHTML(charBuffer, currPos, (curStyle & 8) != 0 ? "<sup>" : "</sup>");
                        if ((iStart & 16) != (curStyle & 16)) currPos += add2saveHTML(charBuffer, currPos, (curStyle & 16) != 0 ? "<sub>" : "</sub>");
                        if ((iStart & 32) != (curStyle & 32)) currPos += add2saveHTML(charBuffer, currPos, (curStyle & 32) != 0 ? "<u>" : "</u>");
                        if ((iStart & 64) != (curStyle & 64)) currPos += add2saveHTML(charBuffer, currPos, (curStyle & 64) != 0 ? "<s>" : "</s>");

                        iStart = curStyle;
                    } else if (!attrImage) {
                        switch (c) {
                            case '&':
                                charBuffer[currPos++] = '&';
                                charBuffer[currPos++] = 'a';
                                charBuffer[currPos++] = 'm';
                                charBuffer[currPos++] = 'p';
                                charBuffer[currPos++] = ';';
                                break;
                            case '<':
                                charBuffer[currPos++] = '&';
                                charBuffer[currPos++] = 'l';
                                charBuffer[currPos++] = 't';
                                charBuffer[currPos++] = ';';
                                break;
                            case '>':
                                charBuffer[currPos++] = '&';
                                charBuffer[currPos++] = 'g';
                                charBuffer[currPos++] = 't';
                                charBuffer[currPos++] = ';';
                                break;
                            case '\'':
                                charBuffer[currPos++] = '&';
                                charBuffer[currPos++] = 'a';
                                charBuffer[currPos++] = 'p';
                                charBuffer[currPos++] = 'o';
                                charBuffer[currPos++] = 's';
                                charBuffer[currPos++] = ';';
                                break;
                            case '"':
                                charBuffer[currPos++] = '&';
                                charBuffer[currPos++] = 'q';
                                charBuffer[currPos++] = 'u';
                                charBuffer[currPos++] = 'o';
                                charBuffer[currPos++] = 't';
                                charBuffer[currPos++] = ';';
                                break;
                            default:
                                charBuffer[currPos++] = c;
                                break;
                        }
                    }

                    if (i == storedPar.length - 1) {
                        if ((curStyle & 1) != 0) currPos += add2saveHTML(charBuffer, currPos, "</b>");
                        if ((curStyle & 2) != 0) currPos += add2saveHTML(charBuffer, currPos, "</i>");
                        if ((curStyle & 8) != 0) currPos += add2saveHTML(charBuffer, currPos, "</sup>");
                        if ((curStyle & 16) != 0) currPos += add2saveHTML(charBuffer, currPos, "</sub>");
                        if ((curStyle & 32) != 0) currPos += add2saveHTML(charBuffer, currPos, "</u>");
                        if ((curStyle & 64) != 0) currPos += add2saveHTML(charBuffer, currPos, "</s>");

                        currPos += add2saveHTML(charBuffer, currPos,
                                (p.iType0 & 0x2000000000000L) != 0 ? "</h1>\r\n" : (p.iType0 & 0x4000000000000L) != 0 ? "</h2>\r\n" : "</p>\r\n");
                        if (pgr == paragraphs.size())
                            currPos += add2saveHTML(charBuffer, currPos, "</body></html>");
                    }
                    if (currPos > 4096 || pgr == paragraphs.size() && i == storedPar.length - 1) {
                        int a = AlCodeConvert.char2utf8(charBuffer, currPos, byteBuffer);

                        if (a > 0) ou.write(byteBuffer, 0, a);
                        currPos = 0;
                    }
                }
            }
        }
        } finally {
            ou.flush();
            ou.close();
        }
    }

    protected final long popStyle() {
        int idx = styleStackPos;
        long _tmp = styleStack.get(idx).real_style;
        if (styleStackPos > 0) {
            styleStackPos--;
        }

        return _tmp;
    }

    protected abstract void addChar(char c, boolean isLink);

    protected abstract void handleTag(int start, int end);

    private void save2Txt_real() throws IOException {
        char [] charBuffer = new char[8192];
        byte [] byteBuffer = new byte[32768];

        String tst = PrefManager.getString(2131624572);
        tst += "OReader/editors/" + bookFile.getLastName02(true) + ".txt";

        File fH = new File(tst);
        FileOutputStream ou = new FileOutputStream(fH);
        try {

        charBuffer[0] = (char) 0xFEFF;
        int currPos = 1;

        boolean bb = false;

        int pgr = 0;
        while (pgr < paragraphs.size()) {

            AlPar p = paragraphs.get(pgr);
            getPreparedParagraph0(pgr, p);

            if ((p.iType0 & 0x80000L) != 0) {
                charBuffer[currPos++] = '\r';
                charBuffer[currPos++] = '\n';
            }
            if ((p.iType0 & 0x20000L) != 0) {
                charBuffer[currPos++] = '\r';
                charBuffer[currPos++] = '\n';
            }
            charBuffer[currPos++] = '\r';
            charBuffer[currPos++] = '\n';
            charBuffer[currPos++] = '\t';
            pgr++;

            for (int i = 0; i < storedPar.length; i++) {
                char c = storedPar.data[i];

                if (c < 32) {
                    switch (c) {
                        case 0x01:
                        case 0x02:
                        case 0x0B:
                            bb = true;
                            break;

                        case 0x03:
                        case 0x04:
                        case 0x0C:
                            bb = false;
                            break;

                        default:
                            break;
                    }
                } else if ((c & 0xFC00) != 0xe400 && !bb) {
                    charBuffer[currPos++] = c;
                }

                if (currPos > 4096 || pgr == paragraphs.size() && i == storedPar.length - 1) {
                    int a = AlCodeConvert.char2utf8(charBuffer, currPos, byteBuffer);

                    if (a > 0) ou.write(byteBuffer, 0, a);
                    currPos = 0;
                }
            }
        }
        } finally {
            ou.flush();
            ou.close();
        }
    }

    public void closeFile() {
        AlMarker.clear(AlApp.fMark0);
        paragraphs.clear();
        if (images != null) {
            images.clear();
        }
        images = null;
        if (tables != null) {
            tables.clear();
        }
        tables = null;
        if (links != null) {
            links.clear();
        }
        links = null;
        if (contents != null) {
            contents.clear();
        }
        contents = null;
        if (mrk != null) {
            mrk.clear();
        }
        mrk = null;
        if (book_authors != null) {
            book_authors.clear();
        }
        book_authors = null;
        if (genres != null) {
            genres.clear();
        }
        genres = null;
        if (series != null) {
            series.clear();
        }
        series = null;
        book_title = null;
        resetTextBuffer();
    }

    public void createDebugFile() {
        Log.i("create debug file", "start");

        bookFile.createDebugFile();

        FileOutputStream d;

        try {
            d = new FileOutputStream(PrefManager.getString(2131624572) + "OReader/f.dbg");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        String str = "\uFEFF" + bookFile.getFullName()  + "\r\n"; try {d.write(str.getBytes());} catch (IOException e) {}
        str = bookFile.toString() + toString(); try {d.write(str.getBytes());} catch (IOException e) {}

        int i;

        if (book_title != null) {
            str = "\n\r" + "Title: \"" + book_title + "\""; try {d.write(str.getBytes("UTF-8"));} catch (IOException ignored) {}
        }

        if (book_authors != null) {
            str = "\n\r" + "Authors: ";
            for (i = 0; i < book_authors.size(); i++) {
                str += "\"" + book_authors.get(i) + "\" ";
            }
            try {d.write(str.getBytes("UTF-8"));} catch (IOException ignored) {}
        }

        if (genres != null) {
            str = "\n\r" + "Genres: ";
            for (i = 0; i < genres.size(); i++) {
                str += "\"" + genres.get(i) + "\" ";
            }
            try {d.write(str.getBytes("UTF-8"));} catch (IOException ignored) {}
        }

        if (series != null) {
            str = "\n\r" + "Series: ";
            for (i = 0; i < series.size(); i++) {
                str += "\"" + series.get(i) + "\" ";
            }
            str += "\n\r";
            try {d.write(str.getBytes("UTF-8"));} catch (IOException ignored) {}
        }


        if (links != null) {
            str = "\n\rLinks:"; try {d.write(str.getBytes("UTF-8"));} catch (IOException ignored) {}

            for (i  = 0; i < links.size(); i++) {
                str = "\n\r" + links.get(i).toString();
                try {d.write(str.getBytes("UTF-8"));} catch (IOException ignored) {}
            }
        }

        if (images != null) {
            str = "\r\n\n\rImages:"; try {d.write(str.getBytes("UTF-8"));} catch (IOException ignored) {}

            for (i  = 0; i < images.size(); i++) {
                str = "\n\r" + images.get(i).toString();
                try {d.write(str.getBytes("UTF-8"));} catch (IOException ignored) {}
            }
        }

        if (tables != null) {
            str = "\r\n\n\rTables:"; try {d.write(str.getBytes("UTF-8"));} catch (IOException ignored) {}

            for (i  = 0; i < tables.size(); i++) {
                str = "\n\r" + tables.get(i).toString();
                try {d.write(str.getBytes("UTF-8"));} catch (IOException ignored) {}
            }
        }

        if (contents != null) {
            str = "\r\n\n\rContent:"; try {d.write(str.getBytes("UTF-8"));} catch (IOException ignored) {}

            for (i  = 0; i < contents.size(); i++) {
                str = "\n\r" + contents.get(i).toString();
                try {d.write(str.getBytes("UTF-8"));} catch (IOException ignored) {}
            }
        }

        for (i  = 0; i < paragraphs.size(); i++) {
            str = "\n\r\n\r" + paragraphs.get(i).toString() + "\n\r";
            try {d.write(str.getBytes("UTF-8"));} catch (IOException ignored) {}

            getParagraph(paragraphs.get(i));

            if (storedPar.data != null) {
                String parText = String.copyValueOf(storedPar.data,0, paragraphs.get(i).length);
                try {d.write(parText.getBytes());} catch (IOException ignored) {}
            }
        }

        try {d.close();} catch (IOException ignored) {}

        Log.i("create debug file", "stop");
    }


    public boolean save2Edit(String removeFrom, AlLinkPressed p) {
        try {
            bookFile.save2Edit_real(removeFrom, p, codePage, editParam);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean save2HTML() {
        try {
            save2HTML_real();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean save2Txt() {
        try {
            save2Txt_real();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public int getPrevContent(int prev) {
        if (contents == null) {
            return prev;
        }
        int z;
        for (z = contents.size() - 1; z >= 0; z--) {
            if (contents.get(z).positionS < prev) {
                return contents.get(z).positionS;
            }
        }
        return prev;
    }


    public void resetTextBuffer() {
        bufferTextPos[0] = -1;
        bufferTextPos[1] = -1;
        bufferNotesStartPosition = -1;
    }

    public int getNextContent(int next) {
        if (contents == null) {
            return next;
        }
        for (int z = 0; z < contents.size(); z++) {
            if (contents.get(z).positionS >= next) {
                return contents.get(z).positionS;
            }
        }
        return next;
    }

    protected void setLineBreakFlag() {
        stateFlags |= 0x80000L;
        paragraphOpen = false;
    }

    protected void setEmptyLineFlag() {
        stateFlags |= 0x20000L;
        paragraphOpen = false;
    }

    public String getTitleAuthorShort() {
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        if (book_title != null) {
            sb.append('"').append(book_title.trim()).append('"');
        }
        if (book_authors != null && book_authors.size() != 0) {
            if (sb.length() > 0) sb.append(" \u2022 ");
            sb.append(book_authors.get(0).trim());
        }

        return (sb.length() > 0) ? sb.toString() : null;
    }

    public String getTitleOrFileName() {
        if (book_title != null) return book_title;
        String tmp = getPublicFileName();

        int a = tmp.lastIndexOf('.');
        if (a != -1) tmp = tmp.substring(0, a);

        while (tmp.length() > 0 && AlReader3GridOpenFile.isValidFileExt(tmp)) {
            a = tmp.lastIndexOf('.');
            if (a != -1) tmp = tmp.substring(0, a);
        }
        return (tmp.length() > 0) ? tmp : getPublicFileName();
    }

    public static final String PrgUsed = ", AlReader.Droid";


    protected void onPrepareAll() {}

    public void prepareAll() {
        netName = createNetName0(book_authors, book_title, bookFile.getFullName(), false);
        contentPlace = null;
        if (contents != null) {
            int minLevel = 100;
            for (int z = 0; z < contents.size(); z++) {
                if (contents.get(z).iType < minLevel) {
                    minLevel = contents.get(z).iType;
                }
            }
            if (minLevel != 0) {
                for (int z = 0; z < contents.size(); z++) {
                    contents.get(z).iType -= minLevel;
                }
            }
            contentPlace = new int[contents.size()];
            StringBuilder sb = new StringBuilder();
            for (int z = 0; z < contents.size(); z++) {
                AlContent content = contents.get(z);
                contentPlace[z] = content.positionS;
                sb.setLength(0);
                sb.append(content.name);

                // drop image and link attributes from the title
                boolean inAttr = false;
                for (int k = 0; k < sb.length(); k++) {
                    if (sb.charAt(k) == '\u0002' || sb.charAt(k) == '\u0001') {
                        inAttr = true;
                    }
                    while (inAttr && k < sb.length()) {
                        if (sb.charAt(k) == '\u0003' || sb.charAt(k) == '\u0004') {
                            inAttr = false;
                        }
                        sb.deleteCharAt(k);
                    }
                }
                for (int k = 0; k < sb.length(); k++) {
                    if ((sb.charAt(k) & 0xfc00) != 0xe400 && sb.charAt(k) >= ' ') {
                        if (sb.charAt(k) == '\u00a0') {
                            sb.setCharAt(k, ' ');
                        }
                    } else {
                        sb.setCharAt(k, '\0');
                    }
                }
                int k = 0;
                while (k < sb.length()) {
                    if (sb.charAt(k) != '\0' && sb.charAt(k) != '\u00ad') {
                        k++;
                        continue;
                    }
                    sb.deleteCharAt(k);
                }
                for (int m = 0; m < sb.length(); m++) {
                    while (sb.charAt(m) == ' ') {
                        int n = m + 1;
                        if (n >= sb.length() || sb.charAt(n) != ' ') {
                            break;
                        }
                        sb.deleteCharAt(m);
                    }
                }
                while (sb.length() > 0 && sb.charAt(0) == ' ') {
                    sb.deleteCharAt(0);
                }
                while (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
                    sb.deleteCharAt(sb.length() - 1);
                }
                content.name = sb.toString();
            }
        }
        onPrepareAll();
        if (links != null) {
            for (int z = 0; z < links.size(); z++) {
                AlLink link = links.get(z);
                if (link.iType == 1 && link.positionE == -1) {
                    int next = z + 1;
                    AlLink nextLink = null;
                    int samePos = 0;
                    while (true) {
                        boolean useEnd;
                        if (next < links.size()) {
                            nextLink = links.get(next);
                            if (nextLink.positionS == link.positionS) {
                                samePos++;
                                if (nextLink.positionE == -1) {
                                    next++;
                                    continue;
                                }
                                useEnd = true;
                            } else {
                                if (nextLink.iType != 1) {
                                    next++;
                                    continue;
                                }
                                useEnd = false;
                            }
                        } else {
                            useEnd = false;
                        }
                        if (nextLink == null) {
                            link.positionE = textLength;
                            break;
                        }
                        for (int k = z; k <= z + samePos; k++) {
                            AlLink target = links.get(k);
                            if (nextLink.iType == 1) {
                                target.positionE = useEnd ? nextLink.positionE : nextLink.positionS;
                            } else {
                                target.positionE = textLength;
                            }
                        }
                        break;
                    }
                }
            }
        }
        int size = paragraphs.size();
        long prevSection = 0L;
        for (int z = 0; z < size; z++) {
            AlPar par = paragraphs.get(z);
            long section = par.iType0 & 0xfffff00000000L;
            if (section == prevSection && section != 0x800000000000L) {
                par.iType0 &= ~0x80000L;
            }
            prevSection = section;
        }
    }

    public CharSequence [] getTuneStringArray() {
        return null;
    }

    public boolean [] getTuneCheckArray() {
        return null;
    }

    public final int getNumParagraphByPoint(int inP) {
        if (inP < 0)
            return 0;
        else if (inP >= textLength)
            return paragraphs.size() - 1;
        return findParagraphByPos(0, paragraphs.size(), inP);
    }

    public void getWorkText(AlLinkPressed par) {
        int pS = Math.max(par.word_start0 - 384, 0);
        int pE = Math.min(par.word_end0 + 384, textLength);

        StringBuilder sb = new StringBuilder();
        sb.setLength(0);

        while (pS < pE) {
            int tType = getTextBuffer_Text(pS);
            char [] tData = getTextArray(0);
            long [] sData = getStyleArray(0);

            for (int i = pS - (pS & ~0x3fff); i < tType; i++, pS++) {
                char data = tData[i];
                if (data == 0)
                    continue;

                if ((sData[i] & 0x8000L) != 0) {
                    if (pS < par.word_start0) {
                        sb.setLength(0);
                    } else {
                        if (pS == par.word_start0) {
                            sb.setLength(0);
                        } else if (pS >= par.word_end0) {
                            par.lnk = sb.toString();
                            return;
                        } else
                            sb.append('\r').append('\n');

                        sb.append('\t');
                    }
                }

                if (data == ' ' || AlSymbols.isChineze(data)) {
                    if (pS <= par.word_start0) {
                        sb.setLength(0);
                        if (pS < par.word_start0) continue;
                    } else if (pS >= par.word_end0) {
                        if (pS == par.word_end0 && AlSymbols.isChineze(data)) sb.append(data);
                        par.lnk = sb.toString();
                        return;
                    }
                }

                if (data < 0x20) data = '*';
                sb.append(data);
            }
        }
        par.lnk = pS == textLength && sb.length() > 0 ? sb.toString() : null;
    }

    public String getWordByPos(AlLinkPressed pressed) {
        StringBuilder sb = new StringBuilder();

        if (pressed.pos < 0 || pressed.pos >= textLength)
            return null;

        int parNum = findParagraphByPos(0, paragraphs.size(), pressed.pos);
        AlPar p = paragraphs.get(parNum);
        getParagraph(p);
        pressed.word_start0 = p.start;
        if (pressed.china_start > pressed.pos) {
            pressed.china_start = -1;
        }

        boolean inAttr = false;
        scan:
        for (int i = 0; i < p.length; i++) {
            char c = storedPar.data[i];
            int cur = p.start + i;
            pressed.word_end0 = cur;
            if (c == '\u00ad') {
                continue;
            }
            if (c < ' ') {
                switch (c) {
                    case '\u0001':
                    case '\u0002':
                        inAttr = true;
                        continue;
                    case '\u0003':
                    case '\u0004':
                        inAttr = false;
                        continue;
                    case '\u0007':
                        c = '*';
                        break;
                    case '\n':
                        if (cur <= pressed.pos) {
                            sb.setLength(0);
                            pressed.word_start0 = cur;
                            continue;
                        }
                        break scan;
                    case '\u000b':
                        if (isInlineImage()) {
                            inAttr = true;
                            continue;
                        }
                        if (cur <= pressed.pos) {
                            sb.setLength(0);
                            pressed.word_start0 = cur;
                            continue;
                        }
                        break scan;
                    case '\f':
                        if (isInlineImage()) {
                            inAttr = false;
                            continue;
                        }
                        if (cur <= pressed.pos) {
                            sb.setLength(0);
                            pressed.word_start0 = cur;
                            continue;
                        }
                        break scan;
                    default:
                        continue;
                }
            } else {
                if ((c & 0xfc00) == 0xe400) {
                    continue;
                }
                if (AlSymbols.isChineze(c) && AlSymbols.isLetter(c) && !inAttr) {
                    // chinese text is selected symbol by symbol
                    if (pressed.china_start == -1 || pressed.china_start == pressed.pos) {
                        if (cur == pressed.pos) {
                            sb.setLength(0);
                        } else {
                            if (cur <= pressed.pos) {
                                continue;
                            }
                            if (sb.length() != 0) {
                                break;
                            }
                        }
                        pressed.word_start0 = cur;
                        pressed.china_start = cur;
                        sb.append(c);
                        break;
                    }
                    if (cur == pressed.china_start && cur < pressed.pos) {
                        sb.setLength(0);
                        pressed.word_start0 = cur;
                        pressed.china_start = cur;
                    } else if (cur <= pressed.china_start || cur >= pressed.pos) {
                        if (cur != pressed.pos) {
                            if (cur <= pressed.pos) {
                                continue;
                            }
                            if (sb.length() != 0) {
                                break;
                            }
                        }
                        sb.append(c);
                        break;
                    }
                } else {
                    if (Character.getType(c) == Character.SPACE_SEPARATOR
                            || (!AlSymbols.isLetter(c) && c != '-' && !AlSymbols.isApostrophe(c) && c != '\u0301')) {
                        if (cur > pressed.china_start) {
                            pressed.china_start = -1;
                        }
                        if (cur > pressed.pos) {
                            break;
                        }
                        sb.setLength(0);
                        pressed.word_start0 = cur;
                        continue;
                    }
                    if (inAttr || c == '\u0301') {
                        continue;
                    }
                }
            }
            sb.append(c);
        }

        return sb.length() > 0 ? sb.toString() : null;
    }

    public boolean findStr(int pos, String str) {
        int last = str.length() - 1;
        char lastChar = str.charAt(last);
        char[] ring = new char[32];
        int[] ringPos = new int[32];

        int parNum = findParagraphByPos(0, paragraphs.size(), pos);
        AlPar p = paragraphs.get(parNum);
        getParagraph(p);
        int skip = pos - p.start;
        int i = 0;
        boolean inAttr = false;
        for (; i < skip; i++) {
            if (storedPar.data[i] < ' ') {
                switch (storedPar.data[i]) {
                    case '\u0001':
                    case '\u0002':
                        inAttr = true;
                        break;
                    case '\u0003':
                    case '\u0004':
                        inAttr = false;
                        break;
                    default:
                        break;
                }
            }
        }

        // the last 32 normalized symbols are kept in a ring buffer
        int n = 0;
        while (true) {
            if (i == 0 && Character.getType(ring[n - 1 & 0x1f]) != Character.SPACE_SEPARATOR) {
                int k = n & 0x1f;
                ring[k] = ' ';
                ringPos[k] = p.start + i;
                n++;
            }
            for (; i < storedPar.length; i++) {
                char ch = storedPar.data[i];
                char c = ' ';
                if (ch < ' ') {
                    if (ch != '\u0007') {
                        switch (ch) {
                            case '\u0001':
                            case '\u0002':
                            case '\u000b':
                                inAttr = true;
                                break;
                            case '\u0003':
                            case '\u0004':
                            case '\f':
                                inAttr = false;
                                break;
                            default:
                                break;
                        }
                        continue;
                    }
                } else {
                    if ((ch & 0xfc00) == 0xe400 || inAttr) {
                        continue;
                    }
                    c = ch;
                }

                char norm;
                if (AlSymbols.isLetterOrDigit(c)) {
                    norm = Character.toLowerCase(c);
                } else if (AlSymbols.isPunctuation(c)) {
                    norm = '.';
                } else {
                    if (Character.getType(c) != Character.SPACE_SEPARATOR
                            || Character.getType(ring[n - 1 & 0x1f]) == Character.SPACE_SEPARATOR) {
                        continue;
                    }
                    norm = ' ';
                }
                int k = n & 0x1f;
                ring[k] = norm;
                ringPos[k] = p.start + i;
                if (norm == lastChar) {
                    if (last == 0) {
                        AlApp.fMark0.startPos = ringPos[k];
                        AlApp.fMark0.stopPos = ringPos[k];
                        return true;
                    }
                    for (int j = 1; j <= last; j++) {
                        int idx = n - j & 0x1f;
                        int sIdx = last - j;
                        if (ring[idx] != str.charAt(sIdx) && str.charAt(sIdx) != '\b') {
                            break;
                        }
                        if (j == last) {
                            AlApp.fMark0.startPos = ringPos[idx];
                            AlApp.fMark0.stopPos = ringPos[k];
                            return true;
                        }
                    }
                }
                n++;
            }
            parNum++;
            if (parNum == paragraphs.size()) {
                Log.d(formatName + " fill_end", AlApp.shtampTime());
                return false;
            }
            p = paragraphs.get(parNum);
            getParagraph(p);
            i = 0;
        }
    }

    public boolean getNextPointTTS(TTSPoint point) {
        point.speakStart = -1;
        point.speakEnd++;
        if (point.speakEnd >= textLength) {
            return false;
        }
        int parNum = findParagraphByPos(0, paragraphs.size(), point.speakEnd);
        AlPar p = paragraphs.get(parNum);
        getParagraph(p);
        int i = point.speakEnd - p.start;
        boolean inAttr = false;
        for (int k = 0; k < i; k++) {
            if (storedPar.data[k] < ' ') {
                switch (storedPar.data[k]) {
                    case '\u0001':
                    case '\u0002':
                        inAttr = true;
                        break;
                    case '\u0003':
                    case '\u0004':
                        inAttr = false;
                        break;
                    default:
                        break;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        boolean hasLetter = false;
        scan:
        while (true) {
            for (; i < storedPar.length; i++) {
                char c = storedPar.data[i];
                if (c < ' ') {
                    if (c != '\u0007') {
                        switch (c) {
                            case '\u0001':
                            case '\u0002':
                            case '\u000b':
                                inAttr = true;
                                break;
                            case '\u0003':
                            case '\u0004':
                            case '\f':
                                inAttr = false;
                                break;
                            default:
                                break;
                        }
                        continue;
                    }
                    c = ' ';
                } else if ((c & 0xfc00) == 0xe400 || inAttr) {
                    continue;
                }
                if (AlSymbols.isLetterOrDigit(c)) {
                    hasLetter = true;
                }
                if (point.speakStart == -1) {
                    point.speakStart = p.start + i;
                }
                point.speakEnd = p.start + i;
                sb.append(c);
                if (c == ',' && sb.length() > 256) {
                    if (hasLetter) {
                        break scan;
                    }
                } else if (c == '.' || c == ';' || c == ':' || c == '?' || c == '!' || c == '\u3002') {
                    if (hasLetter) {
                        break scan;
                    }
                    point.speakStart = -1;
                    sb.setLength(0);
                }
            }
            if (hasLetter) {
                break;
            }
            point.speakStart = -1;
            sb.setLength(0);
            parNum++;
            if (parNum == paragraphs.size()) {
                return false;
            }
            p = paragraphs.get(parNum);
            getParagraph(p);
            i = 0;
        }
        point.text = sb.toString();
        return true;
    }

    public String getLinkNameByPos(int inP) {
        StringBuilder res = new StringBuilder();

        if (inP < 0 || inP >= textLength)
            return null;

        boolean r = false;

        int parNum = findParagraphByPos(0, paragraphs.size(), inP);

        while (parNum >= 0) {
            AlPar p = paragraphs.get(parNum);

            getParagraph(p);

            int a = inP - p.start;

            if (a >= p.length) {
                a = p.length - 1;
            }

            for (int i = a ; i >= 0 ; i--) {
                if (!r) {
                    if (storedPar.data[i] == '\u0004') {
                        r = true;
                    }
                } else {
                    if (storedPar.data[i] == '\u0001') {
                        if (res.length() < 2) return null;
                        if (res.charAt(0) == '#') res.delete(0,1);
                        return res.toString();
                    }
                    if (res.length() == 0) res.append(storedPar.data[i]);
                    else res.insert(0, storedPar.data[i]);
                }
            }

            if (r) return null;
            parNum--;
        }
        return null;
    }

    public AlImage getImageByName(String name) {
        int ii;
        if (coverToText.equalsIgnoreCase(name)) {
            if (defaultImageName == null) return null;
            name = defaultImageName;
        }
        if (images != null) {
            for (ii = 0; ii < images.size(); ii++) {
                if (name.equalsIgnoreCase(images.get(ii).name)) {
                    return images.get(ii);
                }
            }
        }

        if (tableToText.equalsIgnoreCase(name)) {
            if (!addImage(AlImage.addImage(tableToText, 0, 0, 2303))) return null;
        } else {
            if (!addImage(AlImage.addImage(name, 0, 0, 65280))) return null;
            if (!bookFile.getExternalImage(images.get(images.size() - 1))) return null;
        }

        ii = images.size() - 1;
        return images.get(ii);
    }

    public String getImageNameByPos(int inP) {
        StringBuilder res = new StringBuilder();

        if (inP < 0 || inP >= textLength)
            return null;

        boolean r = false;
        int parNum = findParagraphByPos(0, paragraphs.size(), inP);

        while (parNum >= 0) {
            AlPar p = paragraphs.get(parNum);

            getParagraph(p);

            int a = inP - p.start;

            if (a >= p.length) a = p.length - 1;

            for (int i = a; i >= 0; i--) {
                if (!r) {
                    if (storedPar.data[i] == '\u0003') {
                        r = true;
                    }
                } else {
                    if (storedPar.data[i] == '\u0002') {
                        if (res.length() <= 0) return null;
                        if (res.charAt(0) == '#') res.delete(0, 1);
                        if (res.length() <= 0) return null;
                        return res.toString();
                    }
                    if (res.length() == 0) res.append(storedPar.data[i]);
                    else res.insert(0, storedPar.data[i]);
                }
            }

            if (r) return null;
            parNum--;
        }
        return null;
    }

    public AlLink getLinkByName0(String link, boolean internalOnly) {
        if (links == null && internalOnly)
            return null;

        if (links != null) {
            for (int i = 0; i < links.size(); i++) {
                if (link.equalsIgnoreCase(links.get(i).name)) {
                    return links.get(i);
                }
            }
        }

        if (internalOnly) return null;

        String anchor = null;

        int b = link.lastIndexOf('#');
        int c = link.lastIndexOf('/');
        int d = link.lastIndexOf(':');

        if (b > 0 && b > c && b > d) {
            String test = link.substring(0, b);

            int k = test.lastIndexOf('.');

            if (k > 0 && AlReader3GridOpenFile.isValidFileExt(test.substring(k, b).toLowerCase())) {
                anchor = link.substring(b + 1, link.length());
                link = link.substring(0, b);
            }
        }

        String res = bookFile.externalFileExists(link);

        if (res != null) {
            AlLink lnk = new AlLink();

            lnk.name = "file://" + res;
            lnk.iType = 0;
            lnk.positionS = -1;
            lnk.positionE = -1;

            if (anchor != null) {
                lnk.name += "#" + anchor;
            }

            return lnk;
        }


        return null;
    }

    public int[] getContentPoint() {
        return contentPlace;
    }

    public final ArrayList<AlContent> getContent() {
        return contents;
    }

    public final int getStartPragarphByNum(int numPar) {
        return paragraphs.get(numPar).start;
    }

    public final long getStylePragarphByNum(int num) {
        return paragraphs.get(num).iType0;
    }

    public long[] getStyleArray(int type) {
        if (type == 0) {
            return bufferTextStyle[bufferTextIndex];
        }
        return bufferNotesStyle;
    }

    public char[] getTextArray(int type) {
        if (type == 0) {
            return bufferText[bufferTextIndex];
        }
        return bufferNotes;
    }

    public int getTextBuffer_Notes(int pos) {
        int start = pos & ~0x3fff;
        if (bufferNotesStartPosition != start || bufferNotesEnd <= bufferNotesStartPosition) {
            bufferNotesStartPosition = start;
            bufferNotesEnd = getParagraphSlot(start, bufferNotes, bufferNotesStyle) + start;
        }
        return bufferNotesEnd - start;
    }

    // two text buffers are kept, the current one is switched when the position is not in it
    public int getTextBuffer_Text(int pos) {
        int start = pos & ~0x3fff;
        int end;
        if (bufferTextPos[bufferTextIndex] == start && bufferTextEnd[bufferTextIndex] > bufferTextPos[bufferTextIndex]) {
            end = bufferTextEnd[bufferTextIndex];
        } else {
            bufferTextIndex = 1 - bufferTextIndex;
            if (bufferTextPos[bufferTextIndex] == start && bufferTextEnd[bufferTextIndex] > bufferTextPos[bufferTextIndex]) {
                end = bufferTextEnd[bufferTextIndex];
            } else {
                bufferTextPos[bufferTextIndex] = start;
                bufferTextEnd[bufferTextIndex] = getParagraphSlot(start, bufferText[bufferTextIndex], bufferTextStyle[bufferTextIndex]) + start;
                end = bufferTextEnd[bufferTextIndex];
            }
        }
        return end - start;
    }

    public String getHeaderText(int start, int pageSize, int mode) {
        boolean draw_all_mode = (mode & 0x80) != 0;
        mode &= 0xF;
        while (true) {
            switch (mode) {
                case 0:
                    return bookFile.getLastName02(true);
                case 1:
                    if (book_title != null) {
                        return book_title;
                    }
                    break;
                case 2:
                    if (book_authors != null) {
                        StringBuilder sb = new StringBuilder();

                        for (int i = 0; i < book_authors.size(); i++) {
                            sb.append(book_authors.get(i));
                            if (i != book_authors.size() - 1) {
                                sb.append(", ");
                            }
                        }

                        return  sb.toString();
                    }
                    break;
                case 3:
                case 4:
                    if (contents != null) {
                        StringBuilder res = new StringBuilder();

                        int currPage = start / pageSize;

                        for (int z = 0; z < contents.size(); z++) {
                            if (contents.get(z).positionS > start) {
                                if (z > 0)
                                    z--;
                                if (mode == 4) {
                                    int it0 = contents.get(z).positionS / pageSize;
                                    int it1 = (z < contents.size() - 1 ? contents.get(z + 1).positionS : textLength) / pageSize;
                                    res.append(String.format("[%d/%d] ", currPage - it0 + 1,  it1 - it0 + 1));
                                }
                                return res.append(contents.get(z).name).toString();
                            }
                        }

                        if (contents.size() > 0 && contents.get(contents.size() - 1).positionS <= start) {
                            AlContent currM = contents.get(contents.size() - 1);

                            if (mode == 4) {
                                int it0 = currM.positionS / pageSize;
                                int it1 = textLength / pageSize;

                                res.append(String.format("[%d/%d] ", currPage - it0 + 1,  it1 - it0 + 1));
                            }

                            return res.append(currM.name).toString();
                        }
                    }
                    break;
                case 5:
                    if (book_title != null && book_authors != null) {
                        StringBuilder sb = new StringBuilder();

                        sb.append(book_title);
                        sb.append(' ');
                        sb.append('\u2022');
                        sb.append(' ');

                        for (int i = 0; i < book_authors.size(); i++) {
                            sb.append(book_authors.get(i));
                            if (i != book_authors.size() - 1) {
                                sb.append(", ");
                            }
                        }

                        return  sb.toString();
                    }
                    if (book_title != null) {
                        return book_title;
                    }
                    if (book_authors != null) {
                        StringBuilder sb = new StringBuilder();

                        for (int i = 0; i < book_authors.size(); i++) {
                            sb.append(book_authors.get(i));
                            if (i != book_authors.size() - 1) {
                                sb.append(", ");
                            }
                        }

                        return  sb.toString();
                    }
                    mode--;
                    break;
                case 6:
                    mode = draw_all_mode ? 5 : 3;
                    continue;
                case 7:
                    mode = draw_all_mode ? 5 : 4;
                    continue;
                case 8:
                    return "";
                default:
                    break;
            }
            // nothing to show, fall back to the previous mode
            mode--;
        }
    }

    public final boolean isContentPresent() {
        return contents != null && contents.size() > 0;
    }

    public void getSourceText(AlLinkPressed p) {
        int parStart;
        boolean cp32 = false;

        parStart = findParagraphByPos(0, paragraphs.size(), p.word_start0);

        if (parStart == 0) {
            paragraphs.get(parStart);
            p.word_start1 = 0;
        } else {
            p.word_start1 = paragraphs.get(parStart - 1).positionE;
            cp32 = true;
            switch (codePage) {
                case 932:
                case 936:
                case 949:
                case 950:
                    break;
                case 1200:
                case 1201:
                    p.word_start1 += 2;
                    break;
                default:
                    p.word_start1++;
                    break;
            }
        }

        int parEnd;
        if (p.word_end0 >= textLength) {
            parEnd = paragraphs.size() - 1;
        } else
            parEnd = findParagraphByPos(0, paragraphs.size(), p.word_end0);

        parEnd = parEnd < paragraphs.size() - 1 ?  paragraphs.get(parEnd + 1).positionS - 1 : paragraphs.get(parEnd).positionE;
        p.word_end1 = parEnd;

        char [] cpChars = AlCodeConvert.getCP(codePage);

        StringBuilder sb = new StringBuilder();
        int pos = p.word_start1;

        if (cp32 && codePage == 65001) {
            while (((char) bookFile.getByte(pos) & 0x00C0) == 0x0080) {
                pos++;
                p.word_start1++;
            }
        }
        while (pos <= p.word_end1) {
            char c = (char) ((char) bookFile.getByte(pos++) & 0x00FF);

            switch (codePage) {
                case 65001: {// UTF_8
                    if ((c & 0x80) != 0) {
                        if ((c & 0x20) != 0) {
                            c = (char) ((c & 0x1F) << 6);
                            c +=  (char) ((char) bookFile.getByte(pos++) & 0x3F);
                            c = (char) (c << 6);
                            c += (char) ((char) bookFile.getByte(pos++) & 0x3F);
                        } else {
                            c = (char) ((c & 0x1F) << 6);
                            c += (char) ((char) bookFile.getByte(pos++) & 0x3F);
                        }
                    }
                }
                break;
                case 1200: { // UTF_16LE
                    c |= (char) bookFile.getByte(pos++) << 8;
                }
                break;
                case 1201: { // UTF_16BE
                    c = (char) (c << 8);
                    c |= (char) bookFile.getByte(pos++) & 0x00FF;
                }
                break;
                case 949:
                    if (c < 128) {
                        break;
                    } else if (c == 128 || c == 255) {
                        c = 0;
                        break;
                    }
                    char x1 = (char) ((char) bookFile.getByte(pos++) & 0x00FF);
                    if (x1 >= 65 && x1 <= 254) {
                        c = AlCodeConvert.get949Char(c, x1);
                    } else
                        c = 0;
                    break;
                case 936:
                    if (c < 128) {
                        break;
                    } else if (c == 128) {
                        c = 0x20AC;
                        break;
                    } else if (c == 255) {
                        c = 0;
                        break;
                    }
                    char x11 = (char) ((char) bookFile.getByte(pos++) & 0x00FF);
                    if (x11 >= 64 && x11 <= 254) {
                        c = AlCodeConvert.get936Char(c, x11);
                    } else c = 0;
                    break;
                case 950:
                    if (c < 128) {
                        break;
                    } else if (c == 128 || c == 255) {
                        c = 0;
                        break;
                    }
                    char x2 = (char) ((char) bookFile.getByte(pos++) & 0x00FF);
                    if (x2 >= 64 && x2 <= 254) {
                        c = AlCodeConvert.get950Char(c, x2);
                    } else
                        c = 0;
                    break;
                case 932:
                    if (c <= 128) {
                        break;
                    } else if (c == 253 || c == 254 || c == 255) {
                        c = 0;
                        break;
                    } else if (c >= 161 && c <= 223) {
                        c = (char) (c + 65216);
                        break;
                    } else {
                        char x = (char) ((char) bookFile.getByte(pos++) & 0x00FF);
                        if (x >= 64 && x <= 252) {
                            c = AlCodeConvert.get932Char(c, x);
                            break;
                        } else c = 0;
                    }
                    break;
                default:
                    if (c < 0x80) {
                        break;
                    }
                    c -= 0x80;
                    c = cpChars[c];
                    break;
            }

            sb.append(c);
        }
        p.word_end0 = pos;
        if (sb.length() > 0) p.lnk = sb.toString();
    }

    public String getTableBody(int start) {
        if (tables != null && tables.size() > 0) {
            for (int ii = 0; ii < tables.size(); ii++) {
                AlTable table = tables.get(ii);
                if (table.positionS == start) {
                    char [] buf = new char[table.positionE - start + 1];
                    int len = getTableBuffer(bookFile, codePage, buf, start, table.positionE);
                    return String.copyValueOf(buf, 0, len);
                }
            }
        }
        return null;
    }

    protected final void openList() {
        int currentDepth = (int) ((stateFlags >> 60) & 0xF);
        if (currentDepth == 0) {
            addFlags(0x1000000000L);
        }
        if (currentDepth < 15) {
            currentDepth = currentDepth + 1;
        }
        stateFlags = (stateFlags & 0x0FFFFFFFFFFFFFFFL) | ((long) (currentDepth & 0xF) << 60);
    }

    protected void buildParagraphFlags() {
        parFlags = stateFlags;
        parCp = this.codePage & 0x8000FFFF;
        if (extraFlagOne) {
            parCp += 1 << 28;
        }
        if (extraFlagTwo) {
            parCp += 1 << 29;
        }
        if (extraFlagThree) {
            parCp += 1 << 30;
        }
    }

    protected void clearFlagBits(int fl) {
        inTextUpdate = true;
        stateFlags &= (~fl);
        if (paragraphOpen) this.addChar(currentTagChar(), false);
        inTextUpdate = false;
    }

    protected final void clearHighNibble() {
        stateFlags &= 0x0FFFFFFFFFFFFFFFL;
    }

    protected void closeList() {
        int currentDepth = (int) ((stateFlags >> 60) & 0xF);
        if (currentDepth > 0) {
            currentDepth = currentDepth - 1;
        }
        if (currentDepth == 0) {
            removeFlags(0x1000000000L);
        }
        stateFlags = (stateFlags & 0x0FFFFFFFFFFFFFFFL) | ((long) (currentDepth & 0xF) << 60);
    }

    protected final void closeLastLink() {
        AlLink at;
        if (!linksEnabled || links == null) return;
        at = links.get(links.size() - 1);

        if (at.iType ==  1 && at.positionE == -1) {
            at.positionE = textLength;
        }
    }

    protected void flushParagraph() {
        int length = textLength - parStart;
        // paragraphs are indexed in the first pass only; a paragraph read again must not add one
        if (length != 0 && paragraphOpen && linksEnabled) {
            if ((parFlags & 0xfffff00000000L) == 0L && firstParagraph) {
                parFlags |= 0x20000000000L;
                firstParagraph = false;
            }
            addRealParagraph(AlPar.addPar(parAddon, parStackDepth, parStart, length, parFlags, parCp, par_mar, par_imm));
            removeFlags(2199024173056L);
            if (!skipParagraphBreak) {
                setEmptyLineFlag();
            }
        }
        paragraphOpen = false;
        skipParagraphBreak = false;
    }

    protected void setParagraphEnd() {
        int length = textLength - parStart;
        if (length != 0 && paragraphOpen && linksEnabled) {
            addRealParagraph(AlPar.addPar(parAddon, parStackDepth, parStart, length, parFlags, parCp, par_mar, par_imm));
            removeFlags(2199024173056L);
            if (!skipParagraphBreak) {
                setEmptyLineFlag();
            }
        } else {
            if ((stateFlags & 0x20000L) != 0L) {
                return;
            }
            addFlags(0x20000L);
        }
        paragraphOpen = false;
    }

    @Override
    public String toString() {
        return "\r\n" + formatName + " " + textLength + " symbols " + paragraphs.size() + " paragraph  cp:" + Integer.toString(codePage) + "\r\n";
    }
}
