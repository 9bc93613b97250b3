/*
 * Reads book metadata in a single parse through the SHTML parser. externPrepareTAG receives each
 * tag, with slashPending marking the closing form, and setSpecialText receives the text gathered
 * between a start tag and its end. activeFile, set from attribute -1882631503 of tag -1305639139,
 * chooses which group of cases is live: 0 for the relationship that names the thumbnail cover, 1
 * for the metadata cases and 2 for a list of genre words. In group 1, parseState holds one section
 * at a time, and only the relations section can add the author bit on top. openFormat runs the
 * parse, judges readiness and loads the external cover.
 */
package com.obrovex.formats;

import java.util.ArrayList;

public class SFB3 extends SHTML {

    /**
     * Only sets formatKind to 8; parsing starts in openFormat.
     */
    public SFB3() {
        formatKind = 8;
    }

    /**
     * Section values for parseState. Entering a section requires the masked state to be SCAN_NONE,
     * so only one section is open at a time. SCAN_SUBJECT_AUTHOR is added only inside
     * SCAN_RELATIONS, which gives 4 + 2 = 6.
     */
    private static final int SCAN_MASK = 255;
    private static final int SCAN_NONE = 0;
    private static final int SCAN_SEQUENCE = 1;
    private static final int SCAN_SUBJECT_AUTHOR = 1 << 1;
    private static final int SCAN_RELATIONS = 1 << 2;
    private static final int SCAN_WRITTEN = 1 << 3;
    private static final int SCAN_TRASH = 1 << 4;

    /**
     * 0xfff matches none of the group values 0, 1 and 2, so the cases tied to a group stay idle
     * until a number is read.
     */
    private int activeFile = 0xfff;

    /**
     * seriesIndexText holds the index attribute of the sequence being read until setSpecialText
     * parses it.
     */
    String firstName = null;
    String middleName = null;
    String lastName = null;
    String seriesIndexText = null;
    protected int parseState = SCAN_NONE;

    /**
     * Joins the trimmed, non-empty lastName, firstName and middleName with single spaces, so "L",
     * "F" and "M" give "L F M", and adds the result to book_authors0 unless it is empty. All three
     * parts are then reset for the next author.
     */
    public void addAuthor() {
        StringBuilder res = new StringBuilder();

        if (firstName != null)
            firstName = firstName.trim();
        if (middleName != null)
            middleName = middleName.trim();
        if (lastName != null)
            lastName = lastName.trim();

        if (lastName != null && lastName.length() > 0) {
            res.append(lastName);
        }

        if (firstName != null && firstName.length() > 0) {
            if (res.length() != 0)
                res.append(' ');
            res.append(firstName);
        }

        if (middleName != null && middleName.length() > 0) {
            if (res.length() != 0)
                res.append(' ');
            res.append(middleName);
        }

        if (res.length() > 0) {
            if (book_authors0 == null)
                book_authors0 = new ArrayList<>();

            book_authors0.add(res.toString());
        }

        firstName = null;
        middleName = null;
        lastName = null;
    }

