/*
 * Scans an XML book file for metadata through the SXML parser. openFormat starts parseBody, which
 * calls externPrepareTAG for each tag; the tag cases set state bits and flags that route the text
 * gathered between tags into setSpecialText. inMetadata tracks the description block and its
 * title, publish and document sub-blocks, and most cases act only in one of those states. Author
 * name parts wait in four fields until the author element ends and addAuthor joins them, while
 * series, cover id and date come from attributes. With load true, the cover is taken from an
 * in-file element whose id matches book_cover, or else from an external image.
 */
package com.obrovex.formats;

import android.util.Log;

import java.util.ArrayList;

public class SFB2 extends SXML {

    /**
     * Only sets formatKind to 1; all other state starts from field defaults and from openFormat.
     */
    public SFB2() {
        formatKind = 1;
    }

    /**
     * Bit values for inMetadata. A sub-block bit is added only while inMetadata is exactly
     * SCAN_DESCRIPTION, so at most one sub-block bit is set at a time, and the tested values are 3
     * for title info, 5 for publish info and 9 for document info.
     */
    private static final int SCAN_NONE = 0;
    private static final int SCAN_DESCRIPTION = 1;
    private static final int SCAN_TITLE_INFO = 1 << 1;
    private static final int SCAN_PUBLISH_INFO = 1 << 2;
    private static final int SCAN_DOCUMENT_INFO = 1 << 3;

    /**
     * Takes the year from the first four characters of attribute 111972721 of the current tag, but
     * only while no year is known; "1999-05-01" sets book_year to 1999. The loop stops at the
     * first matching attribute whatever it holds, and a short, non-numeric or zero prefix leaves
     * book_year at 0.
     */
    private void prepareDate() {
        if (book_year == 0) {
            int y = 0;

            for (int i = 0; i < attrCount; i++)
                if (tags.get(i).aName == 111972721) {
                    String date = tags.get(i).aValue.toString();
                    if (date.length() >= 4) {
                        try {
                            y = Integer.parseInt(date.substring(0, 4));
                        } catch (Exception ex) {
                        }

                        // A failed parse leaves y at 0, so this guard also covers a prefix such as
                        // "abcd".
                        if (y > 0)
                            book_year = y;

                        return;
                    }
                    return;
                }

            return;
        }
    }

    /**
     * Resets coverPos, then sets it to tagStart when the current tag's attribute 3355, minus one
     * leading '#', equals book_cover; only the first non-empty 3355 attribute is checked. The open
     * case -1388966911 of externPrepareTAG repeats these steps inline.
     */
    private void startBinary() {
        coverPos = 0;
        for (int i = 0; i < attrCount; i++)
            if (tags.get(i).aName == 3355 && tags.get(i).aValue.length() > 0) {
                String s = tags.get(i).aValue.toString();
                // The '#' is stripped only when something follows it, so "#c1" becomes "c1" but a
                // lone "#" is compared as it is.
                if (s.length() > 1) {
                    if (s.charAt(0) == '#')
                        s = s.substring(1, s.length());
                }

                if (s.length() > 0)
                    if (s.contentEquals(book_cover))
                        coverPos = tagStart;
                break;
            }
    }

    /**
     * When a start offset was recorded, registers the range from coverPos to tagEnd as the cover
     * image; coverPos becomes -1 either way. Clearing loadImages stops later tags from matching
     * the cover again. The close case -1388966911 repeats these steps.
     */
    private void stopBinary() {
        if (coverPos > 0) {
            depth = tagEnd;
            image_cover = AlImage.addImage("*", coverPos, depth, 256);
            parseStage = 18;
            loadImages = false;
        }
        coverPos = -1;
    }

    /**
     * Name parts of the author being read. setSpecialText fills them and addAuthor consumes and
     * clears them, so each author element starts from nulls.
     */
    String firstName = null;
    String middleName = null;
    String lastName = null;
    String nickname = null;

