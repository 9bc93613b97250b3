/*
 * Tests of the book-properties screen and of the cover pictures in the file browser's grid.
 * covered() writes an FB2 that embeds an HTML annotation and a base64 PNG cover, so the screens
 * have both to show. text, coverOf and textOf read a TextView or a grid cell's view holder. The
 * first test follows one book from the browser through the recent list, its properties and the
 * favourites back to the reader. The second checks the thumbnails, then rewrites the cover cache
 * files to show that a second browser reads them.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.obrovex.alr.ReaderStart.returnTo;
import static com.obrovex.alr.ReaderStart.started;
import static com.obrovex.alr.ReaderStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Book properties (from a list, or command 77) and the covers of the grids with their cache. */
public class LibraryPropertiesTest extends LibraryBaseTest {

	/** An FB2 with an HTML annotation and a 60x90 blue PNG cover. */
	static File covered(String name, String title) throws Exception {
		Bitmap b = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
		// One solid colour lets any pixel identify the cover; the grid test compares the pixel at
		// (5,5).
		b.eraseColor(0xFF3366CC);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The annotation and coverpage go in before <lang> and the binary before the closing tag,
		// and the coverpage refers to the binary as #c.png.
		return write(name, fb2("Cora", "Vance", title, null, 0, "en", "sf")
				.replace("<lang>", "<annotation><p>About <b>covers</b>.</p></annotation><coverpage><image xmlns:l=\"http://www.w3.org/1999/xlink\" l:href=\"#c.png\"/></coverpage><lang>")
				.replace("</FictionBook>", "<binary id=\"c.png\" content-type=\"image/png\">" + Base64.getEncoder().encodeToString(png.toByteArray()) + "</binary></FictionBook>"));
	}

