package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;

public class UODT extends UHTML_PARS {

    public UODT(AlFiles f) {
        super(f);

        formatName = "ODT";
        cpChangeable = false;
        editFlags = 1;
    }

    @Override
    public boolean addImages() {
        String name = getAttributeValue(3211051); // href
        if (name == null)
            getAttributeValue(3211051);
        if (name != null) {
            addTextFromTag("\u0002" + name + '\u0003', false);
        }
        return false;
    }

    // Tags and attributes are identified by the hashCode() of their names.
    @Override
    public boolean externPrepareTAG(int tagIndex) {

        if (slashSeen) {
            switch (tagIndex) {
                case 3053911: // cite
                case 1303202319:
                    removeFlags(140737488355328L);
                    flushParagraph();
                    setParagraphEnd();
                    // falls through to the h1 handling
                case 3273: // h1
                    removeFlags(562949953421312L);
                    flushParagraph();
                    setLineBreakFlag();
                    if (linksEnabled)
                    setSpecialText(false);
                    return true;

                case 3274: // h2
                case 3275:
                case 3276:
                case 3277:
                case 3278:
                case 3279:
                case 3280:
                case 3281: // h9
                case 104: // h
                    removeFlags(1125899906842624L);
                    flushParagraph();
                    setLineBreakFlag();
                    if (linksEnabled)
                    setSpecialText(false);
                    return true;

                case -907685685:
                case 3198432: // head
                case 109780401: // style
                case 1110150758:
                    if (unusedCounter > 0)
                        unusedCounter--;
                    if (unusedCounter == 0) {
                        extraFlagOne = false;
                        return true;
                    }
                    parIndex = 17;
                    return true;

                case 97: // a
                    if ((stateFlags & 4L) != 0L) {
                        clearFlagBits(4);
                    }
                    return true;

                case 112: // p
                case 3200: // dd
                case 3216: // dt
                case 99473: // div
                case 97692013: // frame
                    flushParagraph();
                    return true;

                case 3712: // tt
                    clearFlagBits(128);
                    return true;

                case 3029410: // body
                    extraFlagOne = true;
                    removeFlags(4398046511104L);
                    flushParagraph();
                    addFlags(262144L);
                    return true;

                    default:
                        return false;
            }
        }

        if (attrCount > 0) {
            if (linksEnabled)
                for (int cnt = 0; cnt < attrCount; cnt++) {
                    if (attributes.get(cnt).aName == 3355 && attributes.get(cnt).aValue.length() > 0) { // id
                        addLinkFromText(attributes.get(cnt).aValue.toString());
                        break;
                    }
                }
        }

        if (!tagEnded) {
            switch (tagIndex) {
                case 3273: // h1
                    flushParagraph();
                    setLineBreakFlag();
                    addFlags(262144L);
                    addFlags(562949953421312L);
                    if (linksEnabled) {
                        contentStyle = 0;
                        isContentText = true;
                        contentLevel = textLength;
                        setSpecialText(true);
                    }
                    return true;

                case 3274: // h2
                case 3275:
                case 3276:
                case 3277:
                case 3278:
                case 3279:
                case 3280:
                case 3281: // h9
                case 104: // h
                    flushParagraph();
                    setLineBreakFlag();
                    addFlags(1125899906842624L);
                    if (linksEnabled) {
                        contentStyle = 1;
                        isContentText = true;
                        contentLevel = textLength;
                        setSpecialText(true);
                    }
                    return true;

                case -1270571294:
                case 3453: // li
                    if (linksEnabled)
                        flushParagraph();
                    addTextFromTag("\u2022\u00a0", true);
                    return true;

                case -907685685:
                case 109780401: // style
                case 1110150758:
                    unusedCounter++;
                    extraFlagOne = true;
                    parIndex = 17;
                    return true;

                case 97: // a
                    if (addNotes())
                        setFlagBits(4);
                    return true;

                case 112: // p
                case 3200: // dd
                case 3216: // dt
                case 99473: // div
                case 97692013: // frame
                    flushParagraph();
                    return true;

                case 3152: // br
                case 1970241253:
                    flushParagraph();
                    return true;

                case 3712: // tt
                    setFlagBits(128);
                    return true;

                case 3029410: // body
                    extraFlagOne = false;
                    unusedCounter = 0;
                    if (linksEnabled)
                    flushParagraph();
                    return true;

                case 3053911: // cite
                case 1303202319:
                    flushParagraph();
                    setParagraphEnd();
                    addFlags(140737488355328L);
                    return true;

                case 100313435: // image
                    addImages();
                    return true;

                case 110371416: // title
                    if ((stateFlags & 0x10000000L) != 0L) {
                        isTitleText = true;
                        setSpecialText(true);
                    }
                    // falls through to the head handling
                case 3198432: // head
                    if (linksEnabled) {
                        flushParagraph();
                        addFlags(268435456L);
                    }
                    return true;

                case 1448951051:
                case 2005378358:
                    if (linksEnabled) {
                        String name = getAttributeValue(3373707); // name
                        if (name != null) {
                            addLinkFromText(name);
                        }
                    }
                    return true;

                default:
                    return false;
            }
        }

        switch (tagIndex) {
            case 3273: // h1
            case 3274:
            case 3275:
            case 3276:
            case 3277:
            case 3278:
            case 3279:
            case 3280:
            case 3281: // h9
            case 104: // h
                flushParagraph();
                setLineBreakFlag();
                return true;

            case -1291299354:
            case 112: // p
            case 3200: // dd
            case 3216: // dt
            case 99473: // div
                flushParagraph();
                setParagraphEnd();
                return true;

            case 115: // s
            case 114581: // tab
                addChar(' ', false);
                return true;

            case 3152: // br
            case 1970241253:
                flushParagraph();
                addFlags(262144L);
                return true;

            case 100313435: // image
                addImages();
                return true;

            case 1448951051:
            case 2005378358:
                if (linksEnabled) {
                    String name = getAttributeValue(3373707); // name
                    if (name != null) {
                        addLinkFromText(name);
                    }
                }
                return true;

            default:
                return false;
        }
    }

    @Override
    public final boolean isNeedAttribute(int attrIndex) {
        // id, href, name, type
        if (attrIndex == 3355 || attrIndex == 3211051 || attrIndex == 3373707 || attrIndex == 3575610) {
            return true;
        } else {
            return super.isNeedAttribute(attrIndex);
        }
    }

    @Override
    public void openFormat(int start_position, int average_paragraph) {
        Log.i("open file " + formatName, "start");
        linksEnabled = true;
        readPos = 0;
        autoCodePage = false;
        textLength = 0;
        codePage = 65001;
        setCodePage(codePage, false, -1);
        parIndex = 17;
        extraFlagOne = true;
        handleTag(textLength, fileSize);
        linksEnabled = false;
        Log.i("open file " + formatName, "stop");
    }
}
