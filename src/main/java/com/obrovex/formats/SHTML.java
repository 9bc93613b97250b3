/*
 * Converts the bytes of an HTML file into plain text in one forward pass, appending characters
 * through the inherited appendChar and appendString. parseBody reads the file in 64 KiB chunks and
 * decodes each character according to codePage. It then feeds the character to a state machine
 * held in parseStage that skips markup and comments, decodes entities and collects selected
 * attributes. When a tag closes, prepareTAG runs; it first offers the tag to the overridable
 * externPrepareTAG hook, then handles meta tags, which can change codePage for the bytes that
 * follow. Tag and attribute names are never kept as strings, only as running hashes (h * 31 +
 * lower-cased char), which the switch cases compare against.
 */
package com.obrovex.formats;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

public class SHTML extends AlScan {
    public SHTML() {
        formatKind = 0;
    }

    /**
     * States for plain text and for the parts of a tag: the opening '<', the name, the area after
     * the name, the "wait for '>'" state and the error state that skips to the next '>'.
     */
    private static final int STATE_HTML_TEXT      = 0;
    private static final int STATE_HTML_STAG      = 1;
    private static final int STATE_HTML_TAG       = 2;
    private static final int STATE_HTML_TAG_ERROR = 3;
    private static final int STATE_HTML_ETAG      = 4;
    private static final int STATE_HTML_ETAG2     = 5;

    /**
     * States entered after "<!": deciding between a comment and a declaration, and the three steps
     * that recognise the closing "-->".
     */
    private static final int STATE_HTML_TEST         = 6;
    private static final int STATE_HTML_TEST_COMMENT = 7;
    private static final int STATE_HTML_COMMENT      = 8;
    private static final int STATE_HTML_ECOMMENT1    = 9;
    private static final int STATE_HTML_ECOMMENT2    = 10;

    /**
     * Attribute-name states: reading the name, then waiting for '=', a quote or an unquoted value.
     */
    private static final int STATE_HTML_ATTRIBUTE_NAME        = 15;
    private static final int STATE_HTML_ATTRIBUTE_ENAME       = 16;
    /**
     * Value states are multiples of 256 (single-quoted, double-quoted, unquoted) and stay below
     * 4096, so an entity state can be added to them without collision and removed again by
     * subtraction.
     */
    private static final int STATE_HTML_ATTRIBUTE_VALUE1      = 256;
    private static final int STATE_HTML_ATTRIBUTE_VALUE2      = 512;
    private static final int STATE_HTML_ATTRIBUTE_VALUE3      = 768;

    /**
     * Entity states are multiples of 4096; on their own they mean an entity in text, and plus
     * 256/512/768 they mean an entity inside an attribute value of that kind.
     */
    private static final int STATE_HTML_ENTITY_ADDSTART       = 4096;
    private static final int STATE_HTML_ENTITY_ADDDEF         = 8192;
    private static final int STATE_HTML_ENTITY_ADDNUM0        = 12288;
    private static final int STATE_HTML_ENTITY_ADDNUM1        = 16384;
    private static final int STATE_HTML_ENTITY_ADDNUMHEX      = 20480;


    /**
     * Running hash of the current tag name; zeroed at each '<' by resetTAGCRC and compared against
     * the case constants in prepareTAG.
     */
    private int html_tag = 0;
    /**
     * Running hash of the attribute name being read, restarted at its first letter and compared in
     * isNeedAttribute and prepareTAG.
     */
    private int html_atrname = 0;
    /**
     * Value of the attribute being read; the value states stop appending plain characters once it
     * holds 512 chars.
     */
    private StringBuilder html_atrval = new StringBuilder(512);

    /**
     * One stored attribute: the hash of its name and a copy of its value.
     */
    public class UHTMLTag {
        public int aName;
        public StringBuilder aValue;
        public UHTMLTag() {
            aName = 0;
            aValue = new StringBuilder(512);

        }
    }

    /**
     * Stored attributes of the current tag; only the first attrCount entries belong to it, as
     * entries from earlier tags are kept and reused.
     */
    protected ArrayList<UHTMLTag> tags;
    /**
     * Set by a '/' right after '<'; a second '/' in the same tag moves to the error state.
     */
    protected boolean slashPending = false;
    protected boolean inComment = false;
    /**
     * Number of valid entries in tags for the current tag; reset at each '<' and at a closing-tag
     * slash.
     */
    protected int attrCount = 0;