	static String text(Activity p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	@Test
	public void propertiesShowTheScanAddAFavouriteAndOpenTheBook() throws Exception {
		File start = book("a.fb2", "Zed", "Alpha");
		File c1 = covered("c1.fb2", "Covered");
		AlReader3Activity a = start(start);
		AlReader3GridOpenFile o = command(a, 67, AlReader3GridOpenFile.class, 0);
		click(o, indexOf(o, "c1.fb2"));
		returnTo(a);
		// Reopening the start book after c1 leaves c1 as row 1 of the recent list, just below the
		// open book.
		openThroughRecent(a, start);
		AlReader3GridRecent r = command(a, 59, AlReader3GridRecent.class, 7);
		contextMenu(r, 1, AlApp.main_resource.getString(R.string.contextmenu_property));
		AlReader3Properties p = started(r, AlReader3Properties.class, 1);
		until(() -> text(p, R.id.TextView_title).length() > 0);
		assertEquals("Covered", text(p, R.id.TextView_title));
		assertEquals("Vance Cora", text(p, R.id.TextView_author));
		assertTrue(text(p, R.id.TextView_language).startsWith("EN"));
		// The annotation's tags are stripped, leaving plain text.
		assertEquals("About covers.", text(p, R.id.TextView_annotation).trim());
		// The file line is the path, a comma and the size in bytes.
		assertEquals(c1.getPath() + ", " + c1.length(), text(p, R.id.TextView_filename));
		ImageView cover = p.findViewById(R.id.book_cover_img);
		assertEquals(View.VISIBLE, cover.getVisibility());
		assertEquals(90, ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight());
		// The send item adds the book to the favourites: after the success toast the favourites
		// count is 1.
		shadowOf(p).clickMenuItem(R.id.menu_info_send);
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(AlApp.main_resource.getString(R.string.alert_send_successful), ShadowToast.getTextOfLatestToast());
		assertEquals(1, AlApp.ourInstance.getCountFavor());
		// Tapping the cover opens the book: the result goes through the recent list to the reader,
		// whose header shows title • author.
		cover.performClick();
		returnTo(r);
		assertEquals(c1.getPath(), resultFile(r));
		returnTo(a);
		assertTrue(ReaderStart.shows(a).contains("[Covered \u2022 Vance Cora]"));
		a.onCustomCommand(77, 0);
		// Command 77 opens the current book's properties directly, with NA set and LAST holding
		// the path. Here the screen is built by hand from that intent.
		Intent info = shadowOf(a).getNextStartedActivity();
		assertTrue(info.getBooleanExtra("NA", false));
		assertEquals(c1.getPath(), info.getStringExtra("LAST"));
		AlReader3Properties own = Robolectric.buildActivity(AlReader3Properties.class, info).setup().get();
		until(() -> text(own, R.id.TextView_title).length() > 0);
		assertEquals("Covered", text(own, R.id.TextView_title));
		own.findViewById(R.id.TextView_title).performClick();
		// Started this way, a title click finishes the screen without setting a result.
		assertTrue(own.isFinishing());
		assertNull(shadowOf(own).getResultIntent());
	}

	/**
	 * Opens f by clicking its row in the recent list, where each row is named by its full path.
	 */
	static void openThroughRecent(AlReader3Activity a, File f) {
		AlReader3GridRecent r = command(a, 59, AlReader3GridRecent.class, 7);
		click(r, names(r).indexOf(f.getPath()));
		returnTo(a);
	}

	static Drawable coverOf(AlReader3GridOpenFile o, String name) {
		// A grid child is a visible cell, so the list index is offset by the first visible
		// position before the cell's view holder is read.
		View cell = o.mGrid.getChildAt(indexOf(o, name) - o.mGrid.getFirstVisiblePosition());
		return ((AlReader3GridOpenFile.ViewHolder) cell.getTag()).imageView.getDrawable();
	}

	static String textOf(AlReader3GridOpenFile o, String name) {
		View cell = o.mGrid.getChildAt(indexOf(o, name) - o.mGrid.getFirstVisiblePosition());
		return ((AlReader3GridOpenFile.ViewHolder) cell.getTag()).textDescription0.getText().toString();
	}

	@Test
	public void gridsShowCoversAndKeepThemInTheCache() throws Exception {
		File start = book("a.fb2", "Zed", "Alpha");
		covered("c1.fb2", "Covered");
		AlReader3Activity a = start(start);
		AlReader3GridOpenFile o = command(a, 67, AlReader3GridOpenFile.class, 0);
		// Covers load in the background, so the test waits for a bitmap with the PNG's colour.
		until(() -> coverOf(o, "c1.fb2") instanceof BitmapDrawable && ((BitmapDrawable) coverOf(o, "c1.fb2")).getBitmap().getPixel(5, 5) == 0xFF3366CC);
		Bitmap shown = ((BitmapDrawable) coverOf(o, "c1.fb2")).getBitmap();
		assertEquals(0xFF3366CC, shown.getPixel(5, 5));
		// A cover in the grid is scaled to getCoverHeightFull rather than kept at 90.
		assertEquals(AlApp.ourInstance.getCoverHeightFull(), shown.getHeight());
		assertEquals("Vance Cora \u2022 Covered", textOf(o, "c1.fb2"));
		assertEquals("Zed Anna \u2022 Alpha", textOf(o, "a.fb2"));
		List<Path> cache;
		// The cache lies under the folder in string preference 2131624572 plus OReader/tmp, and
		// holds two files for the two books.
		try (Stream<Path> w = Files.walk(new File(PrefManager.getString(2131624572) + "OReader/tmp").toPath())) {
			cache = w.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		assertEquals(2, cache.size());
		// Each file is overwritten with the ISO-8859-1 bytes of "Alan", the text length as a
		// four-byte little-endian int, the UTF-8 text and four zero bytes.
		for (Path p : cache) {
			byte[] t = "Cached \u2022 Text".getBytes("UTF-8");
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write("Alan".getBytes("ISO-8859-1"));
			b.write(new byte[]{(byte) t.length, 0, 0, 0});
			b.write(t);
			b.write(new byte[4]);
			Files.write(p, b.toByteArray());
		}
		o.finish();
		returnTo(a);
		AlReader3GridOpenFile again = command(a, 67, AlReader3GridOpenFile.class, 0);
		until(() -> textOf(again, "c1.fb2").length() > 0 && textOf(again, "a.fb2").length() > 0);
		// The new browser shows the cached text for both books instead of the books' own text, and
		// not the blue cover.
		assertEquals("Cached \u2022 Text", textOf(again, "c1.fb2"));
		assertEquals("Cached \u2022 Text", textOf(again, "a.fb2"));
		assertTrue(!(coverOf(again, "c1.fb2") instanceof BitmapDrawable) || ((BitmapDrawable) coverOf(again, "c1.fb2")).getBitmap().getPixel(5, 5) != 0xFF3366CC);
	}
}
