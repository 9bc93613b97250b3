/*
 * Reads the book's OPF metadata through the SHTML parser. openFormat resets the per-book state and
 * runs parseBody, while externPrepareTAG reacts to tags by their name hashes. Inside the metadata
 * element, an opening tag sets one field flag and calls setSpecialText(true). The matching closing
 * tag calls setSpecialText(false), which stores the collected text in the flagged field. After
 * parsing, openFormat adds the series from meta tags, takes the cover name from the FEPUB file and
 * may load the cover image.
 */
package com.obrovex.formats;

import com.obrovex.enjine.FEPUB;

import java.util.ArrayList;

/**
 * Scan of an EPUB book: the metadata of its OPF package, which the FEPUB stream gives as its
 * first part. Tags and attributes are matched by the hash codes of their names.
 */
public class SEPUB extends SHTML {

	public SEPUB() {
		formatKind = 2;
	}

	private String seriesName = null;
	private String seriesIndex = null;
	private String fileAs = null;

	@Override
	public boolean externPrepareTAG(int atag) {
		switch (atag) {
			case -450004177:
				if (slashPending)
					parseStage = 18;
				else
					inMetadata = 1;
				break;

			case 110371416:
				// The cases below do nothing until the metadata element has set inMetadata;
				// openFormat resets it for each book.
				if (inMetadata == 0)
					break;
				if (slashPending)
					setSpecialText(false);
				else if (!inComment) {
					titleFlag = true;
					setSpecialText(true);
				}
				break;

			case 1028554796:
				if (inMetadata == 0)
					break;
				if (slashPending) {
					// Collection started only for an author with no role or the role "aut". For
					// any other role authorFlag is false, so its closing tag must not store text.
					if (authorFlag)
						setSpecialText(false);
				} else if (!inComment) {
					String role = getAttributeValue(3506294);
					if (role == null || role.equalsIgnoreCase("aut")) {
						fileAs = getAttributeValue(-855048669);
						authorFlag = true;
						setSpecialText(true);
					}
				}
				break;

			case -1613589672:
				if (inMetadata == 0)
					break;
				if (slashPending)
					setSpecialText(false);
				else if (!inComment) {
					langFlag = true;
					setSpecialText(true);
				}
				break;

			case 3076014:
				if (inMetadata == 0)
					break;
				if (slashPending)
					setSpecialText(false);
				else if (!inComment) {
					yearFlag = true;
					setSpecialText(true);
				}
				break;

			case -1867885268:
				if (inMetadata == 0)
					break;
				if (slashPending)
					setSpecialText(false);
				else if (!inComment) {
					genreFlag = true;
					setSpecialText(true);
				}
				break;

			case -1724546052:
				if (inMetadata == 0)
					break;
				if (slashPending)
					setSpecialText(false);
				else if (!inComment) {
					annotationFlag = true;
					setSpecialText(true);
				}
				break;

			case 3347973:
				if (inMetadata == 0 || slashPending)
					break;
				// A series is noted only when the meta tag has both the name and the value
				// attribute. It is kept until openFormat finishes parsing.
				String name = getAttributeValue(3373707);
				String value = getAttributeValue(951530617);
				if (name != null && value != null) {
					if (name.equalsIgnoreCase("calibre:series"))
						seriesName = value;
					else if (name.equalsIgnoreCase("calibre:series_index"))
						seriesIndex = value;
				}
				break;

			default:
				return false;
		}
		return true;
	}

	@Override
	public boolean isNeedAttribute(int tag) {
		switch (tag) {
			// This is the attribute the meta case reads as the value.
			case 951530617:
				return true;
			default:
				return super.isNeedAttribute(tag);
		}
	}

	@Override
	public void openFormat(boolean load) {
		bytePos = 0;
		loadImages = load;
		codePage = 65001;
		setCodePage(codePage);

		// These are cleared on each open so a series from an earlier book does not carry over.
		seriesName = null;
		seriesIndex = null;
		fileAs = null;

		parseStage = 17;
		inMetadata = 0;

		parseBody();

		if (seriesName != null && seriesName.trim().length() > 0) {
			float num = 0;
			// An index of "3" gives 3.0. A missing or unparsable index leaves 0, which is a series
			// with no number.
			try {
				if (seriesIndex != null)
					num = Float.parseFloat(seriesIndex.trim());
			} catch (Exception ex) {
			}
			if (book_series == null)
				book_series = new ArrayList<>();
			book_series.add(ScanSeries.addSeries(seriesName.trim(), num));
		}

		book_cover = ((FEPUB) file).getCoverName();

		// Year and genres alone do not make the scan ready.
		isReady = (book_authors0 != null) || (book_title != null) || (book_annotation != null) ||
				(book_cover != null) || (book_lang != null);

		if (load && book_cover != null) {
			image_cover = AlImage.addImage(book_cover, 0, 0, 65280);
			if (file.getExternalImage(image_cover)) {
				// The cover's positionS and positionE are passed as the addon file number and its
				// size.
				MEMOInputStream s = new MEMOInputStream(this, image_cover.positionS, image_cover.positionE);
				if (image_cover.isAcceptedStream(true))
					image_cover.fillStream(s);
			}
		}
	}

	/**
	 * With true, the text that follows is collected; with false, it goes to the field whose flag
	 * is set.
	 */
	public void setSpecialText(boolean flag) {
		if (flag) {
			collectingText = true;
			// This is cleared so text from the previous field does not leak into this one.
			textOut.setLength(0);
			return;
		}

		String value = textOut.toString();
		// Only the annotation keeps its raw spacing. For the other fields, " Tolstoy\n" becomes
		// "Tolstoy".
		if (!annotationFlag) {
			value = value.replace('\u00a0', ' ');
			StringBuilder sb = new StringBuilder(value.length());
			for (int i = 0; i < value.length(); i++)
				sb.append(value.charAt(i) < 32 ? ' ' : value.charAt(i));
			value = sb.toString().trim();
		}

		if (authorFlag) {
			// the sort form of the name ("Last, First") comes first, as the other formats give it
			String a = fileAs != null && fileAs.trim().length() > 0 ? fileAs.replace(',', ' ').trim() : value;
			a = a.replaceAll("\\s+", " ");
			if (a.length() > 0) {
				if (book_authors0 == null)
					book_authors0 = new ArrayList<>();
				book_authors0.add(a);
			}
			// This is cleared so the next author without file-as uses its own text.
			fileAs = null;
			authorFlag = false;
		} else if (titleFlag) {
			// The first non-empty title is kept and later ones are dropped; the language below
			// works the same way.
			if (book_title == null && value.length() > 0)
				book_title = value;
			titleFlag = false;
		} else if (langFlag) {
			if (book_lang == null && value.length() > 0)
				book_lang = value;
			langFlag = false;
		} else if (yearFlag) {
			// "2011-05-03" gives 2011. A non-numeric start leaves book_year at 0, so a later date
			// element can still set it.
			if (book_year == 0 && value.length() >= 4) {
				try {
					book_year = Integer.parseInt(value.substring(0, 4));
				} catch (Exception ex) {
				}
			}
			yearFlag = false;
		} else if (genreFlag) {
			if (value.length() > 0)
				book_genres0 |= AlGenre.getSympleGanre(value);
			genreFlag = false;
		} else if (annotationFlag) {
			// the description is HTML, often escaped: its markup is dropped
			value = value.replaceAll("<[^>]*>", "");
			if (value.trim().length() > 0)
				book_annotation = book_annotation != null ? book_annotation + value : value;
			annotationFlag = false;
		}
		// Collection stops after every closing call, even when no flag was set.
		collectingText = false;
	}
}