    /**
     * Joins the trimmed, non-empty parts in the order lastName, firstName, middleName, nickname,
     * with single spaces: lastName "L", firstName "F" and nickname "\"N\"" give "L F \"N\"".
     * Nothing is added when every part is empty, and the list is created on first use.
     */
    public void addAuthor() {
        StringBuilder res = new StringBuilder();

        if (firstName != null)
            firstName = firstName.trim();
        if (middleName != null)
            middleName = middleName.trim();
        if (lastName != null)
            lastName = lastName.trim();
        if (nickname != null)
            nickname = nickname.trim();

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

        if (nickname != null && nickname.length() > 0) {
            if (res.length() != 0)
                res.append(' ');
            res.append(nickname);
        }

        if (res.length() > 0) {
            if (book_authors0 == null)
                book_authors0 = new ArrayList<>();

            book_authors0.add(res.toString());
        }

        // Reset even when nothing was added, so parts of one author never carry over to the next.
        firstName = null;
        middleName = null;
        lastName = null;
        nickname = null;
    }

    /**
     * Takes the first non-empty attribute 3211051 of the current tag, strips one leading '#' the
     * same way as startBinary, and stores it in book_cover only if no cover id is set yet, so the
     * first one wins. It always returns false.
     */
    public boolean addImages() {
        String id = null;
        for (int i = 0; i < attrCount; i++)
            if (tags.get(i).aName == 3211051 && tags.get(i).aValue.length() > 0) {
                id = tags.get(i).aValue.toString();
                break;
            }
        if (id != null && id.length() > 0)
            if (book_cover == null) {
                if (id.length() > 1) {
                    if (id.charAt(0) == '#')
                        id = id.substring(1, id.length());
                }
                book_cover = id.toString();
            }
        return false;
    }

    /**
     * Reads the series name from attribute 3373707 and its number from -1034364087, using the
     * first of each. A number that is missing or not an integer counts as 0. The number "3" gives
     * index 3, while 0 becomes 999999999 when loadImages is false. A blank name adds no series.
     */
    public void addSeries() {
        StringBuilder name = new StringBuilder();
        StringBuilder number = new StringBuilder();

        for (int i = 0; i < attrCount; i++)
            if (tags.get(i).aName == 3373707) {
                name.append(tags.get(i).aValue);
                break;
            }

        for (int i = 0; i < attrCount; i++)
            if (tags.get(i).aName == -1034364087) {
                number.append(tags.get(i).aValue);
                break;
            }

        String seriesName = name.toString().trim();
        String seriesNumber = number.toString().trim();

        int vi = 0;
        try {
            vi = Integer.parseInt(seriesNumber);
        } catch (Exception ex) {
        }

        if (seriesName != null && seriesName.length() > 0) {
            if (book_series == null)
                book_series = new ArrayList<>();

            int index = vi == 0 && !loadImages ? 999999999 : vi;
            book_series.add(ScanSeries.addSeries(seriesName, index));
        }
    }