    /**
     * Called when an attribute value ends, storing it in slot attrCount of tags if isNeedAttribute
     * accepts the name hash. Slots are reused: with 3 slots left from a previous tag and attrCount
     * 0, slot 0 is overwritten instead of a new object being added, so the list only grows.
     */
    private void doAddAtributeValue() {
        // Created lazily on the first finished attribute value.
        if (tags == null)

            tags = new ArrayList<>();

        // Attributes not on the whitelist are dropped without advancing attrCount.
        if (!isNeedAttribute(html_atrname))
            return;

        UHTMLTag tmp;

        // No slot left at this index, so a new one is appended.
        if (tags.size() <= attrCount) {
            tmp = new UHTMLTag();
            tmp.aName = html_atrname;
            tmp.aValue.setLength(0);
            // The value is copied, so clearing html_atrval for the next attribute leaves the
            // stored one intact.
            tmp.aValue.append(html_atrval);
            tags.add(tmp);
        } else {
            tmp = tags.get(attrCount);
            tmp.aName = html_atrname;
            tmp.aValue.setLength(0);
            tmp.aValue.append(html_atrval);
        }
        attrCount++;
    }

    /**
     * Hook run at every tag end before the built-in handling; returning true skips that handling.
     * It receives the tag name hash and can read the stored attributes through getAttributeValue.
     */
    protected boolean externPrepareTAG(int ctag) {
        return false;
    }


