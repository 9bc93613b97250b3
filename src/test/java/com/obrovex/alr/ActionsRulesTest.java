/*
 * Checks the rules that the quote and edit actions follow. A quote goes to a file beside the book
 * and to the chosen folder's cite.txt, with only one byte order mark when entries are appended;
 * the root folder "/" maps to the common cite.txt; an empty quote is saved nowhere; and a missing
 * folder still lets the file beside the book be written while the call reports failure. The folder
 * chooser lists only visible folders. The edit screen shows tabs, backslashes, no-break spaces and
 * line feeds as escapes and turns them back on save, and a save with no change or a cancel leaves
 * the file untouched.
 */
package com.obrovex.alr;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.obrovex.alr.ActionsTest.book;
import static com.obrovex.alr.ActionsTest.read;
import static com.obrovex.alr.ActionsTest.txt;
import static com.obrovex.alr.ReaderStart.returnTo;
import static com.obrovex.alr.ReaderStart.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the book actions rest on: quote files and folders, edit escapes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionsRulesTest {

	/**
	 * Command 60 opens the quote screen; the text is typed and saved with no folder chosen, so the
	 * root folder is used, and returnTo hands the result back to the reader.
	 */
	private static void cite(AlReader3Activity a, String text) {
		a.onCustomCommand(60, 0);
		AlReader3Cite c = started(a, AlReader3Cite.class, AlReader3Activity.REQUEST_CITE);
		((EditText) c.findViewById(R.id.txtSearch)).setText(text);
		c.findViewById(R.id.btnActionSave).performClick();
		returnTo(a);
	}

	@Test
	public void quotesAppendWithOneByteOrderMarkAndTheRootFolderIsTheCommonFile() throws Exception {
		File b = book("rule-cite.fb2");
		AlReader3Activity a = ReaderStart.start(b.getPath());
		File common = new File(AlApp.ExtStorage, "OReader/sync/cites/cite.txt");
		cite(a, "one");
		cite(a, "two");
		String mine = read(new File(b.getPath() + ".cite.txt"));
		assertEquals(1, mine.split("\ufeff", -1).length - 1);
		// Each entry's header starts a line with "**>" and a two-digit day, so two entries give
		// two matches.
		assertEquals(2, mine.split("\r\n\\*\\*>\\d\\d/", -1).length - 1);
		// The first header line of an entry ends with ", /", the name of the root folder.
		assertTrue(mine, mine.endsWith(", /\r\n**>\"The Lighthouse Keeper\" • Marlow Ada\r\ntwo\r\n"));
		String all = read(common);
		// In the common file, an entry names the book file where the book's own file gives the
		// date.
		assertTrue(all, all.endsWith("\r\n**>rule-cite.fb2\r\n**>\"The Lighthouse Keeper\" • Marlow Ada\r\ntwo\r\n"));

		// an empty quote is not saved; the screen returns nothing
		a.onCustomCommand(60, 0);
		AlReader3Cite c = started(a, AlReader3Cite.class, AlReader3Activity.REQUEST_CITE);
		((EditText) c.findViewById(R.id.txtSearch)).setText("");
		c.findViewById(R.id.btnActionSave).performClick();
		assertNull(shadowOf(c).getResultIntent());
		// saveCite of an empty string returns false.
		assertFalse(AlApp.ourInstance.saveCite(""));
		// a folder that is gone: the quote beside the book is written, the call fails
		assertFalse(AlApp.ourInstance.saveCite("gone:three"));
		assertTrue(read(new File(b.getPath() + ".cite.txt")).endsWith("gone\r\n**>\"The Lighthouse Keeper\" • Marlow Ada\r\nthree\r\n"));
	}

	@Test
	public void quoteFolderChooserListsOnlyVisibleFolders() throws Exception {
		// One visible folder, one hidden folder and one plain file, so the chooser's filter can be
		// checked.
		File cites = new File(AlApp.ExtStorage, "OReader/sync/cites");
		new File(cites, "work").mkdirs();
		new File(cites, ".hidden").mkdirs();
		Files.write(new File(cites, "note.txt").toPath(), new byte[1]);
		AlReader3Activity a = ReaderStart.start(book("rule-folders.fb2").getPath());
		a.onCustomCommand(60, 0);
		AlReader3Cite c = started(a, AlReader3Cite.class, AlReader3Activity.REQUEST_CITE);
		c.findViewById(R.id.btnSearch).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < d.getListView().getCount(); i++)
			items.append(d.getListView().getItemAtPosition(i)).append(' ');
		// The root "/" comes first, then the visible folder.
		assertTrue(items.toString(), items.toString().startsWith("/ ") && items.toString().contains(" work "));
		assertFalse(items.toString(), items.toString().contains("hidden") || items.toString().contains("note.txt"));
	}

	@Test
	public void editKeepsTabsAndBackslashesAndAnUnchangedTextIsNotSaved() throws Exception {
		File t = txt("rule-edit.txt", "a\tb\\c\u00a0d\nend\n", "UTF-8");
		AlReader3Activity a = ReaderStart.start(t.getPath());
		a.onCustomCommand(44, 0);
		AlReader3Edit e = started(a, AlReader3Edit.class, AlReader3Activity.REQUEST_EDIT);
		EditText text = (EditText) e.findViewById(R.id.edit_source_text);
		// Shown as escapes: \t for a tab, \\ for a backslash, \_ for the no-break space, and \n
		// followed by a CRLF for each line feed, except the last one, which is not shown yet comes
		// back on save.
		assertEquals("a\\tb\\\\c\\_d\\n\r\nend", text.getText().toString());
		text.setText(text.getText().toString().replace("end", "END"));
		e.findViewById(R.id.edit_source_save).performClick();
		returnTo(a);
		assertEquals("a\tb\\c\u00a0d\nEND\n", read(t));

		// The time is recorded to prove that the saves below do not rewrite the file.
		long changed = t.lastModified();
		ShadowToast.reset();
		ShadowDialog.reset();
		a.onCustomCommand(44, 0);
		e = started(a, AlReader3Edit.class, AlReader3Activity.REQUEST_EDIT);
		// A save with nothing changed.
		e.findViewById(R.id.edit_source_save).performClick();
		returnTo(a);
		a.onCustomCommand(44, 0);
		e = started(a, AlReader3Edit.class, AlReader3Activity.REQUEST_EDIT);
		((EditText) e.findViewById(R.id.edit_source_text)).setText("changed");
		// Cancel after a change must throw the change away.
		e.findViewById(R.id.edit_source_cancel).performClick();
		returnTo(a);
		// No toast, no dialog, and the same time and content together show that neither action
		// wrote the file.
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(changed, t.lastModified());
		assertEquals("a\tb\\c\u00a0d\nEND\n", read(t));
	}
}
