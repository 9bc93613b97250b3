package com.obrovex.alr;

import android.app.AlertDialog;
import android.widget.EditText;

import com.obrovex.formats.AlSymbols;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.obrovex.alr.ActionsTest.back;
import static com.obrovex.alr.ActionsTest.book;
import static com.obrovex.alr.ActionsTest.dialog;
import static com.obrovex.alr.ActionsTest.read;
import static com.obrovex.alr.ActionsTest.started;
import static com.obrovex.alr.ActionsTest.txt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the book actions rest on: quote files and folders, edit escapes, code pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionsRulesTest {

	private static void cite(AlReader3Activity a, String text) {
		a.onCustomCommand(60, 0);
		AlReader3Cite c = started(a, AlReader3Cite.class, AlReader3Activity.REQUEST_CITE);
		((EditText) c.findViewById(R.id.txtSearch)).setText(text);
		c.findViewById(R.id.btnActionSave).performClick();
		back(a, c);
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
		assertEquals(2, mine.split("\r\n\\*\\*>\\d\\d/", -1).length - 1);
		assertTrue(mine, mine.endsWith(", /\r\n**>\"The Lighthouse Keeper\" • Marlow Ada\r\ntwo\r\n"));
		String all = read(common);
		assertTrue(all, all.endsWith("\r\n**>rule-cite.fb2\r\n**>\"The Lighthouse Keeper\" • Marlow Ada\r\ntwo\r\n"));

		// an empty quote is not saved; the screen returns nothing
		a.onCustomCommand(60, 0);
		AlReader3Cite c = started(a, AlReader3Cite.class, AlReader3Activity.REQUEST_CITE);
		((EditText) c.findViewById(R.id.txtSearch)).setText("");
		c.findViewById(R.id.btnActionSave).performClick();
		assertNull(shadowOf(c).getResultIntent());
		assertFalse(AlApp.ourInstance.saveCite(""));
		// a folder that is gone: the quote beside the book is written, the call fails
		assertFalse(AlApp.ourInstance.saveCite("gone:three"));
		assertTrue(read(new File(b.getPath() + ".cite.txt")).endsWith("gone\r\n**>\"The Lighthouse Keeper\" • Marlow Ada\r\nthree\r\n"));
	}

	@Test
	public void quoteFolderChooserListsOnlyVisibleFolders() throws Exception {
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
		assertEquals("a\\tb\\\\c\\_d\\n\r\nend", text.getText().toString());
		text.setText(text.getText().toString().replace("end", "END"));
		e.findViewById(R.id.edit_source_save).performClick();
		back(a, e);
		assertEquals("a\tb\\c\u00a0d\nEND\n", read(t));

		long changed = t.lastModified();
		ShadowToast.reset();
		ShadowDialog.reset();
		a.onCustomCommand(44, 0);
		e = started(a, AlReader3Edit.class, AlReader3Activity.REQUEST_EDIT);
		e.findViewById(R.id.edit_source_save).performClick();
		back(a, e);
		a.onCustomCommand(44, 0);
		e = started(a, AlReader3Edit.class, AlReader3Activity.REQUEST_EDIT);
		((EditText) e.findViewById(R.id.edit_source_text)).setText("changed");
		e.findViewById(R.id.edit_source_cancel).performClick();
		back(a, e);
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(changed, t.lastModified());
		assertEquals("a\tb\\c\u00a0d\nEND\n", read(t));
	}

	@Test
	public void codePageChoicesMapToTheirCodePagesAndBack() throws Exception {
		String[] names = {"Auto", "UTF-8", "UTF-16 LE", "UTF-16 BE", "1250", "1251", "1252", "1253", "1254", "1255",
				"1256", "1257", "1258", "866", "KOI8-R", "KOI8-U", "ISO-8859-1", "ISO-8859-2", "ISO-8859-5", "Mac Cyrillic",
				"932", "936", "949", "950"};
		int[] cps = {-1, 65001, 1200, 1201, 1250, 1251, 1252, 1253, 1254, 1255, 1256, 1257, 1258, 866, 20866, 21866,
				28591, 28592, 28595, 10007, 932, 936, 949, 950};
		assertEquals(names.length, AlSymbols.changeCP.length);
		for (int i = 0; i < names.length; i++) {
			assertTrue(AlSymbols.changeCP[i].toString(), AlSymbols.changeCP[i].toString().startsWith(names[i]));
			assertEquals(cps[i], AlSymbols.getCPByActive(i));
			assertEquals(i, AlSymbols.getActiveByCP(cps[i]));
		}
		assertEquals(-1, AlSymbols.getCPByActive(names.length));
		assertEquals(-1, AlSymbols.getActiveByCP(437));

		// the choice shows the code page the book is read in
		AlReader3Activity a = ReaderStart.start(txt("rule-cp.txt", "\u0434\u0430\n", "KOI8-R").getPath());
		ReaderStart.step(a, "cmd:73");
		shadowOf(dialog().getListView()).performItemClick(14);
		ReaderStart.settle(a);
		assertTrue(ReaderStart.shows(a).contains("\u0434\u0430"));
		ReaderStart.step(a, "cmd:73");
		assertEquals(14, dialog().getListView().getCheckedItemPosition());
	}
}