    /**
     * Returns true for every tag listed here, even when activeFile or the current state makes the
     * case do nothing, and false for any other tag.
     */
    @Override
    public boolean externPrepareTAG(int atag) {
        // tags are identified by the hash codes of their names
        switch (atag) {
            // A start tag sets the group from attribute -1882631503. A value that fails to parse
            // gives 0xfff, and so does the closing form, so group cases ignore what follows.
            case -1305639139:
                if (!slashPending) {
                    if (!inComment)
                        try {
                            activeFile = Integer.parseInt(getAttributeValue(-1882631503));
                        } catch (Exception ex) {
                            activeFile = 0xfff;
                        }
                } else
                    activeFile = 0xfff;
                break;
            // Sets book_cover from the target of the relationship whose type is the thumbnail URI.
            // A target containing ':' is skipped, and any other target is resolved against "/" by
            // getRealExternalFileName.
            case -261851592:
                if (activeFile != 0) {
                    break;
                }

                if (!slashPending) {
                    String rel1 = getAttributeValue(3575610);
                    String rel2 = getAttributeValue(-880905839);

                    if (rel1 != null
                            && rel1.contentEquals(
                            "http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail")) {
                        if ((rel2 != null) && (rel2.length() > 0) && (rel2.indexOf(':') == -1)) {
                            book_cover = file.getRealExternalFileName("/", rel2);
                        }
                    }
                }
                break;
            // In relations, a start tag whose attribute 3321850 equals "author" in any letter case
            // adds the author bit, and its end calls addAuthor and removes the bit again: 4 to 6
            // to 4. In the trash section, the same tag collects a genre name instead.
            case -1867885268:
                if (activeFile != 1)
                    break;

                if (slashPending) {
                    if ((parseState & SCAN_MASK) == SCAN_RELATIONS + SCAN_SUBJECT_AUTHOR) {
                        addAuthor();
                        parseState -= SCAN_SUBJECT_AUTHOR;
                    } else if ((parseState & SCAN_MASK) == SCAN_TRASH) {
                        setSpecialText(false);
                    }
                } else {
                    if (!inComment) {
                        if ((parseState & SCAN_MASK) == SCAN_RELATIONS) {
                            String s = getAttributeValue(3321850);
                            if (s != null) {
                                if (s.toLowerCase().contentEquals("author"))
                                    parseState += SCAN_SUBJECT_AUTHOR;
                            }
                        } else {
                            if ((parseState & SCAN_MASK) == SCAN_TRASH) {
                                genreFlag = true;
                                setSpecialText(true);
                            }
                        }
                    }
                }
                break;

            // Name parts are read only in state 6, with no activeFile check. The text ends up in
            // firstName, middleName or lastName according to the flag set here.
            case -207161464:
            case 374896579:
            case 1966946146:
                if ((parseState & SCAN_MASK) != SCAN_RELATIONS + SCAN_SUBJECT_AUTHOR)
                    break;

                if (slashPending)
                    setSpecialText(false);
                else if (!inComment) {
                    if (atag == -207161464)
                        seriesFlag = true;
                    if (atag == 374896579)
                        dateFlag = true;
                    if (atag == 1966946146)
                        numberFlag = true;
                    setSpecialText(true);
                }
                break;

            // Either of these tags opens the relations section and closes it again.
            case -1808160095:
            case -7649801:
                if (activeFile != 1)
                    break;

                if (slashPending) {
                    if ((parseState & SCAN_MASK) == SCAN_RELATIONS)
                        parseState -= SCAN_RELATIONS;
                } else {
                    if (!inComment && (parseState & SCAN_MASK) == SCAN_NONE)
                        parseState += SCAN_RELATIONS;
                }
                break;

            case 1603019031:
                if (activeFile != 1)
                    break;

                if (slashPending) {
                    if ((parseState & SCAN_MASK) == SCAN_WRITTEN)
                        parseState -= SCAN_WRITTEN;
                } else {
                    if (!inComment && (parseState & SCAN_MASK) == SCAN_NONE)
                        parseState += SCAN_WRITTEN;
                }
                break;

            // The year comes first from the leading digits of attribute 111972721, so "2004-10-01"
            // gives 2004, and any positive result replaces an earlier year. The element text is
            // collected only if the year is still 0, for example when the attribute starts with a
            // letter and the digit prefix is empty.
            case 3076014:
                if (activeFile != 1)
                    break;

                if (slashPending) {
                    if ((parseState & SCAN_MASK) == SCAN_WRITTEN)
                        setSpecialText(false);
                    break;
                }
                if (!inComment && (parseState & SCAN_MASK) == SCAN_WRITTEN) {
                    String s1 = getAttributeValue(111972721);
                    if (s1 != null) {
                        StringBuilder res = new StringBuilder();
                        for (int i = 0; i < s1.length() && s1.charAt(i) >= '0' && s1.charAt(i) <= '9'; i++) {
                            res.append(s1.charAt(i));
                        }

                        int y = 0;
                        try {
                            y = Integer.parseInt(res.toString());
                        } catch (Exception ex) {
                        }
                        if (y > 0)
                            book_year = y;
                    }
                    if (book_year == 0) {
                        yearFlag = true;
                        setSpecialText(true);
                    }
                }
                break;

            // Title, language and annotation are read only outside every section, so the same tags
            // nested inside a section are ignored.
            case 3343801:
                if (activeFile != 1)
                    break;

                if (slashPending) {
                    if ((parseState & SCAN_MASK) == SCAN_NONE)
                        setSpecialText(false);
                } else {
                    if (!inComment && (parseState & SCAN_MASK) == SCAN_NONE) {
                        titleFlag = true;
                        setSpecialText(true);
                    }
                }
                break;

            case 3314158:
                if (activeFile != 1)
                    break;

                if (slashPending) {
                    if ((parseState & SCAN_MASK) == SCAN_NONE)
                        setSpecialText(false);
                } else {
                    if (!inComment && (parseState & SCAN_MASK) == SCAN_NONE) {
                        langFlag = true;
                        setSpecialText(true);
                    }
                }
                break;

            case -1555043537:
                if (activeFile != 1)
                    break;

                if (slashPending) {
                    if ((parseState & SCAN_MASK) == SCAN_NONE)
                        setSpecialText(false);
                } else {
                    if (!inComment && (parseState & SCAN_MASK) == SCAN_NONE) {
                        annotationFlag = true;
                        setSpecialText(true);
                    }
                }
                break;

            // A sequence start stores its index attribute and collects its name as text. The end
            // hands both to setSpecialText through nestedFlag and moves parseState back from 1 to
            // 0.
            case 1349547969:
                if (activeFile != 1)
                    break;

                if (slashPending) {
                    if ((parseState & SCAN_MASK) == SCAN_SEQUENCE) {
                        setSpecialText(false);
                        parseState--;
                    }
                } else {
                    if (!inComment && (parseState & SCAN_MASK) == SCAN_NONE) {
                        seriesIndexText = null;
                        parseState += SCAN_SEQUENCE;
                        seriesIndexText = getAttributeValue(-1034364087);
                        nestedFlag = true;
                        setSpecialText(true);
                    }
                }
                break;

            // These four tags open and close the trash section, and -1867885268 elements inside it
            // yield genres.
            case -1824032374:
            case 93464956:
            case 382350310:
            case 384952326:
                if (activeFile != 1)
                    break;

                if (slashPending) {
                    if ((parseState & SCAN_MASK) == SCAN_TRASH)
                        parseState -= SCAN_TRASH;
                } else {
                    if (!inComment && (parseState & SCAN_MASK) == SCAN_NONE)
                        parseState += SCAN_TRASH;
                }
                break;

            // In group 2 the whole element text is read as a space-separated list of genres.
            case 50511102:
                if (activeFile != 2)
                    break;
                if (slashPending)
                    setSpecialText(false);
                else if (!inComment) {
                    textFlag = true;
                    setSpecialText(true);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Attribute hashes to keep. The reads above use -1882631503, 3575610, -880905839, 3321850,
     * 111972721 and -1034364087, and unlisted hashes go to the base class.
     */
    @Override
    public boolean isNeedAttribute(int tag) {
        switch (tag) {
            case -1882631503:
                return true;
            case -1413299531:
                return true;
            case -1034364087:
                return true;
            case -880905839:
                return true;
            case 3355:
                return true;
            case 114148:
                return true;
            case 116513:
                return true;
            case 3211051:
                return true;
            case 3321850:
                return true;
            case 3373707:
                return true;
            case 3387378:
                return true;
            case 3575610:
                return true;
            case 92903173:
                return true;
            case 96620249:
                return true;
            case 100061592:
                return true;
            case 110371416:
                return true;
            case 111972721:
                return true;
            case 739074380:
                return true;
            case 785670158:
                return true;
            case 951530617:
                return true;
            case 1711222099:
                return true;
            default:
                return super.isNeedAttribute(tag);
        }
    }

    /**
     * Always uses code page 65001 without detection, resets parseState and parses the whole input.
     * isReady is true when authors, title, annotation, cover or language was found; year, genres
     * or series alone do not count.
     */
    @Override
    public void openFormat(boolean load) {
        bytePos = 0;
        loadImages = load;
        codePage = 65001;
        setCodePage(codePage);

        parseStage = 17;
        parseState = SCAN_NONE;

        parseBody();

        isReady = (book_authors0 != null) || (book_title != null) || (book_annotation != null) ||
                (book_cover != null) || (book_lang != null);

        // Only an external cover named by a relationship is loaded, because this class tracks no
        // in-file image range.
        if (load) {
            if (book_cover != null) {
                image_cover = AlImage.addImage(book_cover, 0, 0, 65280);
                if (file.getExternalImage(image_cover)) {
                    MEMOInputStream s = new MEMOInputStream(this, image_cover.positionS, image_cover.positionE);
                    if (image_cover.isAcceptedStream(true))
                        image_cover.fillStream(s);
                }
            }
        }
    }

    /**
     * true clears textOut and starts collection. false cleans the text, turning control characters
     * and U+00A0 into spaces and trimming, unless an annotation is open, then hands it to the
     * first flag that is set below.
     */
    public void setSpecialText(boolean flag) {
        if (flag) {
            collectingText = true;
            textOut.setLength(0);
        } else {
            String value;

            if (!annotationFlag) {
                for (int i = 0; i < textOut.length(); i++) {
                    if (textOut.charAt(i) == (char) 0xa0 || textOut.charAt(i) < 32) {
                        textOut.setCharAt(i, ' ');
                    }
                }
                value = textOut.toString().trim();
            } else {
                value = textOut.toString();
            }

            // A sequence uses the trimmed raw text as its name. The index is parsed from
            // seriesIndexText, so "2" gives 2, while a missing or non-numeric index gives 0, which
            // becomes -999999999 when loadImages is false. A blank name adds no series.
            if (nestedFlag) {
                String value2 = textOut.toString().trim();
                int vi = 0;
                if (seriesIndexText != null) {
                    String t = seriesIndexText.trim();
                    try {
                        vi = Integer.parseInt(t);
                    } catch (Exception ex) {
                    }
                }
                if (value2 != null && value2.length() > 0) {
                    if (book_series == null) {
                        book_series = new ArrayList<>();
                    }

                    if (vi == 0 && !loadImages)
                        vi = -999999999;

                    book_series.add(ScanSeries.addSeries(value2, vi));
                }
                nestedFlag = false;
            } else if (seriesFlag) {
                if (value.length() > 0)
                    firstName = value;
                seriesFlag = false;
            } else if (dateFlag) {
                if (value.length() > 0)
                    middleName = value;
                dateFlag = false;
            } else if (numberFlag) {
                if (value.length() > 0)
                    lastName = value;
                numberFlag = false;
            } else if (textFlag) {
                if (value.length() > 0) {
                    String[] a = value.split(" ");
                    for (int i = 0; i < a.length; i++) {
                        book_genres0 |= AlGenre.getSympleGanre(a[i]);
                    }
                }
                textFlag = false;
            } else if (genreFlag) {
                if (value.length() > 0) {
                    book_genres0 |= AlGenre.getSympleGanre(value);
                }
                genreFlag = false;
            } else if (titleFlag) {
                if (book_title == null && value.length() > 0) {
                    book_title = value;
                }
                titleFlag = false;
            } else if (langFlag) {
                if (book_lang == null && value.length() > 0) {
                    book_lang = value;
                }
                langFlag = false;
            } else if (yearFlag) {
                // Only the leading digits count: "1999 AD" gives 1999. Text that starts with a
                // non-digit parses an empty string, fails, and leaves the year at 0.
                if (value.length() > 0 && book_year == 0) {
                    int v = 0;
                    try {
                        int n = 0;
                        while (n < value.length() && value.charAt(n) >= '0' && value.charAt(n) <= '9')
                            n++;
                        v = Integer.parseInt(value.substring(0, n));
                    } catch (Exception ex) {
                    }
                    if (v > 0)
                        book_year = v;
                }
                yearFlag = false;
            } else if (annotationFlag) {
                // Annotation text is appended without cleaning.
                if (value.length() > 0)
                    book_annotation = book_annotation != null ? book_annotation + value : value;
                annotationFlag = false;
            }
            collectingText = false;
        }
    }
}