    /**
     * Called by the parser for each tag, with tag names given as hash codes. With tagOpen false
     * and rootClosed false, the first switch opens states and starts text collection. With tagOpen
     * false and rootClosed true, only the date, series and cover-id attributes are read. With
     * tagOpen true, the last switch removes state bits and ends collection. Only case 70690926 of
     * the first switch returns true.
     */
    @Override
    public boolean externPrepareTAG(int atag) {
        // tags are identified by the hash codes of their names
        if (!tagOpen) {
            if (!rootClosed) {
                switch (atag) {
                    // Enters the description block only from SCAN_NONE, so a repeat inside the
                    // block does not change inMetadata.
                    case -1724546052:
                        if (inMetadata == SCAN_NONE)
                            inMetadata = SCAN_DESCRIPTION;
                        break;

                    // Each of the three sub-block cases adds its bit only when inMetadata is
                    // exactly SCAN_DESCRIPTION, for example 1 + 2 = 3 for title info, so a
                    // sub-block opened inside another is ignored.
                    case -1819862269:
                        if (inMetadata == SCAN_DESCRIPTION)
                            inMetadata += SCAN_TITLE_INFO;
                        break;

                    case -1910130004:
                        if (inMetadata == SCAN_DESCRIPTION)
                            inMetadata += SCAN_PUBLISH_INFO;
                        break;

                    case 1539059232:
                        if (inMetadata == SCAN_DESCRIPTION)
                            inMetadata += SCAN_DOCUMENT_INFO;
                        break;

                    // Records tagStart when this tag's id matches book_cover. In this class
                    // isReady is set only when the description block closes, and that step clears
                    // loadImages if book_cover is still null.
                    case -1388966911:
                        if (!loadImages || !isReady) {
                            break;
                        }

                        coverPos = 0;
                        for (int i = 0; i < attrCount; i++)
                            if (tags.get(i).aName == 3355 && tags.get(i).aValue.length() > 0) {
                                String s = tags.get(i).aValue.toString();
                                if (s.length() > 1) {
                                    if (s.charAt(0) == '#')
                                        s = s.substring(1, s.length());
                                }

                                if (s.length() > 0)
                                    if (s.contentEquals(book_cover))
                                        coverPos = tagStart;
                                break;
                            }
                        break;

                    // While annotation text is collected, a line break separates this element from
                    // text already gathered or from an annotation already stored, so nothing goes
                    // before the first piece. Case -1105554316 adds two breaks. The breaks survive
                    // because setSpecialText does not clean annotation text.
                    case 3453:
                        if (loadImages && annotationFlag) {
                            if (textOut.toString().trim().length() > 0 || book_annotation != null) {
                                textOut.append('\r');
                                textOut.append('\n');
                            }
                        }
                        break;

                    case 112:
                        if (loadImages && annotationFlag) {
                            if (textOut.toString().trim().length() > 0 || book_annotation != null) {
                                textOut.append('\r');
                                textOut.append('\n');
                            }
                        }
                        break;

                    case -1105554316:
                        if (loadImages && annotationFlag) {
                            if (textOut.toString().trim().length() > 0 || book_annotation != null) {
                                textOut.append('\r');
                                textOut.append('\n');
                                textOut.append('\r');
                                textOut.append('\n');
                            }
                        }
                        break;

                    // Series are taken inside title info, and also inside publish info when
                    // coverOnly is set.
                    case 1349547969:
                        if (inMetadata == SCAN_DESCRIPTION + SCAN_TITLE_INFO
                                || (coverOnly && inMetadata == SCAN_DESCRIPTION + SCAN_PUBLISH_INFO))
                            addSeries();
                        break;
                    // The first annotation's start offset is kept even when loadImages is false,
                    // so its range is known without collecting its text.
                    case -1555043537:
                        if (inMetadata == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
                            if (book_annotation_start == 0)
                                book_annotation_start = tagStart;
                            if (loadImages) {
                                annotationFlag = true;
                                setSpecialText(true);
                            }
                        }
                        break;

                    // isbnFlag stays set until this element ends, so every 100313435 tag inside it
                    // calls addImages.
                    case 1980564166:
                        if (inMetadata == SCAN_DESCRIPTION + SCAN_TITLE_INFO)
                            isbnFlag = true;
                        break;

                    case 100313435:
                        if (isbnFlag)
                            addImages();
                        break;

                    // Year text from publish info; setSpecialText keeps it only while book_year is
                    // still 0.
                    case 3704893:
                        if (inMetadata == SCAN_DESCRIPTION + SCAN_PUBLISH_INFO) {
                            yearFlag = true;
                            setSpecialText(true);
                        }
                        break;

                    case 3314158:
                        if (inMetadata == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
                            langFlag = true;
                            setSpecialText(true);
                        }
                        break;

                    case 98240899:
                        if (inMetadata == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
                            genreFlag = true;
                            setSpecialText(true);
                        }
                        break;

                    case 1208278644:
                        if (inMetadata == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
                            titleFlag = true;
                            setSpecialText(true);
                        }
                        break;

                    // A date attribute read by prepareDate takes priority, because setSpecialText
                    // stores a year from text only while book_year is still 0.
                    case 3076014:
                        if (inMetadata == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
                            prepareDate();
                            yearFlag = true;
                            setSpecialText(true);
                        }
                        break;

                    // Inside an author, these three cases and 70690926 route text into firstName,
                    // middleName, lastName and nickname through setSpecialText.
                    case -207161464:
                        if (authorFlag) {
                            seriesFlag = true;
                            setSpecialText(true);
                        }
                        break;

                    case 374896579:
                        if (authorFlag) {
                            dateFlag = true;
                            setSpecialText(true);
                        }
                        break;

                    case 1966946146:
                        if (authorFlag) {
                            numberFlag = true;
                            setSpecialText(true);
                        }
                        break;

                    // Unlike the other cases, this one returns true, even when authorFlag is
                    // false.
                    case 70690926:
                        if (authorFlag) {
                            publisherFlag = true;
                            setSpecialText(true);
                        }
                        return true;

                    // authorFlag is raised only inside title info, and its end tag calls
                    // addAuthor.
                    case -1406328437:
                        if (inMetadata == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
                            authorFlag = true;
                        }
                        break;
                }

                return false;
            }

            // self-closing tags
            switch (atag) {
                // Reads the same attributes as the first switch but starts no text collection.
                case 3076014:
                    if (inMetadata == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
                        prepareDate();
                    }
                    break;

                case 1349547969:
                    if (inMetadata == SCAN_DESCRIPTION + SCAN_TITLE_INFO
                            || (coverOnly && inMetadata == SCAN_DESCRIPTION + SCAN_PUBLISH_INFO))
                        addSeries();
                    break;

                case 100313435:
                    if (isbnFlag) {
                        addImages();
                    }
                    break;
            }

            return false;
        }

        // A sub-block bit is subtracted only if it is set, so an unmatched end tag cannot take
        // inMetadata below SCAN_DESCRIPTION or make it negative.
        switch (atag) {
            case -1910130004:
                if ((inMetadata & SCAN_PUBLISH_INFO) != 0) {
                    inMetadata -= SCAN_PUBLISH_INFO;
                }
                break;
            case 1539059232:
                if ((inMetadata & SCAN_DOCUMENT_INFO) != 0) {
                    inMetadata -= SCAN_DOCUMENT_INFO;
                }
                break;
            case -1819862269:
                if ((inMetadata & SCAN_TITLE_INFO) != 0) {
                    inMetadata -= SCAN_TITLE_INFO;
                }
                break;
            case 3704893:
                if (inMetadata == SCAN_DESCRIPTION + SCAN_PUBLISH_INFO) {
                    setSpecialText(false);
                }
                break;
            case 1966946146:
                if (authorFlag) {
                    setSpecialText(false);
                }
                break;

            case 70690926:
                if (authorFlag) {
                    setSpecialText(false);
                }
                break;

            case 1208278644:
                if (inMetadata == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
                    setSpecialText(false);
                }
                break;
            // The stop offset is taken once, at the first end tag after a start was recorded.
            case -1555043537:
                if (inMetadata == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
                    if (book_annotation_start != 0 && book_annotation_stop == 0)
                        book_annotation_stop = tagEnd;
                    if (loadImages) {
                        setSpecialText(false);
                    }
                }
                break;
            case 1980564166:
                if (isbnFlag)
                    isbnFlag = false;
                break;
            case 3314158:
                if (langFlag)
                    setSpecialText(false);
                break;
            case 98240899:
                if (genreFlag)
                    setSpecialText(false);
                break;
            case 3076014:
                if (inMetadata == SCAN_DESCRIPTION + SCAN_TITLE_INFO) {
                    setSpecialText(false);
                }
                break;
            case 374896579:
                if (authorFlag) {
                    setSpecialText(false);
                }
                break;
            case -207161464:
                if (authorFlag) {
                    setSpecialText(false);
                }
                break;
            // setSpecialText(false) runs first to close any text still being collected, and then
            // addAuthor joins the parts and resets them.
            case -1406328437:
                if (authorFlag) {
                    authorFlag = false;
                    setSpecialText(false);
                    addAuthor();
                }
                break;

            // Ending the description resets inMetadata. If no cover id was found, it also clears
            // loadImages, so no cover search runs in the rest of the file. isReady, which both
            // cover cases require, is set here.
            case -1724546052:
                inMetadata = SCAN_NONE;
                if (book_cover == null) {
                    loadImages = false;
                }
                isReady = true;
                parseStage = 18;
                break;

            // Registers the cover from the offset recorded by the open case up to tagEnd. Clearing
            // loadImages makes this happen at most once for each run, and coverPos -1 marks that
            // no start is pending.
            case -1388966911:
                if (!loadImages || !isReady) {
                    break;
                }

                if (coverPos > 0) {
                    depth = tagEnd;
                    image_cover = AlImage.addImage("*", coverPos, depth, 256);
                    parseStage = 18;
                    loadImages = false;
                }
                coverPos = -1;
                break;
        }
        return false;
    }

