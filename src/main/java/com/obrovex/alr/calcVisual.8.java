package com.obrovex.alr;
import android.util.Log;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import com.obrovex.formats.HEXInputStream;
import com.obrovex.formats.MEMOInputStream;
import com.obrovex.formats.MIMEInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class calcVisual {
    private AlFormats format;

    final OnePage rightPage = new OnePage();
    final OnePage firstPage = new OnePage();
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

            AlApp.linkPressed.pos = pos;
            AlApp.linkPressed.res = 1;
            AlApp.linkPressed.lnk = format.getLinkNameByPos(pos);

            if (linkPressed.lnk == null) return false;

            AlLinkPressed.getTypeLink(format, AlApp.linkPressed);
        } finally {
            AlApp.ourInstance.unlockBook();
        }
        return true;
    }

    /**
     * This is a process-wide counter for temp file names. Each save without copyName takes the
     * current value and increments it, so names do not repeat within one run.
     */
    private static int imageExternalNumer = 19741812;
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

    protected char[] text;
    protected final float charWidths[] = new float[386];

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
    public final int getStandartItemHeight() {
        return fontParam.height;
    }

    private int modeBook;


    private AlFontParameters fontParam = new AlFontParameters();
    private int width = -1;
    private int height = -1;
    private int start_point = 0;
    private int marginL = 0;
    private int marginT = 0;
    private int marginR = 0;
    private int aPageSize;
    private boolean twoPage = false;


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
                for (jj = oi.count - 1; jj > 0; jj--) {
                    if (oi.pos[jj] >= 0) {
                        break rightSearch;
                    }
                }
            }

            if (oi != null) AlApp.fMark0.stopPos = oi.pos[jj];

            return;
        }

        firstSearch:
        for (int i = firstPage.countItems - 1; i >= 0; i--) {
            oi = firstPage.items.get(i);
            if (oi.isNote || oi == null) continue;
            for (jj = oi.count - 1; jj > 0; jj--) {
                if (oi.pos[jj] >= 0) {
                    break firstSearch;
                }
            }
        }


        if (oi != null)  AlApp.fMark0.stopPos = oi.pos[jj];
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
}
