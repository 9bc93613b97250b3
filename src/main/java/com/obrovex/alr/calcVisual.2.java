package com.obrovex.alr;
import com.obrovex.util.AlHyph;
import java.util.ArrayList;

public class calcVisual {
    private AlFontParameters fontParam = new AlFontParameters();

    protected final OneWord noteWord = new OneWord();
    final OnePage firstPage = new OnePage();
    final OnePage rightPage = new OnePage();

    /**
     * Indexed by the 3-bit size field of a style (0..7). interFI0 also holds entries 8 and 9 for
     * the fixed interline modes.
     */
    private int[] interFH_0 = new int[8];
    private int[] interFH_1 = new int[8];
    private int[] interFH_2 = new int[8];
    private int[] interFI0 = new int[11];

    private boolean twoPage = false;

    private int redLine = 0;
    private int redList = 0;
    private int redParV = 0;
    private boolean summRedV = false;
    private int redLineV = 0;
    private int redStyle1 = 0;
    private int redStyle2 = 0;
    private int redStyle3 = 0;
    private int redStyleV = 0;
    private int reservHeight0 = 0;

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
     * positions a and b. Note lines are skipped. Only the first start is kept until it is closed,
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

                        v.a = a;
                        v.b = item.pos[j];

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

                            v.a = a;
                            v.b = item.pos[j];

                            a = -1;

                            result.add(v);
                        }
                    }
                }
            }
        }

        return result;
    }

}