    /**
     * Marks attribute hashes to keep for the current tag. The reads above use 3355, 3211051,
     * 3373707, -1034364087 and 111972721, and any other hash falls back to the base class.
     */
    @Override
    public boolean isNeedAttribute(int tag) {
        switch (tag) {
            case -1034364087:
                return true;
            case 3355:
                return true;
            case 3211051:
                return true;
            case 3373707:
                return true;
            case 3575610:
                return true;
            case 110371416:
                return true;
            case 111972721:
                return true;
            case 785670158:
                return true;
            default:
                return super.isNeedAttribute(tag);
        }
    }

    /**
     * Runs one parse of the whole file and then fills the cover stream. Through loadImages, load
     * decides whether annotation text and the cover range are gathered, and it also decides
     * whether the cover stream is filled afterwards.
     */
    @Override
    public void openFormat(boolean load) {
        bytePos = 0;
        loadImages = load;
        codePage = -1;
        // A byte order mark is checked first, and detectEncoding is called only when detectBom
        // returns -1.
        codePage = detectBom();

        if (codePage == -1) {
            detectEncoding();
        }

        setCodePage(codePage);

        // inMetadata is reset so that a repeated call does not start inside an old block.
        parseStage = 17;
        inMetadata = SCAN_NONE;

        Log.e("12333333333", file.getFullName());

        parseBody();

        // An in-file cover found during parsing wins. A cover id with no matching in-file range
        // falls back to an external image of that name.
        if (load) {
            if (image_cover != null) {
                MIMEInputStream s = new MIMEInputStream(this, image_cover.positionS, image_cover.positionE);
                if (image_cover.isAcceptedStream(true))
                    image_cover.fillStream(s);
            } else if (book_cover != null) {
                image_cover = AlImage.addImage(book_cover, 0, 0, 65280);
                if (file.getExternalImage(image_cover)) {
                    MEMOInputStream s = new MEMOInputStream(this, image_cover.positionS, image_cover.positionE);
                    if (image_cover.isAcceptedStream(true))
                        image_cover.fillStream(s);
                }
            }
        }
    }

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
            // The order of this chain decides the outcome when several flags are set: author parts
            // come first and the annotation comes last.
            if (seriesFlag) {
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
            } else if (publisherFlag) {
                // The nickname is stored wrapped in double quotes.
                if (value.length() > 0)
                    nickname = "\"" + value + "\"";
                publisherFlag = false;
            } else if (genreFlag) {
                if (value.length() > 0) {
                    // Genres build up by bitwise OR, so each genre element adds its bits to the
                    // earlier ones.
                    book_genres0 |= AlGenre.getSympleGanre(value);
                }
                genreFlag = false;
            } else if (titleFlag) {
                // Only the first non-empty title and the first non-empty language are kept.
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
                // The whole value must be an integer: "1999" gives 1999, while "c. 1999" fails to
                // parse and leaves the year unset.
                if (value.length() > 0 && book_year == 0) {
                    int v = 0;
                    try {
                        v = Integer.parseInt(value);
                    } catch (Exception ex) {
                    }
                    if (v > 0)
                        book_year = v;
                }
                yearFlag = false;
            } else if (annotationFlag) {
                // Annotation pieces are joined end to end, together with the line breaks added by
                // the paragraph cases.
                if (value.length() > 0)
                    book_annotation = book_annotation != null ? book_annotation + value : value;
                annotationFlag = false;
            }
            collectingText = false;
        }
    }
}
