package com.obrovex.alr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.obrovex.formats.AlGenre;
import com.obrovex.formats.AlScan;
import com.obrovex.util.APIWrap;

import java.io.File;
import java.util.ArrayList;

/**
 * Library catalogue made by the directory scan (catalogAR.db): authors, series and titles, browsed
 * level by level through the state kept in AlApp.main_library. Picking a book returns its name to
 * the caller in the "FILE" extra. Result code 2 asks the caller to scan the library again, and
 * 101-105 name another screen to open.
 * Its listeners are the top-level AlReader3GridCatalog$N classes, so this file holds no anonymous
 * class.
 */
public class AlReader3GridCatalog extends Activity implements OnTaskCompleteListener {
	private static final int CM_DELETE_ID = 1;
	private static final int CM_PROPERTY_ID = 2;
	private static final int CM_GOTO_ID = 3;

	private static final int MENU_FILTER = 1;
	private static final int MENU_RESCAN = 2;

	public static final int REQUEST_FILEPROPERTY = 1;

	BaseGridView mGrid = null;
	FileAdapter mAdapter = null;
	Drawable mBack = null;
	boolean useCover = false;

	int normalLayerHeight = 0;
	int fullLayerHeight = 0;
	int normalImageWidth = 0;
	int fullImageWidth = 0;

	/** Row to mark and scroll to, the one a move up came from; 0 marks none. */
	int select_position = 0;
	/** Adapter position of the book the delete dialog asks about. */
	int deletedId = -1;
	/** Entries of the go-to dialogs, built when the context menu opens. */
	ArrayList<AlReader3GridCatalog$OneFileItem> listGoto = null;