    /**
     * Runs when a tag ends with '>', after its attributes are stored. Because it is reached at the
     * end of closing tags as well, "</meta>" also enters the meta case, but with attrCount 0 its
     * loop does nothing.
     */
    private void prepareTAG() {
        if (!externPrepareTAG(html_tag)) {
            switch (html_tag) {

                case 3347973: // meta
                    // A meta tag only takes effect while no code page has been chosen; once
                    // codePage is set, later meta tags are ignored.
                    if (codePage == -1) {
                        codePage = -1;
                        attrLoop:
                        for (int i = 0; i < attrCount; i++) {
                            // A charset attribute decides on its own: its lower-cased value is
                            // looked up directly, and the loop stops whether or not the lookup
                            // succeeded.
                            if (tags.get(i).aValue != null && tags.get(i).aName == 739074380) { // charset
                                Integer cp = AlSymbols.encodingXMLMap.get(tags.get(i).aValue.toString().toLowerCase());
                                if (cp != null) {
                                    codePage = cp;
                                }
                                break;
                            }
                            else if (tags.get(i).aValue != null && tags.get(i).aName == 951530617) { // content
                                String ccc = tags.get(i).aValue.toString().trim().toLowerCase();
                                int ii = ccc.indexOf("charset=");
                                if (ii >= 0) {
                                    for (Map.Entry<String, Integer> entry : AlSymbols.encodingXMLMap.entrySet()) {
                                        if (ccc.indexOf(entry.getKey()) > ii) {
                                            codePage = entry.getValue();
                                            break attrLoop;
                                        }
                                    }
                                }
                            }

                        }
                        // Called even when no charset was found. Since codePage is read for every
                        // character in parseBody, the value set here governs decoding of all bytes
                        // after this tag.
                        setCodePage(codePage);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private int read_real_codepage() {
        for (int i = 0; i < attrCount; i++) {
            if (tags.get(i).aValue != null && tags.get(i).aName == 739074380) {
                Integer res = AlSymbols.encodingXMLMap.get(tags.get(i).aValue.toString().toLowerCase());
                if (res != null)
                    return res;
                else
                    return -1;
            }
            else if (tags.get(i).aValue != null && tags.get(i).aName == 951530617) {
                String ccc = tags.get(i).aValue.toString().trim().toLowerCase();
                int ii = ccc.indexOf("charset=");
                if (ii >= 0) {
                    for (Map.Entry<String, Integer> entry : AlSymbols.encodingXMLMap.entrySet()) {
                        if (ccc.indexOf(entry.getKey()) > ii) {
                            return entry.getValue();
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Whitelist of attribute-name hashes worth storing; any other hash returns false and the value
     * is discarded. Subclasses can override it to keep more attributes.
     */
    protected boolean isNeedAttribute(int num) {
        switch (num) {
            case 3355: // id
                return true;
            case 114148: // src
                return true;
            case 3373707: // name
                return true;
            case 3387378: // note
                return true;
            case 96891546: // event
                return true;
            case -1882631503:
                return true;
            case -859615206:
                return true;
            case 3575610: // type
                return true;
            case 3506294: // role
                return true;
            case -855048669:
                return true;
            case 739074380: // charset
                return true;
            case 951530617: // content
                return true;
            case 3211051: // href
                return true;
            default:
                return false;
        }
    }

    /**
     * Starts a new tag at '<': clears the name hash and the per-tag flags, and forgets the
     * previous tag's attributes by zeroing attrCount.
     */
    private void resetTAGCRC() {
        html_tag = 0;
        slashPending = false;
        inComment = false;
        attrCount = 0;
        // tagStart holds the byte position of the '<' being processed.
        tagEnd = tagStart;
    }

    /**
     * Returns the first stored attribute of the current tag whose hash matches and whose value is
     * non-empty, or null. When attrCount is 0 the list is never touched, so tags may still be
     * null.
     */
    protected final String getAttributeValue(int atrname) {
        for (int i = 0; i < attrCount; i++) {
            String res = tags.get(i).aValue.toString();
            if (tags.get(i).aName == atrname && res.length() > 0)
                return res;
        }

        return null;
    }

    @Override
    protected final void parseBody() {
        // Reads from byte 0 to fileSize; parseStage is not reset here and carries over from
        // whatever value it held before the call.
        int fileSize = file.getSize();

        int numRead, seekPos = 0, offset;

        // For a 100000-byte file, the first pass reads 65538 bytes and keeps numRead 65536. The
        // second pass starts at 65536, finds 65536 + 65536 > 100000, requests 34466 bytes and
        // clamps numRead to the 34464 that remain.
        while (seekPos < fileSize) {
            if (seekPos + 65536 > fileSize) {
                // Two bytes beyond the remaining length are requested, and the count returned is
                // then clamped to the bytes actually left.
                numRead = file.getByteBuffer(seekPos, readBuffer, fileSize - seekPos + 2);
                if (numRead > fileSize - seekPos)
                    numRead = fileSize - seekPos;
            } else {
                // Two extra bytes are read past the chunk so that a multi-byte character starting
                // in its last bytes can be completed from the buffer; numRead excludes them.
                numRead = file.getByteBuffer(seekPos, readBuffer, 65536 + 2);
                numRead -= 2;
            }

            offset = 0;

            while (offset < numRead) {
                char cyp;
                // Byte position of the first byte of the character about to be decoded.
                tagStart = seekPos + offset;
                cyp = (char) ((char) readBuffer[offset++] & 0xff);

                // Decodes one character, advancing offset by as many bytes as the encoding uses;
                // invalid multi-byte sequences become 0, which the text state later drops.
                switch (codePage) {
                    case 1200: // UTF-16LE
                        // Little-endian: the second byte is the high half.
                        cyp |= (char) ((char) (readBuffer[offset++] & 0xff) << 8);
                        break;

                    case 1201: // UTF-16BE
                        // Big-endian: the first byte is the high half.
                        cyp = (char) (cyp << 8);
                        cyp += (char) ((char) readBuffer[offset++] & 0xff);
                        break;

                    case 65001: // UTF-8
                        // A lead byte with bit 5 set takes two continuation bytes, otherwise one.
                        // C3 A9 gives (3 << 6) + 41 = 233; E2 82 AC gives ((2 << 6) + 2) << 6 =
                        // 8320, plus 44 = 8364.
                        if ((cyp & 128) != 0) {
                            if ((cyp & 32) != 0) {
                                cyp = (char) ((((cyp & 31) << 6) + ((char) readBuffer[offset++] & 63)) << 6);
                                cyp += (char) ((char) readBuffer[offset++] & 63);
                            } else
                                cyp = (char) (((cyp & 31) << 6) + ((char) readBuffer[offset++] & 63));
                        }
                        break;

                    // Double-byte code page: three lead values are invalid, a range of single
                    // bytes maps directly, and any other high byte is paired with a trail byte
                    // looked up through AlCodeConvert.
                    case 932:
                        if (cyp > 128) {
                            if (cyp == 253 || cyp == 254 || cyp == 255) {
                                cyp = 0;
                                break;
                            }

                            if (cyp >= 161 && cyp <= 223) {
                                // Single-byte range 161..223 is shifted by a fixed offset, e.g.
                                // 161 becomes 65377.
                                cyp += 65216;
                                break;
                            }

                            char chh = (char) ((char) readBuffer[offset++] & 255);

                            // Trail bytes outside 64..252 give 0; the trail byte is consumed
                            // either way.
                            if (chh < 64 || chh > 252)
                                cyp = 0;
                            else
                                cyp = AlCodeConvert.get932Char(cyp, chh);
                        }
                        break;

                    // Double-byte code page where 255 is invalid, 128 stands alone, and other high
                    // bytes take a trail byte in 64..254.
                    case 936:
                        if (cyp >= 128) {
                            if (cyp == 255) {
                                cyp = 0;
                                break;
                            }

                            if (cyp == 128) {
                                // Byte 128 maps to a fixed single character without a trail byte.
                                cyp = 8364;
                                break;
                            }

                            char chh = (char) ((char) readBuffer[offset++] & 255);

                            if (chh < 64 || chh > 254)
                                cyp = 0;
                            else
                                cyp = AlCodeConvert.get936Char(cyp, chh);
                        }
                        break;

                    // Double-byte code page where 128 and 255 are invalid and the trail byte must
                    // be in 65..254.
                    case 949:
                        if (cyp >= 128) {
                            if (cyp == 255 || cyp == 128) {
                                cyp = 0;
                                break;
                            }

                            char chh = (char) ((char) readBuffer[offset++] & 255);

                            if (chh < 65 || chh > 254)
                                cyp = 0;
                            else
                                cyp = AlCodeConvert.get949Char(cyp, chh);
                        }
                        break;

                    // Double-byte code page where 128 and 255 are invalid and the trail byte must
                    // be in 64..254.
                    case 950:
                        if (cyp >= 128) {
                            if (cyp == 255 || cyp == 128) {
                                cyp = 0;
                                break;
                            }

                            char chh = (char) ((char) readBuffer[offset++] & 255);

                            if (chh < 64 || chh > 254)
                                cyp = 0;
                            else
                                cyp = AlCodeConvert.get950Char(cyp, chh);
                        }
                        break;

                    default:
                        if (cyp >= 128)
                            cyp = this.codeTable[cyp - 128];
                        break;
                }


                // "continue" handles the same char again in the new state
                while (true) {
                    // Each decoded character is dispatched on parseStage; a plain break ends the
                    // switch and the break after it ends the loop, moving on to the next
                    // character.
                    switch (parseStage) {
                        case STATE_HTML_TEXT:
                            // Marks the current byte position for the text being appended.
                            scanIndex = tagStart;
                            if (cyp > 60) {
                                // Characters whose top six bits match this mask pattern are
                                // dropped instead of being appended.
                                if ((cyp & 64512) == 58368)
                                    break;

                                appendChar(cyp);
                            } else if (cyp == 60) { // < - start possible tag
                                parseStage = STATE_HTML_STAG;
                                resetTAGCRC();
                            } else if (cyp == 38) {
                                parseStage = STATE_HTML_ENTITY_ADDSTART;
                                textBuffer.setLength(0);
                                textBuffer.append('&');
                            } else {
                                if (cyp < 32 && (cyp != 10) && (cyp != 9))
                                    break;

                                // Reached for characters up to 60 other than '<' and '&' that are
                                // LF, tab or at least 32; other control codes, including the 0
                                // from invalid sequences, broke out above.
                                appendChar(cyp);
                            }
                            break;

                        // Just after '<': a letter starts the tag name, "<>" is treated as an
                        // empty tag, and whitespace is skipped.
                        case STATE_HTML_STAG:
                            if (AlSymbols.isLetter(cyp)) {
                                parseStage = STATE_HTML_TAG;
                                // The first letter of the name starts the hash from the 0 set by
                                // resetTAGCRC.
                                html_tag = html_tag * 31 + Character.toLowerCase(cyp);
                            } else if (cyp == '/') {
                                if (slashPending)
                                    parseStage = STATE_HTML_TAG_ERROR;
                                // Marks a closing tag such as "</p>".
                                slashPending = true;
                                // A closing tag carries no attributes.
                                attrCount = 0;
                            } else if (cyp == '>') { // tag start & tag end !!!
                                parseStage = STATE_HTML_TEXT;
                            } else if (cyp == '?') {
                                // processing instruction, state is kept
                            } else if (cyp == '!') // <! - comment or declaration
                                parseStage = STATE_HTML_TEST;
                            else {
                                // Any other character means this is not a tag; the error state
                                // then skips to the next '>'.
                                if (!AlSymbols.isSpace(cyp))
                                    parseStage = STATE_HTML_TAG_ERROR;
                            }
                            break;

                        // Reading the tag name: letters, digits, '-' and '_' extend the hash,
                        // whitespace leads to attributes, and '>' finishes the tag.
                        case STATE_HTML_TAG:
                            if (cyp == '>') {
                                parseStage = STATE_HTML_TEXT;
                                // An attribute-less tag ends here, with attrCount still 0.
                                prepareTAG();
                            } else if (AlSymbols.isSpace(cyp)) {
                                parseStage = STATE_HTML_ETAG;

                            } else if ((cyp == '<') ||
                                    (cyp == '&')) {
                                parseStage = STATE_HTML_TAG_ERROR;
                            } else if (cyp == '?') {
                                // "<?xml?>"-style endings: everything up to '>' is ignored.
                                parseStage = STATE_HTML_ETAG2;

                            } else if (cyp == '/') {
                                // Self-closing slash as in "<br/>"; in a closing tag a further
                                // slash is an error.
                                parseStage = STATE_HTML_ETAG2;

                                if (slashPending)
                                    parseStage = STATE_HTML_TAG_ERROR;
                                inComment = true;
                            } else if (cyp == ':') {
                                // a namespace prefix is dropped from the tag name
                                bytePos = seekPos + offset;
                                // The character after the colon is checked through readChar from
                                // bytePos; if it is a letter the hash restarts, so "svg:rect"
                                // hashes as "rect".
                                if (AlSymbols.isLetter(readChar()))
                                    html_tag = 0;
                                else
                                    parseStage = STATE_HTML_TAG_ERROR;
                            } else if (AlSymbols.isLetterOrDigit(cyp) || (cyp == 45) ||
                                    (cyp == 95)

                                    )
                                html_tag = html_tag * 31 + Character.toLowerCase(cyp);
                            else
                                parseStage = STATE_HTML_TAG_ERROR;
                            break;

                        // Inside a tag after its name: a letter starts an attribute name, '/'
                        // marks self-closing, '>' ends the tag.
                        case STATE_HTML_ETAG:
                            if (cyp == '>') {
                                parseStage = STATE_HTML_TEXT;
                                prepareTAG();
                            } else if (cyp == '/') {
                                parseStage = STATE_HTML_ETAG2;

                                if (slashPending)
                                    parseStage = STATE_HTML_TAG_ERROR;
                                inComment = true;
                            } else if (AlSymbols.isLetter(cyp)) {
                                // Starts the attribute name hash at the first letter.
                                parseStage = STATE_HTML_ATTRIBUTE_NAME;
                                html_atrname = 0;
                                html_atrname = html_atrname * 31 + Character.toLowerCase(cyp);
                            } else if ((cyp != 63) && !AlSymbols.isSpace(cyp)) // <br?
                                parseStage = STATE_HTML_TAG_ERROR;
                            break;

                        // Ignores everything until '>', then finishes the tag as usual.
                        case STATE_HTML_ETAG2:
                            if (cyp == '>') {
                                parseStage = STATE_HTML_TEXT;
                                prepareTAG();
                            }
                            break;

                        // After "<!": '-' may start a comment, anything else is treated as a
                        // declaration whose name hash begins with 33, the code of '!'.
                        case STATE_HTML_TEST:
                            if (cyp != 60) {
                                if ((cyp == 45)) {
                                    parseStage = STATE_HTML_TEST_COMMENT;
                                    break;
                                } else if ((cyp == 32) || (cyp == 9) || (cyp == 10)) {
                                    parseStage = STATE_HTML_ETAG;
                                    // A whitespace character right after "<!" is folded into the
                                    // hash and the parser moves on to the attribute area.
                                    html_tag = html_tag * 31 + cyp;
                                    break;
                                } else if (cyp > 32) {
                                    // "<!DOCTYPE" hashes as '!' then 'D' then the rest,
                                    // lower-cased in the name state.
                                    html_tag = html_tag * 31 + 33;
                                    html_tag = html_tag * 31 + cyp;
                                    parseStage = STATE_HTML_TAG;
                                    break;
                                }
                                break;
                            }

                            // "<!<" is not a valid construct.
                            parseStage = STATE_HTML_TAG_ERROR;
                            break;

                        // After "<!-": a second '-' opens a real comment; other characters fall
                        // back to declaration handling with '!' and '-' hashed in.
                        case STATE_HTML_TEST_COMMENT:
                            if (cyp == 60) // <
                                parseStage = STATE_HTML_ETAG2;
                            else if (cyp == 45) // -
                                parseStage = STATE_HTML_COMMENT;
                            else if (AlSymbols.isSpace(cyp)) {
                                // "<!- " is handled as a declaration named "!".
                                html_tag = html_tag * 31 + 33;
                                parseStage = STATE_HTML_ETAG;
                            } else if (cyp > 32) {
                                // "<!-x" hashes '!', '-', 'x' and continues reading a name.
                                html_tag = html_tag * 31 + 33;
                                html_tag = html_tag * 31 + 45;
                                parseStage = STATE_HTML_TAG;
                                html_tag = html_tag * 31 + cyp;
                            }
                            break;

                        // Inside a comment everything is skipped until a '-'.
                        case STATE_HTML_COMMENT:
                            if (cyp == 45) // -
                                parseStage = STATE_HTML_ECOMMENT1;
                            break;

                        case STATE_HTML_ECOMMENT1:
                            // A second '-' in a row may end the comment; a single '-' returns to
                            // the body.
                            if (cyp == 45) // -
                                parseStage = STATE_HTML_ECOMMENT2;
                            else
                                parseStage = STATE_HTML_COMMENT;
                            break;

                        // After "--": '>' closes the comment, further '-' keep waiting, so "--->"
                        // also ends it, while "-- >" does not.
                        case STATE_HTML_ECOMMENT2:
                            if (cyp == 62) { // >
                                parseStage = STATE_HTML_TEXT;
                            } else if (cyp == 45) // -
                                ;
                            else
                                parseStage = STATE_HTML_COMMENT;
                            break;

                        // Reading an attribute name; '=' or whitespace ends it, and the same
                        // hashing and namespace-prefix rules as tag names apply.
                        case STATE_HTML_ATTRIBUTE_NAME:
                            if ((cyp == '=') ||
                                    AlSymbols.isSpace(cyp))
                                parseStage = STATE_HTML_ATTRIBUTE_ENAME;
                            else if ((cyp == '<') ||
                                    (cyp == '>') ||
                                    (cyp == '&') ||
                                    (cyp == '/')
                                    ) {
                                // These characters cannot appear in an attribute name and send the
                                // tag to the error state.
                                parseStage = STATE_HTML_TAG_ERROR;
                            } else if (cyp == ':') {
                                // a namespace prefix is dropped from the attribute name
                                bytePos = seekPos + offset;
                                if (AlSymbols.isLetter(readChar()))
                                    html_atrname = 0;
                                else
                                    parseStage = STATE_HTML_TAG_ERROR;
                            } else if (AlSymbols.isLetterOrDigit(cyp) || (cyp == 45) ||
                                    (cyp == 95)

                                    )
                                html_atrname = html_atrname * 31 + Character.toLowerCase(cyp);
                            else {
                                parseStage = STATE_HTML_TAG_ERROR;
                            }
                            break;

                        // Between the name and its value: '=' and whitespace are skipped, and the
                        // next character picks a quoted or unquoted value.
                        case STATE_HTML_ATTRIBUTE_ENAME:
                            if (cyp == 39) { // '
                                parseStage = STATE_HTML_ATTRIBUTE_VALUE1;
                                html_atrval.setLength(0);
                            } else if (cyp == 34) { // "
                                parseStage = STATE_HTML_ATTRIBUTE_VALUE2;
                                html_atrval.setLength(0);
                            } else if ((cyp == '=') || (AlSymbols.isSpace(cyp)))
                                ;
                            else if (AlSymbols.isLetterOrDigit(cyp) || AlSymbols.isPunctuation(cyp)) {
                                // An unquoted value starts with this character already stored.
                                parseStage = STATE_HTML_ATTRIBUTE_VALUE3;
                                html_atrval.setLength(0);
                                html_atrval.append(cyp);
                            } else
                                parseStage = STATE_HTML_TAG_ERROR;
                            break;

                        // Inside a quoted value; only the quote that opened it closes it, so
                        // "it's" inside double quotes stays in the value.
                        case STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ATTRIBUTE_VALUE2:
                            if (cyp == 62) { // >
                                // A '>' inside a quoted value ends the tag without storing the
                                // value or calling prepareTAG.
                                parseStage = STATE_HTML_TEXT;
                            } else if ((cyp == 39 && parseStage == STATE_HTML_ATTRIBUTE_VALUE1) ||
                                    (cyp == 34 && parseStage == STATE_HTML_ATTRIBUTE_VALUE2)) { // closing quote
                                parseStage = STATE_HTML_ETAG;
                                // The value is stored when the closing quote is seen.
                                doAddAtributeValue();
                            } else if (cyp == 38) {
                                // Encodes the entity inside the value: in a double-quoted value
                                // 512 + 4096 gives 4608, and the entity cases subtract their base
                                // later to return to 512.
                                parseStage += STATE_HTML_ENTITY_ADDSTART;
                                textBuffer.setLength(0);
                                textBuffer.append('&');
                            } else if (AlSymbols.isSpace(cyp)) {
                                // Each whitespace character becomes a single space, within the
                                // 512-char cap.
                                if (html_atrval.length() < 512)
                                    html_atrval.append(' ');
                            } else {
                                if (cyp < 32)
                                    break;

                                if (html_atrval.length() < 512)
                                    html_atrval.append(cyp);
                            }
                            break;

                        // Unquoted value: ended by '>', ';' or whitespace.
                        case STATE_HTML_ATTRIBUTE_VALUE3:
                            if (cyp == 62) { // >
                                parseStage = STATE_HTML_TEXT;
                                // The value is stored before prepareTAG so the tag handling sees
                                // it, as in <meta charset=utf-8>.
                                doAddAtributeValue();
                                prepareTAG();
                            } else if ((cyp == 59) || (AlSymbols.isSpace(cyp))) { //;
                                // A ';' also ends an unquoted value, as whitespace does.
                                parseStage = STATE_HTML_ETAG;
                                doAddAtributeValue();
                            } else if (cyp == 38) {
                                parseStage += STATE_HTML_ENTITY_ADDSTART;
                                textBuffer.setLength(0);
                                textBuffer.append('&');
                            } else {
                                if (cyp < 32)
                                    break;

                                if (html_atrval.length() < 512)
                                    html_atrval.append(cyp);
                            }
                            break;

                        // After '&' in text: '#' leads to numeric entities (4096 + 8192 = 12288)
                        // and an ASCII letter to named ones (4096 + 4096 = 8192).
                        case STATE_HTML_ENTITY_ADDSTART:
                            if (cyp == 35) {
                                textBuffer.append(cyp);
                                parseStage += 8192;
                            } else if ((AlSymbols.isLetter(cyp)) && (cyp > 32) && (cyp < 0x80)) {
                                textBuffer.append(cyp);
                                parseStage += 4096;
                            } else {
                                // Not an entity: the '&' is written literally and the current
                                // character is processed again as text.
                                parseStage = STATE_HTML_TEXT;
                                appendChar('&');
                                continue;
                            }
                            break;

                        // The same decision for an '&' inside an attribute value, keeping the
                        // value offset in parseStage.
                        case STATE_HTML_ENTITY_ADDSTART + 256:
                        case STATE_HTML_ENTITY_ADDSTART + 512:
                        case STATE_HTML_ENTITY_ADDSTART + 768:
                            if (cyp == 35) {
                                textBuffer.append(cyp);
                                parseStage += 8192;
                            } else if ((AlSymbols.isLetter(cyp)) && (cyp > 32) && (cyp < 0x80)) {
                                textBuffer.append(cyp);
                                parseStage += 4096;
                            } else {
                                // Returns to the value state, keeps '&' literally and reprocesses
                                // the character there.
                                parseStage -= 4096;
                                html_atrval.append('&');
                                continue;
                            }
                            break;
                        // Collects an entity name of ASCII letters; the first other character ends
                        // it, so digits end a name too.
                        case STATE_HTML_ENTITY_ADDDEF: {
                            if ((AlSymbols.isLetter(cyp)) && (cyp > 32) && (cyp < 0x80)) {
                                textBuffer.append(cyp);
                            } else {
                                parseStage = STATE_HTML_TEXT;

                                // The name without its leading '&' is the key, e.g. "amp" for
                                // "&amp;".
                                Character res = AlSymbols.entityMap.get(textBuffer.substring(1));

                                if (res != null) {
                                    appendChar(res);

                                    // The terminating ';' is consumed; any other terminator is
                                    // processed again as text, so "&amp " still yields the mapped
                                    // char followed by a space.
                                    if (cyp == ';')
                                        break;
                                    continue;
                                }

                                // Unknown names are written as typed, including the '&', and the
                                // terminator is reprocessed.
                                appendString(textBuffer.toString());

                                continue;
                            }
                            break;
                        }
                        // Named entity inside an attribute value: unlike text, it is decoded only
                        // when ended by ';'.
                        case STATE_HTML_ENTITY_ADDDEF+256:
                        case STATE_HTML_ENTITY_ADDDEF+512:
                        case STATE_HTML_ENTITY_ADDDEF+768: {
                            if ((AlSymbols.isLetter(cyp)) && (cyp > 32) && (cyp < 0x80)) {
                                textBuffer.append(cyp);
                            } else {
                                parseStage -= 8192;

                                Character res;

                                // Returning to the value state before the lookup means a decoded
                                // ';'-terminated entity simply continues the value.
                                if (cyp == 59 && ((res = AlSymbols.entityMap.get(textBuffer.substring(1))) != null)) {
                                    html_atrval.append((char) res);
                                    break;
                                }

                                // Unterminated or unknown names stay as raw text, and the
                                // terminator is reprocessed in the value state.
                                html_atrval.append(textBuffer.toString());

                                continue;
                            }
                            break;
                        }

                        // After "&#": lowercase 'x' switches to hex (12288 + 8192 = 20480), a
                        // digit to decimal (12288 + 4096 = 16384).
                        case STATE_HTML_ENTITY_ADDNUM0: // 12288
                            if (cyp == 120) { // x
                                textBuffer.append(cyp);
                                parseStage += 8192;
                            } else if (AlSymbols.isDecDigit(cyp)) {
                                textBuffer.append(cyp);
                                parseStage += 4096;
                            } else {
                                // "&#" followed by anything else is written as typed and the
                                // character reprocessed.
                                parseStage = STATE_HTML_TEXT;
                                appendString(textBuffer.toString());
                                continue;
                            }
                            break;
                        // Same choice inside an attribute value.
                        case STATE_HTML_ENTITY_ADDNUM0+256:
                        case STATE_HTML_ENTITY_ADDNUM0+512:
                        case STATE_HTML_ENTITY_ADDNUM0+768:
                            if (cyp == 120) { // x
                                textBuffer.append(cyp);
                                parseStage += 8192;
                            } else if (AlSymbols.isDecDigit(cyp)) {
                                textBuffer.append(cyp);
                                parseStage += 4096;
                            } else {
                                // Subtracting the numeric base returns to the value state, e.g.
                                // 12800 - 12288 = 512 for a double-quoted value.
                                parseStage -= 12288;
                                html_atrval.append(textBuffer.toString());
                                continue;
                            }
                            break;

                        case STATE_HTML_ENTITY_ADDNUM1: // 16384
                            // Digits keep accumulating in textBuffer after "&#".
                            if (AlSymbols.isDecDigit(cyp)) {
                                textBuffer.append(cyp);
                            } else {
                                parseStage = STATE_HTML_TEXT;
                                try {
                                    // textBuffer holds "&#digits", so substring(2) is the number.
                                    // For example, "&#65" gives 65. The char cast keeps only the
                                    // low 16 bits of larger values. A ';' terminator is consumed;
                                    // anything else is reprocessed.
                                    appendChar((char) Integer.parseInt(textBuffer.substring(2), 10));
                                } catch (NumberFormatException e) {
                                    appendString(textBuffer.toString());
                                }
                                if (cyp != 59)
                                    continue;
                            }
                            break;
                        // Decimal entity inside a value: "&#65;" in a double-quoted value runs 512
                        // → 4608 → 12800 → 16896, and the ';' subtracts 16384 to reach 512 again
                        // after appending 65.
                        case STATE_HTML_ENTITY_ADDNUM1+256:
                        case STATE_HTML_ENTITY_ADDNUM1+512:
                        case STATE_HTML_ENTITY_ADDNUM1+768:
                            if (AlSymbols.isDecDigit(cyp)) {
                                textBuffer.append(cyp);
                            } else {
                                parseStage -= 16384;
                                try {
                                    // A number too large for an int makes parseInt throw, and the
                                    // raw text is kept instead.
                                    char ch = (char) Integer.parseInt(textBuffer.substring(2), 10);
                                    html_atrval.append(ch);
                                } catch (NumberFormatException e) {
                                    html_atrval.append(textBuffer.toString());
                                }
                                if (cyp != 59)
                                    continue;
                            }
                            break;

                        case STATE_HTML_ENTITY_ADDNUMHEX: // 20480
                            if (AlSymbols.isHEXDigit(cyp)) {
                                textBuffer.append(cyp);
                            } else {
                                parseStage = STATE_HTML_TEXT;
                                try {
                                    // textBuffer holds "&#xhex", so substring(3) is the hex part.
                                    // "&#x41" gives 65. With no hex digits, parseInt throws and
                                    // the raw text is written instead.
                                    appendChar((char) Integer.parseInt(textBuffer.substring(3), 16));
                                } catch (NumberFormatException e) {
                                    appendString(textBuffer.toString());
                                }
                                if (cyp != 59)
                                    continue;
                            }
                            break;
                        // Hex entity inside a value; 20480 + 512 = 20992, less 20480 returns to
                        // 512, and "&#x;" keeps its raw text because parseInt throws on the empty
                        // digits.
                        case STATE_HTML_ENTITY_ADDNUMHEX+256:
                        case STATE_HTML_ENTITY_ADDNUMHEX+512:
                        case STATE_HTML_ENTITY_ADDNUMHEX+768:
                            if (AlSymbols.isHEXDigit(cyp)) {
                                textBuffer.append(cyp);
                            } else {
                                parseStage -= 20480;
                                try {
                                    char ch = (char) Integer.parseInt(textBuffer.substring(3), 16);
                                    html_atrval.append(ch);
                                } catch (NumberFormatException e) {
                                    html_atrval.append(textBuffer.toString());
                                }
                                if (cyp != 59)
                                    continue;
                            }
                            break;

                        // Skips the rest of a malformed tag; only '>' returns to text.
                        case STATE_HTML_TAG_ERROR:
                            if (cyp == 62) { // >
                                parseStage = STATE_HTML_TEXT;
                            }
                            break;

                        case 17: // skip everything up to the next tag
                            // The '<' is handled normally as the start of a tag.
                            if (cyp == 60) {
                                parseStage = STATE_HTML_STAG;
                                resetTAGCRC();
                                break;
                            }
                            // Jumps ahead in the buffer to the next '<' without decoding, stepping
                            // by the width of a code unit; offset is left on the '<' so the next
                            // pass decodes it and takes the branch above.
                            switch (codePage) {
                                case 1200:
                                    while (offset < numRead && (char) readBuffer[offset] != '<')
                                        offset += 2;
                                    break;
                                case 1201:
                                    // Big-endian units carry the ASCII value in their second byte.
                                    while (offset < numRead && (char) readBuffer[offset + 1] != '<')
                                        offset += 2;
                                    break;
                                default:
                                    while (offset < numRead && (char) readBuffer[offset] != '<')
                                        offset++;
                                    break;
                            }
                            break;

                        case 18: // stop scanning
                            // Logs the byte position reached and leaves parseBody at once, leaving
                            // any rest of the file unscanned.
                            Log.e("end html scan", Integer.toString(tagStart));
                            return;

                        default:
                            continue;
                    }
                    break;
                }
            }
            // offset can exceed numRead by up to 2 when a multi-byte character ran into the extra
            // bytes; adding it in full keeps those bytes from being decoded twice in the next
            // chunk.
            seekPos += offset;
        }
    }

    @Override
    public void openFormat(boolean cleanOnEnd) {

    }
}