	private AsyncTaskManager mAsyncTaskManager;
	private int numCol = 0;
	private boolean showShelf = false;
	private boolean needVerify = false;
	private String dialogTitle = null;
	/** Positions clicked on the way down, taken back on the way up. */
	private final ArrayList<Integer> listPos = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.filelist, true);

		mGrid = (BaseGridView) findViewById(R.id.grid);

		mGrid.setOnItemClickListener(new AlReader3GridCatalog$1(this));

		mAsyncTaskManager = new AsyncTaskManager(this, this);
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

		registerForContextMenu(mGrid);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mAsyncTaskManager.retainTask();
	}

	@Override
	protected void onStart() {
		super.onStart();
		readIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		readIntent(intent);
	}

	/**
	 * Only an intent with LAST=true opens the catalogue and sets the view up; the extra is then
	 * removed, so a later onStart keeps the current place.
	 */
	private void readIntent(Intent intent) {
		boolean needUpdate = false;

		try {
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null && extras.getBoolean("LAST"))
					needUpdate = true;
				intent.removeExtra("LAST");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (needUpdate) {
			switch (PrefManager.isCoverShow()) {
				case 0:
					useCover = false;
					CoverManager.INSTANCE.setPlaceholder(2131230956, false);
					break;
				case 1:
					useCover = true;
					CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? 2131230813 : 2131230812, true);
					break;
				case 2:
					useCover = true;
					CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? 2131230814 : 2131230813, true);
					break;
				case 3:
					useCover = true;
					CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? 2131230815 : 2131230814, true);
					break;
			}

			normalLayerHeight = AlApp.ourInstance.getCoverHeightNormal() + (int) (AlApp.main_metrics.density * 6 + 0.5f);
			fullLayerHeight = AlApp.ourInstance.getCoverHeightFull() + (int) (AlApp.main_metrics.density * 6 + 0.5f);
			normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
			fullImageWidth = AlApp.ourInstance.getCoverWidthFull();

			// the view bits the other grids keep: 12-13 column mode, 14 shelf hidden
			showShelf = (PrefManager.getInt(2131624589) & (1 << 14)) == 0;
			if (PrefManager.isNeedWhiteTheme())
				showShelf = false;
			numCol = (PrefManager.getInt(2131624589) >> 12) & 3;
			if (!AlApp.is_touch)
				numCol = 1;

			reloadBack();
			setColumnCount();

			openLibrary();

			listPos.clear();
			select_position = 0;
			runStateTask();
		}
	}

	/**
	 * Opens the catalogue file once per scan. Without the file, without a readable state or
	 * without a single book the screen offers only the scan.
	 */
	private void openLibrary() {
		if (AlApp.main_library != null && AlApp.main_library.state == CatalogDB.SCREEN_NODB) {
			AlApp.main_library.close();
			AlApp.main_library = null;
		}

		if (AlApp.main_library == null) {
			AlApp.main_library = AlApp.IS_API >= 14 ? new CatalogDB(4) : new CatalogDB();

			if (new File(PrefManager.getLibraryDBPath() + CatalogDB.LIBRARYNAME).exists()) {
				// counted before readState, because the count clears the noFlet that readState
				// restores
				long count = AlApp.main_library.getPresentFilter();
				AlApp.main_library.readState();
				if (AlApp.main_library.isErrorIdent || count == 0)
					AlApp.main_library.state = CatalogDB.SCREEN_NODB;
			} else {
				AlApp.main_library.state = CatalogDB.SCREEN_NODB;
			}
		}
	}

	private void reloadBack() {
		mBack = null;
		if (showShelf) {
			File imgBack = new File(PrefManager.getString(2131624572) + "OReader/" + "bookshelf.9.png");

			try {
				if (imgBack.exists() && imgBack.canRead()) {
					Bitmap tmp = BitmapFactory.decodeFile(imgBack.getAbsolutePath());
					if (tmp != null) {
						byte[] chunk = tmp.getNinePatchChunk();
						if (chunk != null) {
							NinePathChunk chunkTest = NinePathChunk.deserialize(chunk);
							Rect out_padding = chunkTest.mPaddings;

							if (out_padding != null)
								mBack = new NinePatchDrawable(AlApp.main_resource, tmp, chunk, out_padding, null);
						}
					}
				}
			} catch (Exception e) {
				mBack = null;
			}

			if (mBack == null) mBack = AlApp.main_resource.getDrawable(R.drawable.bookshelf);
		}

		mGrid.invalidateViews();
	}

	private void setColumnCount() {
		switch (numCol) {
			case 1:
				mGrid.setNumColumns(1);
				break;
			case 2:
				mGrid.setNumColumns(2);
				break;
			case 3:
				mGrid.setColumnWidth(AlApp.ourInstance.button_size * 8);
				mGrid.setNumColumns(GridView.AUTO_FIT);
				break;
			case 0:
			default:
				mGrid.setColumnWidth(AlApp.ourInstance.button_size * 5);
				mGrid.setNumColumns(GridView.AUTO_FIT);
				break;
		}
	}

	/**
	 * Fills main_library.cursor for the current state in the background, and onTaskComplete shows
	 * it. The grid lets the adapter go first, because the task replaces the cursor and may move
	 * the state past a level it skips.
	 */
	void runStateTask() {
		int task;

		switch (AlApp.main_library.state) {
			case CatalogDB.SCREEN_FIRST:
				task = Task.TASK_LIB00;
				break;
			case CatalogDB.SCREEN_AUTHOR_LETTER:
				task = Task.TASK_LIB01;
				break;
			case CatalogDB.SCREEN_AUTHOR_LIST:
				task = Task.TASK_LIB02;
				break;
			case CatalogDB.SCREEN_AUTHOR_SERIES:
				task = Task.TASK_LIB03;
				break;
			case CatalogDB.SCREEN_AUTHOR_BOOKS:
				task = Task.TASK_LIB04;
				break;
			case CatalogDB.SCREEN_SERIES_LETTER:
				task = Task.TASK_LIB11;
				break;
			case CatalogDB.SCREEN_SERIES_LIST:
				task = Task.TASK_LIB12;
				break;
			case CatalogDB.SCREEN_SERIES_BOOKS:
				task = Task.TASK_LIB13;
				break;
			case CatalogDB.SCREEN_TITLE_LETTER:
				task = Task.TASK_LIB21;
				break;
			case CatalogDB.SCREEN_TITLE_BOOKS:
				task = Task.TASK_LIB22;
				break;
			default:
				onTaskComplete(null);
				return;
		}

		if (mAsyncTaskManager.isWorking())
			return;

		mGrid.setAdapter(null);
		mAsyncTaskManager.setupTask(new Task(task), null);
	}

	/**
	 * Shows the current level again after a filter or a jump changed it. The way back up is
	 * forgotten.
	 */
	static void refreshCatalog(AlReader3GridCatalog c) {
		c.listPos.clear();
		c.select_position = 0;
		AlApp.main_library.movedown = true;
		c.runStateTask();
	}

	/**
	 * After a delete: reads the level again and goes up as long as it is empty.
	 */
	void verifyLevel() {
		needVerify = true;
		runStateTask();
	}

	@Override
	public void onTaskComplete(Task task) {
		if (AlApp.main_library == null)
			return;

		if (AlApp.main_library.state != CatalogDB.SCREEN_NODB) {
			if (AlApp.main_library.cursor == null) {
				// the query failed: offer the scan
				AlApp.main_library.state = CatalogDB.SCREEN_NODB;
			} else if (needVerify && AlApp.main_library.state != CatalogDB.SCREEN_FIRST &&
					AlApp.main_library.cursor.getCount() == 0) {
				// the manager still holds the finished task here, so the next one starts later
				mGrid.post(this::goUpLevel);
				return;
			}
		}
		needVerify = false;

		mAdapter = new FileAdapter(this, this);
		mGrid.setAdapter(mAdapter);

		setTitle(getLevelTitle());

		if (select_position > 0)
			mGrid.setSelection(select_position);
	}

	/**
	 * The list shown, then the filter when one is set.
	 */
	private String getLevelTitle() {
		CatalogDB lib = AlApp.main_library;
		String s;

		switch (lib.state) {
			case CatalogDB.SCREEN_AUTHOR_LETTER:
			case CatalogDB.SCREEN_AUTHOR_LIST:
				s = AlApp.main_resource.getString(2131624703);
				break;
			case CatalogDB.SCREEN_SERIES_LETTER:
			case CatalogDB.SCREEN_SERIES_LIST:
				s = AlApp.main_resource.getString(2131624719);
				break;
			case CatalogDB.SCREEN_TITLE_LETTER:
			case CatalogDB.SCREEN_TITLE_BOOKS:
				s = AlApp.main_resource.getString(2131624720);
				break;
			case CatalogDB.SCREEN_AUTHOR_SERIES:
			case CatalogDB.SCREEN_AUTHOR_BOOKS:
				s = AlScan.NOT_VALUE.equals(lib.name_one) ? AlApp.main_resource.getString(2131624730) : lib.name_one;
				break;
			case CatalogDB.SCREEN_SERIES_BOOKS:
				s = AlScan.NOT_VALUE.equals(lib.name_one) ? AlApp.main_resource.getString(2131624731) : lib.name_one;
				break;
			default:
				s = AlApp.main_resource.getString(2131624139);
				break;
		}

		switch (lib.state) {
			case CatalogDB.SCREEN_AUTHOR_LIST:
			case CatalogDB.SCREEN_SERIES_LIST:
			case CatalogDB.SCREEN_TITLE_BOOKS:
				if (!lib.noFlet)
					s += " " + (char) lib.flet_first;
				break;
		}

		String f = lib.state != CatalogDB.SCREEN_NODB ? lib.getCurrentFiler() : null;

		return f != null ? s + " \u2022 " + f : s;
	}

	private void goDown(int position, int newState) {
		listPos.add(position);
		select_position = 0;
		AlApp.main_library.movedown = true;
		AlApp.main_library.state = newState;
		runStateTask();
	}

	/**
	 * One level up. CatalogDB skips again the levels it skipped on the way down.
	 */
	private void goUpLevel() {
		int s;

		switch (AlApp.main_library.state) {
			case CatalogDB.SCREEN_AUTHOR_LETTER:
			case CatalogDB.SCREEN_SERIES_LETTER:
			case CatalogDB.SCREEN_TITLE_LETTER:
				s = CatalogDB.SCREEN_FIRST;
				break;
			case CatalogDB.SCREEN_AUTHOR_LIST:
			case CatalogDB.SCREEN_AUTHOR_SERIES:
			case CatalogDB.SCREEN_AUTHOR_BOOKS:
			case CatalogDB.SCREEN_SERIES_LIST:
			case CatalogDB.SCREEN_SERIES_BOOKS:
			case CatalogDB.SCREEN_TITLE_BOOKS:
				s = AlApp.main_library.state - 1;
				break;
			default:
				return;
		}

		AlApp.main_library.movedown = false;
		AlApp.main_library.state = s;
		select_position = listPos.isEmpty() ? 0 : listPos.remove(listPos.size() - 1);
		runStateTask();
	}

	/**
	 * A padding cell, or a click while a level loads, does nothing.
	 */
	public void myListItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mAdapter == null || mAsyncTaskManager.isWorking())
			return;

		AlReader3GridCatalog$OneFileItem item = (AlReader3GridCatalog$OneFileItem) mAdapter.getItem(position);
		if (item == null)
			return;

		CatalogDB lib = AlApp.main_library;

		switch (lib.state) {
			case CatalogDB.SCREEN_NODB:
				showDialog(1);
				return;
			case CatalogDB.SCREEN_FIRST:
				switch (position) {
					case 0:
						if (lib.getPresentAuthor())
							goDown(position, CatalogDB.SCREEN_AUTHOR_LETTER);
						break;
					case 1:
						if (lib.getPresentSeries())
							goDown(position, CatalogDB.SCREEN_SERIES_LETTER);
						break;
					case 2:
						if (lib.getPresentTitles())
							goDown(position, CatalogDB.SCREEN_TITLE_LETTER);
						break;
					case 3:
						removeDialog(6);
						showDialog(6);
						break;
					case 4:
						showDialog(1);
						break;
				}
				return;
		}

		// position 0 of every other level is ".."
		if (position == 0) {
			goUpLevel();
			return;
		}

		switch (lib.state) {
			case CatalogDB.SCREEN_AUTHOR_LETTER:
			case CatalogDB.SCREEN_SERIES_LETTER:
			case CatalogDB.SCREEN_TITLE_LETTER:
				lib.flet_first = item.id;
				goDown(position, lib.state + 1);
				break;
			case CatalogDB.SCREEN_AUTHOR_LIST:
				lib.name_one = item.name;
				goDown(position, CatalogDB.SCREEN_AUTHOR_SERIES);
				break;
			case CatalogDB.SCREEN_AUTHOR_SERIES:
				lib.name_two = item.name;
				goDown(position, CatalogDB.SCREEN_AUTHOR_BOOKS);
				break;
			case CatalogDB.SCREEN_SERIES_LIST:
				lib.name_one = item.name;
				goDown(position, CatalogDB.SCREEN_SERIES_BOOKS);
				break;
			case CatalogDB.SCREEN_AUTHOR_BOOKS:
			case CatalogDB.SCREEN_SERIES_BOOKS:
			case CatalogDB.SCREEN_TITLE_BOOKS:
				loadFile(item.fname);
				break;
		}
	}

	private void loadFile(String fname) {
		Intent result = new Intent();
		result.putExtra("FILE", fname);
		setResult(RESULT_OK, result);

		finish();
	}

	/**
	 * Builds listGoto from the other authors and series of a book (rst) or of a series row (key),
	 * and returns how many entries it holds.
	 */
	private int fillGoto(int rst, String key) {
		listGoto = new ArrayList<AlReader3GridCatalog$OneFileItem>();

		addGoto(AlApp.main_library.getAnalizeAuthor(rst, key), 1);
		addGoto(AlApp.main_library.getAnalizeSeries(rst, key), 2);

		return listGoto.size();
	}

	/**
	 * Each row is (first letter, name); kind 1 is an author, 2 a series.
	 */
	private void addGoto(Cursor c, int kind) {
		if (c == null)
			return;

		while (c.moveToNext())
			listGoto.add(new AlReader3GridCatalog$OneFileItem(this, c.getInt(0), c.getString(1), null, null, 0, 0, null, 0, kind, 0, 0, null));

		c.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		int pos = menuInfo != null ? ((AdapterView.AdapterContextMenuInfo) menuInfo).position : mGrid.getSelectedItemPosition();

		// the first screen, ".." and padding cells get no menu
		if (pos <= 0 || mAdapter == null || mAsyncTaskManager.isWorking())
			return;

		AlReader3GridCatalog$OneFileItem item = (AlReader3GridCatalog$OneFileItem) mAdapter.getItem(pos);
		if (item == null)
			return;

		switch (AlApp.main_library.state) {
			case CatalogDB.SCREEN_AUTHOR_BOOKS:
			case CatalogDB.SCREEN_SERIES_BOOKS:
			case CatalogDB.SCREEN_TITLE_BOOKS:
				menu.add(0, CM_PROPERTY_ID, 0, AlApp.main_resource.getString(R.string.contextmenu_prop));
				if (fillGoto(item.rst, null) > 0)
					menu.add(0, CM_GOTO_ID, 0, AlApp.main_resource.getString(R.string.catalog_goto));
				menu.add(0, CM_DELETE_ID, 0, AlApp.main_resource.getString(R.string.contextmenu_delete));
				break;
			case CatalogDB.SCREEN_AUTHOR_SERIES:
			case CatalogDB.SCREEN_SERIES_LIST:
				if (fillGoto(0, item.name) > 0)
					menu.add(0, CM_GOTO_ID, 0, AlApp.main_resource.getString(R.string.catalog_goto));
				break;
		}

		if (menu.size() > 0)
			menu.setHeaderTitle(item.name);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int pos = menuInfo != null ? menuInfo.position : mGrid.getSelectedItemPosition();

		if (pos <= 0 || mAdapter == null)
			return true;

		AlReader3GridCatalog$OneFileItem fileitem = (AlReader3GridCatalog$OneFileItem) mAdapter.getItem(pos);
		if (fileitem == null)
			return true;

		switch (item.getItemId()) {
			case CM_DELETE_ID:
				deletedId = pos;
				dialogTitle = fileitem.name;
				removeDialog(0);
				showDialog(0);
				return true;
			case CM_PROPERTY_ID:
				Intent intent = new Intent(this, AlReader3Properties.class);
				intent.putExtra("LAST", fileitem.fname);
				startActivityForResult(intent, REQUEST_FILEPROPERTY);
				return true;
			case CM_GOTO_ID:
				// a book row jumps through $8, a series row through $9
				dialogTitle = fileitem.name;
				int dlg = fileitem.fname != null ? 7 : 8;
				removeDialog(dlg);
				showDialog(dlg);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// a file opened from the properties screen is returned as if it had been picked here
		if (requestCode == REQUEST_FILEPROPERTY && resultCode == RESULT_OK && data != null) {
			String tmp = data.getStringExtra("FILE");
			if (tmp != null)
				loadFile(tmp);
		}
	}

	/**
	 * Turns the first column of a list query into dialog items after the no-filter entry.
	 */
	private static String[] listFromCursor(Cursor c, boolean number) {
		ArrayList<String> res = new ArrayList<String>();
		res.add(AlApp.main_resource.getString(2131624710));

		if (c != null) {
			while (c.moveToNext()) {
				String s = number ? Integer.toString(c.getInt(0)) : c.getString(0);
				if (s != null && s.length() > 0)
					res.add(s);
			}
			c.close();
		}

		return res.toArray(new String[res.size()]);
	}

	/**
	 * Ids 2, 3, 4, 5 and 10 are the filter dialogs that $6 opens.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
			case 0:
				builder.setTitle(R.string.contextmenu_delete);
				builder.setMessage(dialogTitle);
				builder.setPositiveButton(android.R.string.ok, new AlReader3GridCatalog$2(this));
				builder.setNegativeButton(android.R.string.cancel, new AlReader3GridCatalog$3(this));
				break;
			case 1:
				builder.setTitle(2131624708);
				builder.setMessage(PrefManager.getLibraryScanPath());
				builder.setPositiveButton(android.R.string.ok, new AlReader3GridCatalog$4(this));
				builder.setNegativeButton(android.R.string.cancel, new AlReader3GridCatalog$5(this));
				break;
			case 6:
				builder.setTitle(2131624709);
				builder.setItems(new String[]{
						AlApp.main_resource.getString(R.string.catalog_filter_reset),
						AlApp.main_resource.getString(R.string.catalog_filter_lang),
						AlApp.main_resource.getString(R.string.catalog_filter_ganre),
						AlApp.main_resource.getString(R.string.catalog_filter_text),
						AlApp.main_resource.getString(R.string.catalog_filter_new),
						AlApp.main_resource.getString(R.string.catalog_filter_year)}, new AlReader3GridCatalog$6(this));
				builder.setNegativeButton(android.R.string.cancel, new AlReader3GridCatalog$7(this));
				break;
			case 7:
				builder.setTitle(dialogTitle);
				builder.setAdapter(new AlReader3GridCatalog$GotoAdapter(this, this), new AlReader3GridCatalog$8(this));
				break;
			case 8:
				builder.setTitle(dialogTitle);
				builder.setAdapter(new AlReader3GridCatalog$GotoAdapter(this, this), new AlReader3GridCatalog$9(this));
				builder.setNegativeButton(android.R.string.cancel, new AlReader3GridCatalog$10(this));
				break;
			case 2: {
				String[] langs = listFromCursor(AlApp.main_library.getLangList(), false);
				builder.setTitle(R.string.catalog_filter_lang);
				builder.setItems(langs, new AlReader3GridCatalog$11(this, langs));
				builder.setNegativeButton(android.R.string.cancel, new AlReader3GridCatalog$12(this));
				break;
			}
			case 3: {
				// item i > 0 is genre bit 1 << i, LGR_SF (2) to LGR_OTHER (0x40000)
				String[] ganres = new String[19];
				ganres[0] = AlApp.main_resource.getString(2131624710);
				for (int i = 1; i < ganres.length; i++)
					ganres[i] = AlGenre.getGanreName(1 << i);
				builder.setTitle(R.string.catalog_filter_ganre);
				builder.setItems(ganres, new AlReader3GridCatalog$13(this));
				builder.setNegativeButton(android.R.string.cancel, new AlReader3GridCatalog$14(this));
				break;
			}
			case 4:
				builder.setTitle(R.string.catalog_filter_new);
				builder.setItems(new String[]{
						AlApp.main_resource.getString(2131624710),
						AlApp.main_resource.getString(R.string.filter_week),
						AlApp.main_resource.getString(R.string.filter_two_week),
						AlApp.main_resource.getString(R.string.filter_month),
						AlApp.main_resource.getString(R.string.filter_christ)}, new AlReader3GridCatalog$15(this));
				builder.setNegativeButton(android.R.string.cancel, new AlReader3GridCatalog$16(this));
				break;
			case 5: {
				View layout = getLayoutInflater().inflate(R.layout.dialog_edittext, (ViewGroup) findViewById(R.id.dialog_root));
				EditText input = (EditText) layout.findViewById(R.id.dialog_edittext);
				input.setText(AlApp.main_library.filterText);
				builder.setTitle(R.string.catalog_filter_text);
				builder.setView(layout);
				builder.setPositiveButton(android.R.string.ok, new AlReader3GridCatalog$17(this, input));
				builder.setNegativeButton(android.R.string.cancel, new AlReader3GridCatalog$18(this));
				break;
			}
			case 10: {
				String[] years = listFromCursor(AlApp.main_library.getYearList(), true);
				builder.setTitle(R.string.catalog_filter_year);
				builder.setItems(years, new AlReader3GridCatalog$19(this, years));
				builder.setNegativeButton(android.R.string.cancel, new AlReader3GridCatalog$20(this));
				break;
			}
			default:
				return null;
		}

		builder.setCancelable(true);
		return builder.create();
	}

	/**
	 * Besides filter and scan, the items close the catalogue with the result code of another
	 * screen: 101 files, 102 favourites, 104 network libraries, 105 recent books.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_FILTER, 0, 2131624709);
		menu.add(0, MENU_RESCAN, 0, 2131624708);
		menu.add(0, 101, 0, 2131624138);
		menu.add(0, 102, 0, 2131624137);
		menu.add(0, 104, 0, 2131624140);
		menu.add(0, 105, 0, 2131624086);

		APIWrap.setMenuColor(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_FILTER:
				if (AlApp.main_library != null && AlApp.main_library.state != CatalogDB.SCREEN_NODB) {
					removeDialog(6);
					showDialog(6);
				}
				return true;
			case MENU_RESCAN:
				showDialog(1);
				return true;
			case 101:
			case 102:
			case 104:
			case 105:
				setResult(item.getItemId());
				finish();
				return true;
			default:
				return false;
		}
	}

	/**
	 * With bit 0x800 of the view setting Back goes up a level, and leaves only from the first
	 * screen.
	 */
	private boolean backGoesUp(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_BACK && (PrefManager.getInt(2131624589) & 0x800) != 0 &&
				AlApp.main_library != null && AlApp.main_library.state != CatalogDB.SCREEN_FIRST &&
				AlApp.main_library.state != CatalogDB.SCREEN_NODB;
	}

	/**
	 * Without touch input left and right open the context menu.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!AlApp.is_touch)
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					return true;
			}

		if (backGoesUp(keyCode))
			return true;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!AlApp.is_touch)
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					openContextMenu(mGrid);
					return true;
			}

		if (backGoesUp(keyCode)) {
			if (!mAsyncTaskManager.isWorking())
				goUpLevel();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}

	/**
	 * The place is kept in libstate. Not once the scan dialog has closed the catalogue, nor on the
	 * scan-only screen, which would make an empty catalogue file.
	 */
	@Override
	public void onPause() {
		if (AlApp.main_library != null && AlApp.main_library.state != CatalogDB.SCREEN_NODB)
			AlApp.main_library.writeState();

		super.onPause();
	}
}
