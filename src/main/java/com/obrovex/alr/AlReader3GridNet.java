/*
 * Shows a grid of configured network libraries and lets the user browse them, search them,
 * download books and open downloaded ones. The activity is in one of three states: the start list
 * of libraries from `arrLib` plus two extra cells, a read state listing `arrLoaded` under a back
 * cell, and a history state listing downloads from a database cursor under a back cell. Navigation
 * pushes and pops entries on the static `arrHistory` stack, each tagged with a logical level.
 * `init_list` detaches the adapter, then either starts Task 45 or calls `onTaskComplete` directly,
 * and `onTaskComplete` builds a fresh `FileAdapter` that reads the activity's state on every call.
 * Display preferences are read in `readIntent` and written back in `onPause`, and chosen files go
 * back to the caller through the "FILE" extra or result codes.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.util.APIWrap;
import com.obrovex.util.abs_utilites;

import java.io.File;
import java.util.ArrayList;

/**
 * `AsyncTaskManager` reports finished tasks back through `onTaskComplete`, which is also called
 * directly with null when no loading is needed.
 */
public class AlReader3GridNet extends Activity implements OnTaskCompleteListener {
	/**
	 * Both property activities are started with this code, and `onActivityResult` ignores every
	 * other request code.
	 */
	public static final int REQUEST_FILEPROPERTY = 1;

	/**
	 * Set in `onTaskComplete` when any loaded entry has type 2 or 64; in the read state it raises
	 * the adapter's line budget from 2 to 3 and shows the description line.
	 */
	boolean isBookPresent = false;

	/**
	 * These values are also written as raw literals 0, 1 and 2 in `myListItemClick` and
	 * `onCreateContextMenu`, so renumbering them would silently break those switches.
	 */
	private static final int STATE_START = 0;
	private static final int STATE_READ = 1;
	private static final int STATE_HISTORY = 2;
	
	/**
	 * Read by the adapter on every call, so it must be changed before `init_list` builds the new
	 * adapter.
	 */
	int state = STATE_START;
	
	/**
	 * Assigned in `onCreate`; every other method here dereferences it without a null check.
	 */
	BaseGridView mGrid = null;
    /**
     * Runs Tasks 45, 46, 48 and 50, each reported back through `onTaskComplete`.
     */
    AsyncTaskManager mAsyncTaskManager;
	
	/**
	 * Owned by the activity: the `FileAdapter` constructor closes the previous cursor and opens a
	 * downloads cursor only in the history state, and `onDestroy` closes the last one.
	 */
	Cursor mCursor = null;
	
	/**
	 * Nulling the field after closing makes `getCount` treat the history as empty instead of
	 * reading a closed cursor.
	 */
	final void closeCursor() {
        if (mCursor != null)
            mCursor.close();
        mCursor = null;
    }
	
	/**
	 * Ranges over 0 to 3: 1 and 2 are fixed column counts, while 0 and 3 use auto-fit with a
	 * narrow or wide column width; it is persisted in bits 12-13 of the view mode.
	 */
	private int numCol = 0;
	/**
	 * Toggled from the options menu; `onPause` stores its inverse as bit 0x4000 of the view mode.
	 */
	private boolean showShelf = false;
	
	/**
	 * Non-null only while the shelf is shown; the adapter then pads the last row with empty cells,
	 * draws this background behind every cell and hides the separators.
	 */
	Drawable mBack = null;
	
	/**
	 * In the read state this removes the top history entry together with every entry directly
	 * below it that shares its logical level, and it reselects the position stored in the lowest
	 * entry removed. For levels [0,1,1,1] all three level-1 entries are popped and the selection
	 * returns to the cell that entered level 1. The read state is assumed to have a non-empty
	 * history.
	 */
	final void goToLevelUp() {
		boolean save;
		int positionOrder;
		
		// Leaving the history list reselects the cell at `arrLib.size()`, the extra cell that
		// opened the history.
		if (state == STATE_HISTORY) {
			state = STATE_START;
			init_list(false,arrLib.size());
			return;
		} else if (state == STATE_START) {
			return;
		}
		
		int pLevel = arrHistory.get(arrHistory.size() - 1).logicalLevel;
		
		// Entries added at the same level come from type 8 items, so one step up skips back over
		// all of them at once.
		do {
			positionOrder = arrHistory.get(arrHistory.size() - 1).positionOrder;
			arrHistory.remove(arrHistory.size() - 1);
			
			
			save = arrHistory.size() != 0 && arrHistory.get(arrHistory.size() - 1).logicalLevel == pLevel;
		} while (save);
		
		// An empty stack means the library root was left, so the start list is shown again.
		if (arrHistory.size() == 0) {
			state = STATE_START;
		}
		init_list(false, positionOrder);
	}

	/**
	 * The history stack is not cleared here; the next library click in `myListItemClick` clears it
	 * before pushing the new root.
	 */
	final void goToRoot() {
		state = STATE_START;
		init_list(false, -1);
	}
	
	/**
	 * Start-list positions map directly to indices here; positions `size()` and `size()+1` are the
	 * two extra cells that `getItem` adds.
	 */
	ArrayList<OneLibraries> arrLib = new ArrayList<>();
	
	/**
	 * Grid position to select and underline after the next rebuild; -1 selects nothing.
	 */
	int oldSelected = -1;
	
	/**
	 * `mode` true reloads the stored libraries and forces the start state; `savePos` becomes the
	 * position restored once the new adapter is set.
	 */
	final void init_list(boolean mode, int savePos) {
		// Detaching first keeps the grid from asking the old adapter for items while the state and
		// lists change underneath it.
		mGrid.setAdapter(null);
		
		if (mode) {
			state = STATE_START;
			realAllLibraries();
		}

		oldSelected = savePos;
		
		// Only the read state needs a background task; the other states are built straight from
		// `arrLib` or the downloads cursor, so the callback is invoked synchronously with a null
		// task.
		switch (state) {
			case STATE_START:
				onTaskComplete(null);
			break;
			case STATE_READ:
				mAsyncTaskManager.setupTask(
						new Task(45), null);
			break;
			case STATE_HISTORY:
				onTaskComplete(null);
			break;
		}
	}
	
	/**
	 * Filled by `readIntent` as cover height plus 6 dp rounded; at density 2.0 that adds
	 * (int)(12.5) = 12 px. `setLayoutHeight` uses them as minimum cell heights in single-column
	 * mode.
	 */
	int normalLayerHeight = 0;
	int fullLayerHeight = 0;
	int normalImageWidth = 0;
	int fullImageWidth = 0;
	boolean useCover = false;
	
	/**
	 * Selects the branch in `readIntent` that maps four cover settings to placeholders and uses
	 * the full cover size rather than the network cover size.
	 */
	static boolean legacyLayout = true;
	
	/**
	 * Resets the screen only when the intent carries a true "LAST" extra. It clears the history,
	 * reloads every display preference and rebuilds the start list.
	 */
	private void readIntent(Intent intent) {
		boolean refresh = false;
		
		try {
			if (intent != null) {
				Bundle extra = intent.getExtras();
				if (extra != null) {
					Boolean m;
					// `getBoolean` returns false when the key is absent, so only an explicit true
					// triggers the reset.
					if ((m = extra.getBoolean("LAST")) != null && m.booleanValue()) {
						arrHistory.clear();
						refresh = true;
					}
				}
				// `onStart` passes the same intent on every start, so removing the extra keeps a
				// return from another activity from resetting the navigation again.
				intent.removeExtra("LAST");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		// Nothing below runs unless a reset was requested, so preference changes made elsewhere
		// are only picked up on such a launch.
		if (refresh) {
			if (legacyLayout) {
				// Settings 0 to 3 choose whether covers are used and which placeholder is shown,
				// with the choice also depending on `isDevice0`; any other value leaves `useCover`
				// and the placeholder unchanged.
				int t = PrefManager.isCoverShow();
				switch (t) {
					case 0:
						useCover = false;
						CoverManager.INSTANCE.setPlaceholder(R.drawable.ic_empty_1aa, false);
                        break;
					case 1:
						useCover = true;
						CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.ic_empty_1cc:R.drawable.ic_empty_1bb, true);
                        break;
					case 2:
						useCover = true;
						CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.ic_empty_1dd:R.drawable.ic_empty_1cc, true);
                        break;
					case 3:
						useCover = true;
						CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.ic_empty_1ee:R.drawable.ic_empty_1dd, true);
                        break;
				}
				// The same 6 dp margin is added to both layer heights; the image widths are taken
				// unchanged.
				normalLayerHeight = AlApp.ourInstance.getCoverHeightNormal() + (int) (6 * AlApp.main_metrics.density + 0.5f);
				fullLayerHeight = AlApp.ourInstance.getCoverHeightFull() + (int) (6 * AlApp.main_metrics.density + 0.5f);
				normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
				fullImageWidth = AlApp.ourInstance.getCoverWidthFull();
			} else {
				// In this branch any positive setting enables covers with one placeholder choice,
				// and the full sizes come from the network-specific cover dimensions.
				useCover = PrefManager.isCoverShow() > 0;
				if (useCover) {
					CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.ic_empty_1cc:R.drawable.ic_empty_1bb, true);
				} else {
					CoverManager.INSTANCE.setPlaceholder(R.drawable.ic_empty_1aa, false);
				}

				normalLayerHeight = AlApp.ourInstance.getCoverHeightNormal() + (int) (6 * AlApp.main_metrics.density + 0.5f);
				fullLayerHeight = AlApp.ourInstance.getCoverHeightForNet() + (int) (6 * AlApp.main_metrics.density + 0.5f);
				normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
				fullImageWidth = AlApp.ourInstance.getCoverWidthForNet();
			}

			// Author data is used when bit 0x20000 of the view mode is clear; this also changes
			// history rows from 1 to 2 extra text lines.
			useRealAuthor = (PrefManager.getInt(R.string.key_view_mode) & 0x20000) == 0;
			
			// The shelf is on when bit 0x4000 is clear, but the white theme always turns it off.
			showShelf = (PrefManager.getInt(R.string.key_view_mode) & 0x4000) == 0;
			if (PrefManager.isNeedWhiteTheme())
				showShelf = false;

			// bits 12-13 of the view mode hold the column setting
			numCol = (PrefManager.getInt(R.string.key_view_mode) >> 12) & 3;
			// Example: a view mode holding 0x2000 gives (0x2000 >> 12) & 3 = 2 columns. Without
			// touch input the grid is always a single column.
			if (!AlApp.is_touch)
				numCol = 1;
			// The background and column count are set before `init_list`, because `getCount` of
			// the new adapter reads `mBack` and the grid's column count to size the padding.
			reloadBack();
			setColumnCount();
			init_list(true, -1);
		}
	}

	/**
	 * load all libraries from the stored OPDS list
	 */
	private void realAllLibraries() {
		String l1;

		// The stored library list is a single string kept by the main favorites store; `onPause`
		// writes it back with `packAll`.
		l1 = AlApp.getMainFavor().getOPDSName();
		OneLibraries.unpackAll(arrLib, l1);
	}
	
	
	/**
	 * Static, so it is shared by every instance of this activity and survives its recreation. Each
	 * entry comes from the clicked library, the grid position it was clicked at and a logical
	 * level.
	 */
	public static ArrayList<OneHistoryLibrary> arrHistory = new ArrayList<>();
	/**
	 * Grid position p of the read state, for p of 1 or more, shows element p-1; position 0 is the
	 * back cell.
	 */
	public static ArrayList<OneLibraries> arrLoaded = new ArrayList<>();
	
	/**
	 * Turns a grid click into navigation according to the current state; `id` equals the position
	 * because `getItemId` returns it.
	 */
	public void myListItemClick(AdapterView<?> parent, View v, int position, long id) {
		switch(state) {
		case 0:
			// Any position past the libraries except the first extra cell, padding cells included,
			// opens the add-library dialog.
			if (id > arrLib.size()) {
				removeDialog(1);
				showDialog(1);
			} else 
				if (id == arrLib.size()) {
					state = 2;
					init_list(false, -1);
				} else {
					
					// Choosing a library starts a new history with that library at level 0.
					OneLibraries ll = arrLib.get((int) id);
					arrHistory.clear();
					arrHistory.add(OneHistoryLibrary.add(ll, (int) id, 0));
					state = 1;
					init_list(false, -1);
				}
			
			break;
			
		case 1:
			// Position 0 is the back cell in the read state.
			if (id == 0) {
				goToLevelUp();
				break;
			}
			
			// Padding cells in shelf mode lie beyond `arrLoaded` and are ignored; `activeItem`
			// below is an index into `arrLoaded`, not a grid position.
			if (id <= arrLoaded.size()) {
				OneLibraries ll = arrLoaded.get((int) id - 1);
				
				// Type 32 entries with an address open search dialog 5 instead of navigating; the
				// search itself is pushed as history in that dialog's OK handler.
				if (ll.type == 32 && ll.main_addres != null) {
					activeItem = (int) id - 1;
					removeDialog(5);
					showDialog(5);
				} else
				if (ll.type == 8 && ll.main_addres != null) {
					OneHistoryLibrary hh = arrHistory.get(arrHistory.size() - 1);
					OneHistoryLibrary historyEntry = OneHistoryLibrary.add(ll, (int) id, hh.logicalLevel);
					arrHistory.add(historyEntry);
					init_list(false, -1);
				} else 
				if (ll.type == 16 && ll.main_addres != null) {
					int savePos = arrHistory.get(arrHistory.size() - 1).positionOrder;
					arrHistory.remove(arrHistory.size() - 1);
					if (arrHistory.size() == 0) {
						state = STATE_START;
					}
					init_list(false, savePos);
				} else 
				if (ll.type == 1 && ll.main_addres != null) {
					OneHistoryLibrary hh = arrHistory.get(arrHistory.size() - 1);
					OneHistoryLibrary historyEntry = OneHistoryLibrary.add(ll, (int) id, hh.logicalLevel + 1);
					arrHistory.add(historyEntry);
					init_list(false, -1);
				} else 
				if (ll.type == 128 && ll.main_addres != null) {
					OneHistoryLibrary hh = arrHistory.get(arrHistory.size() - 1);
					OneHistoryLibrary historyEntry = OneHistoryLibrary.add(ll, (int) id, hh.logicalLevel + 1);
					arrHistory.add(historyEntry);
					init_list(false, -1);
				} else 
				if ((ll.type == 2) || (ll.type == 64)) {
					startActivityForResult(
							new Intent(this, AlReader3PropertiesNet.class)
								.putExtra("LAST", (int) id - 1),
							REQUEST_FILEPROPERTY);
				}
			}
			break;

		// History rows are read from the adapter because they come from the cursor rather than
		// from a list.
		case 2:
			if (id == 0) {
				goToLevelUp();
				break;
			}
			
			// `isDownloads` holds the file length from `scanRealFile`, so only files that exist
			// with a positive length open their properties.
			OneRecordItem rr = (OneRecordItem) mGrid.getItemAtPosition(position);
			if (rr != null && rr.library.isDownloads > 0) {
				startActivityForResult(
						new Intent(this, AlReader3Properties.class)
							.putExtra("LAST", rr.library.main_addres),
						REQUEST_FILEPROPERTY);
			}
			
			break;
		}
	}

	/**
	 * Hands the chosen path to the calling activity as the "FILE" extra with `RESULT_OK`, then
	 * ends this screen.
	 */
	private void loadFile(String fName) {
				Intent t = new Intent();

				t.putExtra("FILE", fName);
				setResult(RESULT_OK, t);
				finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Either properties activity may return a file to open, which is passed on to the caller
		// unchanged; a null path is ignored.
		if (requestCode == REQUEST_FILEPROPERTY) {
			if (resultCode == RESULT_OK) {
				String fName = null;
				if (data != null)
					fName = data.getExtras().getString("FILE");	
				if (fName != null) {
					loadFile(fName);
				}
			}
		}
	}

	/**
	 * Saves the current position as a bookmark of the root library: the history is collapsed to
	 * the first entry of each logical level, then titled and stored with the last level's address.
	 */
	private void addOPDSToBookmark() {
		ArrayList<OneHistoryLibrary> levels = new ArrayList<>();
		try {
			// keep only the first entry of every logical level
			levels.add(arrHistory.get(0));
			// Example: levels [0,1,1,2] keep entries 0, 1 and 3. An empty history throws inside
			// the `try`, and the exception is only printed, without a toast.
			for (int i = 1; i < arrHistory.size(); i++) {
				if (arrHistory.get(i - 1).logicalLevel != arrHistory.get(i).logicalLevel)
					levels.add(arrHistory.get(i));
			}

			// The bookmark is keyed by the root library's address; `addOPDSBookmark` reports
			// whether it was stored, which picks the toast text.
			boolean added = AlApp.getMainFavor().addOPDSBookmark(arrHistory.get(0).parent.main_addres,
					getFullTitle(levels), levels.get(levels.size() - 1).parent.main_addres);
			Toast.makeText(this, added ? R.string.sett_success : R.string.sett_notsuccess, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		levels.clear();
	}

	/**
	 * Builds a readable path from the collapsed levels; without a type 32 or 128 level, `start`
	 * stays 1, so the library root itself is never part of the title.
	 */
	private String getFullTitle(ArrayList<OneHistoryLibrary> levels) {
		int last = levels.size() - 1;
		StringBuilder title = new StringBuilder();
		int start = 1;

		// Only the first type 32 or 128 level is used. A type 32 level contributes its title and
		// the quoted last search text; a type 128 level contributes its title only when it is the
		// last level, otherwise "*".
		for (int pos = 0; pos <= last; pos++) {
			int type = levels.get(pos).parent.type;
			if (type == 32) {
				title.append(levels.get(pos).parent.title.trim());
				title.append(" \"");
				title.append(PrefManager.getString(R.string.key_last_search));
				title.append('"');
				start = pos + 1;
				break;
			} else if (type == 128) {
				start = pos + 1;
				// `start` was just set to pos + 1, so the test is true exactly when the bookmark
				// level is the last one.
				title.append(start > last ? levels.get(last).parent.title.trim() : "*");
				break;
			}
		}

		// long paths are shortened with an ellipsis
		for (int pos = start; pos <= last; pos++) {
			// Positions from 3 up to last-4 are dropped and position last-3 becomes "> …". With
			// start 1 and last 8 the result is "T1> T2> …> T6> T7> T8"; positions 1 and 0 never
			// get the "> " prefix.
			if (pos > 2 && pos == last - 3) {
				title.append("> \u2026");
			} else {
				if (pos > 2 && pos < last - 3)
					continue;
				if (pos > 1)
					title.append("> ");
				title.append(levels.get(pos).parent.title.trim());
			}
		}
		return title.toString();
	}
	
    /**
     * The dialogs read this index: 2, 3 and 6 treat it as an index into `arrLib`, 5 as an index
     * into `arrLoaded`, and 7 as a grid position.
     */
    int activeItem = -1;
    /**
     * Remains null until the options menu is created, and both menu updaters return early while it
     * is null.
     */
    Menu optionsMenu = null;
    
    /**
     * The menu is stored before `setCustomVisibleMenu` because that method reads items through the
     * field, not the parameter.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.menu_shortcuts_net, menu);

        optionsMenu = menu; 
        setCustomVisibleMenu();
        APIWrap.setMenuColor(menu);
        
        return true;
    }
    
    /**
     * Result codes 1 and 101 to 105 finish the screen and leave the next step to the calling
     * activity; column and shelf changes apply at once but are only saved in `onPause`.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    	case R.id. onact_readfiles: 
	    		setResult(1);
				finish();
				return true;
    	
    		case R.id. onact_fileman: 
    			// Only the background and views are refreshed here; the padding count from
    			// `getCount` follows the new `mBack` the next time the grid asks the adapter.
    			showShelf = !showShelf;
    			reloadBack();
    			return true;
    	    	
    		case R.id. onact_one1: 
        		numCol = 1;
        		setColumnCount();
        		return true;
    	
    		case R.id. onact_one2: 
        		numCol = 2;
        		setColumnCount();
        		return true;
    	
    		case R.id. onact_onenon: 
        		numCol = 0;
        		setColumnCount();
        		return true;
    	
    		case R.id. onact_shelf: 
        		numCol = 3;
        		setColumnCount();
        		return true;

			case R.id. onact_restorestyle:
				// Task 50's completion simply calls `init_list`, so this rebuilds the current
				// list.
				mAsyncTaskManager.setupTask(
						new Task(50), null);
				return true;

			case R.id. onact_close:
				finish();
				return true;

    		case R.id. net_home:
    			goToRoot();
    			return true;
    			
    		case R.id. net_back:
    			goToLevelUp();
    			return true;
    			
    		case R.id. net_exit:
				setResult(103);
    			finish();
    			return true;
    			
    		case R.id. net_fastexit:
				setResult(104);
    			finish();
    			return true;
    			
    		case R.id. net_last:
				setResult(105);
    			finish();
				return true;
				
    		case R.id. net_nowifi:
				setResult(101);
    			finish();
    			return true;
    			
    		case R.id. net_wifi:
				setResult(102);
    			finish();
				return true;

    		case R.id. net_add_history:
    			addOPDSToBookmark();
    			return true;
    	}
    	return false;
    }
    
    /**
     * Relies on the inflated menu order: item 0 holds a submenu whose entries 0 to 3 match
     * `numCol` 0 to 3 and whose entry 4 is the shelf toggle.
     */
    private void setCheckedMenu() {
        if (optionsMenu == null) return;

		MenuItem it = null;
			
		// The column entries are only ever checked here, never unchecked.
		final SubMenu viewMenu = optionsMenu.getItem(0).getSubMenu();
		if (viewMenu != null) {
			switch (numCol) {
			case 0:
				it = viewMenu.getItem(0);
				break;
			case 1:
				it = viewMenu.getItem(1);
				break;
			case 2:
				it = viewMenu.getItem(2);
				break;
			case 3:
				it = viewMenu.getItem(3);
				break;
			}
			if (it != null) it.setChecked(true);
			
			it = viewMenu.getItem(4);
	        it.setChecked(showShelf);
		}
    }
    
    /**
     * Without touch input the grid is always one column, whatever `numCol` holds.
     */
    private void setColumnCount() {
        if (!AlApp.is_touch) {
            mGrid.setNumColumns(1);
            setCheckedMenu();
            return;
        }
    	
    	switch (numCol) {
    	case 1:
    		mGrid.setNumColumns(1);
    		break;
    	case 2:
    		mGrid.setNumColumns(2);
    		break;
    	case 3:
			// Example: with `button_size` 48, setting 3 gives columns 48 * 7 = 336 px wide when
			// `isDevice0` returns 0, and 384 px otherwise; auto-fit then fits as many as the width
			// allows.
			mGrid.setColumnWidth(AlApp.ourInstance.button_size
					* (AlApp.isDevice0() == 0 ? 7 : 8));
    		mGrid.setNumColumns(GridView.AUTO_FIT);
    		break;
    	default:
			// Setting 0 and any unexpected value use a narrower 5-button width with auto-fit.
			mGrid.setColumnWidth(AlApp.ourInstance.button_size * 5);
    		mGrid.setNumColumns(GridView.AUTO_FIT);
    		break;
	    }
    	
    	setCheckedMenu();
    }
    
    
    /**
     * Shows or hides menu items by fixed index, so reordering the menu resource changes which
     * items these calls affect.
     */
    private void setCustomVisibleMenu() {
		if (optionsMenu == null) return;

		// Bit 0x800 shows item 1 and hides item 2, or the reverse; the same bit makes the back key
		// navigate up in `onKeyDown` and `onKeyUp`.
		int f = PrefManager.getInt(R.string.key_view_mode) & 0x800;
		
		if (f != 0) {
			optionsMenu.getItem(1).setVisible(true);
			optionsMenu.getItem(2).setVisible(false);
		} else {
			optionsMenu.getItem(1).setVisible(false);
			optionsMenu.getItem(2).setVisible(true);
		}	

            // The column submenu is hidden without touch input, and the shelf toggle is hidden
            // under the white theme, where `readIntent` also forces the shelf off.
            if (!AlApp.is_touch) {
                optionsMenu.getItem(0).setVisible(false);
            }
            if (PrefManager.isNeedWhiteTheme()) {
                try {
                    final SubMenu viewMenu = optionsMenu.getItem(0).getSubMenu();
                    if (viewMenu != null) {
                        viewMenu.getItem(4).setVisible(false);
                    }
                } catch (Exception e) {
                }

            }

		// Items 7 to 9 depend on the state. Item 8 appears only with more than one history entry,
		// the same condition the context menu uses for adding a bookmark.
		switch (state) {
		case STATE_START:
			optionsMenu.getItem(7).setVisible(false);
			optionsMenu.getItem(8).setVisible(false);
			optionsMenu.getItem(9).setVisible(false);
		break;
		
		case STATE_HISTORY:
			optionsMenu.getItem(7).setVisible(false);
			optionsMenu.getItem(8).setVisible(false);
			optionsMenu.getItem(9).setVisible(true);
		break;
		
		default:
			optionsMenu.getItem(7).setVisible(true);
			optionsMenu.getItem(8).setVisible(arrHistory.size() > 1);
			optionsMenu.getItem(9).setVisible(false);
		}

		setCheckedMenu();
	}
	
	
	/**
	 * Each id must stay distinct, because `onContextItemSelected` dispatches on it alone.
	 */
	private static final int CM_PROPERTY_ID = 1;
	private static final int CM_DELETE_ID = 2;
	private static final int CM_EXITLIBRARY = 3;
	private static final int CM_DOWNLOAD_AND_READ = 4; 
	private static final int CM_DOWNLOAD = 5; 
	private static final int CM_PROPERTY_BOOK = 6;
	private static final int CM_ADDOPDSBOOKMARK = 7;
	private static final int CM_DELOPDSBOOKMARK = 8;
	private static final int CM_READ_HISTORY = 9;
	private static final int CM_PROPERTY_HISTORY = 10;
	private static final int CM_DEL_HISTORY=11;
	
	private static final int CM_RENAMEOPDS = 12;
	private static final int CM_RENAMEBOOKMARK = 13;
	
	/**
	 * Builds a state-dependent context menu for the touched or selected cell; `onKeyUp` opens it
	 * with the left or right key when there is no touch input.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
	 ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		int position = -1;
		
		// Long presses supply the adapter position; other paths fall back to the grid's selected
		// position, and -1 means nothing is selected.
		if (menuInfo != null) 
			position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		else 
			position = mGrid.getSelectedItemPosition();

		if (position == -1) return;
				
		switch(state) {
		case 0:
			// In the start state only library rows get a menu; the two extra cells and the padding
			// get none.
			if (position >= arrLib.size()) return;
			menu.setHeaderTitle(R.string.cm_name);
			menu.add(0, CM_PROPERTY_ID, 0, AlApp.main_resource.getString(R.string.sett_netadd));
			menu.add(0, CM_RENAMEOPDS, 0, AlApp.main_resource.getString(R.string.sett_bookmark));
			menu.add(0, CM_DELETE_ID, 0, AlApp.main_resource.getString(R.string.sett_closeshelfonline));
			break;
			
		case 1:
			// The back cell can close the library, and it offers a bookmark only when the history
			// is deeper than the root.
			if (position == 0) {
				menu.setHeaderTitle(R.string.cm_name);
				menu.add(0, CM_EXITLIBRARY, 0, AlApp.main_resource.getString(R.string.sett_closerootonline));
				if (arrHistory.size() > 1)
					menu.add(0, CM_ADDOPDSBOOKMARK, 0, AlApp.main_resource.getString(R.string.sett_addbookmark3));
				break;
			}
			
			// Position p maps to `arrLoaded[p-1]`, and padding cells are skipped.
			if (position > arrLoaded.size()) return;
			OneLibraries ll = arrLoaded.get(position - 1);
			
			if (ll.type == 128) {
				menu.setHeaderTitle(R.string.cm_name);
				menu.add(0, CM_RENAMEBOOKMARK, 0, AlApp.main_resource.getString(R.string.sett_bookmark));
				menu.add(0, CM_DELOPDSBOOKMARK, 0, AlApp.main_resource.getString(R.string.sett_delbookmark));
				break;
			}
			
			if (ll.type == 2) {
				menu.setHeaderTitle(R.string.cm_name);
				menu.add(0, CM_PROPERTY_BOOK, 0, AlApp.main_resource.getString(R.string.sett_descr));
				// Download choices appear only when the entry has a `downloadPrior` address, the
				// same field the download branches read.
				if (ll != null && ll.downloadPrior != null) {
					menu.add(0, CM_DOWNLOAD_AND_READ, 0, AlApp.main_resource.getString(R.string.sett_loadandread));
					menu.add(0, CM_DOWNLOAD, 0, AlApp.main_resource.getString(R.string.sett_download));
				}
				break;
			}
			if (ll.type == 64) {
				menu.setHeaderTitle(R.string.cm_name);
				menu.add(0, CM_PROPERTY_BOOK, 0, AlApp.main_resource.getString(R.string.sett_descr));
				break;
			}
		break;
			
		// History rows always allow deletion; reading and details need a downloaded file, that is
		// a positive `isDownloads`.
		case 2:
			if (position == 0) break;
			OneRecordItem rr = (OneRecordItem) mGrid.getItemAtPosition(position);
			
			menu.setHeaderTitle(R.string.cm_name);
			if (rr != null && rr.library.isDownloads > 0) {
				menu.add(0, CM_READ_HISTORY, 0, AlApp.main_resource.getString(R.string.sett_loadandread));
				menu.add(0, CM_PROPERTY_HISTORY, 0, AlApp.main_resource.getString(R.string.sett_descr));
				menu.add(0, CM_DEL_HISTORY, 0, AlApp.main_resource.getString(R.string.sett_delbookmark));
			} else 
				menu.add(0, CM_DEL_HISTORY, 0, AlApp.main_resource.getString(R.string.sett_delbookmark));
			break;
		}
	}
	
	
	/**
	 * Every branch resolves the position the same way, from the menu info or else from the grid
	 * selection, before acting on it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position;
	
		if (item.getItemId() == CM_RENAMEOPDS) {
			if (info != null) 
				position = info.position;
			else 
				position = mGrid.getSelectedItemPosition();
			
			// The range check against `arrLib` keeps the edit and rename dialogs from indexing
			// past the libraries.
			activeItem = position;
			if (activeItem != -1 && activeItem >= 0 && activeItem < arrLib.size()) {
				removeDialog(6);
				showDialog(6);
			}
		} else 	if (item.getItemId() == CM_RENAMEBOOKMARK) {
			if (info != null) 
				position = info.position;
			else 
				position = mGrid.getSelectedItemPosition();
			
			activeItem = position;
			if (activeItem != -1 && activeItem >= 0) {
				removeDialog(7);
				showDialog(7);
			}
		}
		
		if (item.getItemId() == CM_PROPERTY_ID) {
			if (info != null) 
				position = info.position;
			else 
				position = mGrid.getSelectedItemPosition();
			
			activeItem = position;
			if (activeItem != -1 && activeItem >= 0 && activeItem < arrLib.size()) {
				removeDialog(2);
				showDialog(2);
			}
		} else 
		if (item.getItemId() == CM_DELETE_ID) {
			if (info != null) 
				position = info.position;
			else 
				position = mGrid.getSelectedItemPosition();
			
			activeItem = position;
			if (activeItem != -1 && activeItem >= 0 && activeItem < arrLib.size()) {
				removeDialog(3);
				showDialog(3);
			}
		} else 
		if (item.getItemId() == CM_EXITLIBRARY) {
			goToRoot();
		} else 	if (item.getItemId() == CM_ADDOPDSBOOKMARK) {
			addOPDSToBookmark();
		} else 	if (item.getItemId() == CM_DELOPDSBOOKMARK) {
			// Bookmark rows carry their numeric store key in `authorFirst`; a non-numeric value
			// leaves id at -1 and nothing is deleted.
			try {
			if (info != null) 
				position = info.position;
			else 
				position = mGrid.getSelectedItemPosition();
			
			OneRecordItem rr = (OneRecordItem) mGrid.getItemAtPosition(position);
			if (rr != null && rr.library != null && rr.library.authorFirst != null) {
				int id = -1;
				try {
					id = Integer.parseInt(rr.library.authorFirst);
				} catch (Exception e) {
				}
				
				if (id != -1) {
					// After a successful delete, Task 45 reloads the current list.
					if (AlApp.getMainFavor().FavordelDeletedNum(id)) {
						mAsyncTaskManager.setupTask(
								new Task(45), null);
					} else {
						Toast.makeText(this, AlApp.main_resource.getString(R.string.sett_iseror), Toast.LENGTH_SHORT).show();
					}
				}
			}	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else 
		if (item.getItemId() == CM_DOWNLOAD_AND_READ) {
			if (info != null) 
				position = info.position;
			else 
				position = mGrid.getSelectedItemPosition();
			
			OneRecordItem rr = (OneRecordItem) mGrid.getItemAtPosition(position);
			
			if (rr != null && rr.library.downloadPrior != null) {
				// `lastDownLoadBook` is shared with `onTaskComplete`, so only the most recently
				// started download is tracked.
				lastDownLoadBook = OneLibraries.getDownloadName(rr.library,0);
				String[] downUrl = new String[] {rr.library.downloadPrior, lastDownLoadBook};
				
				File t = new File(lastDownLoadBook);
				// When the target file already exists and is readable, Task 46 receives ":" in
				// place of the target path.
				if (t.exists() && t.canRead()) {
					downUrl[1] = ":";
				}
				mAsyncTaskManager.setupTaskArr(new Task(46), downUrl);
			}
		} else 
		if (item.getItemId() == CM_DOWNLOAD) {
				if (info != null) 
					position = info.position;
				else 
					position = mGrid.getSelectedItemPosition();
			
			OneRecordItem rr = (OneRecordItem) mGrid.getItemAtPosition(position);
			
			if (rr != null && rr.library.downloadPrior != null) {
				// Unlike download-and-read, this always passes the target path, and its completion
				// shows a toast instead of opening the book.
				lastDownLoadBook = OneLibraries.getDownloadName(rr.library,0);
				String[] downUrl = new String[] {rr.library.downloadPrior, lastDownLoadBook};
				mAsyncTaskManager.setupTaskArr(
						new Task(48), downUrl);
			}
		} else 	if (item.getItemId() == CM_PROPERTY_BOOK) {
				if (info != null) 
					position = info.position;
				else 
					position = mGrid.getSelectedItemPosition();

				// Gives the properties activity the same `arrLoaded` index that a click on the
				// cell passes.
				startActivityForResult(
						new Intent(this, AlReader3PropertiesNet.class)
							.putExtra("LAST", position - 1),
						REQUEST_FILEPROPERTY);
		} else if (item.getItemId() == CM_READ_HISTORY) {
			if (info != null) 
				position = info.position;
			else 
				position = mGrid.getSelectedItemPosition();
			
			OneRecordItem rr = (OneRecordItem) mGrid.getItemAtPosition(position);
			if (rr != null && rr.library.isDownloads > 0) {
				loadFile(rr.library.main_addres);
			}
		} else if (item.getItemId() == CM_PROPERTY_HISTORY) {
			if (info != null) 
				position = info.position;
			else 
				position = mGrid.getSelectedItemPosition();
			
			OneRecordItem rr = (OneRecordItem) mGrid.getItemAtPosition(position);
			if (rr != null && rr.library.isDownloads > 0) {
				startActivityForResult(
									new Intent(this, AlReader3Properties.class)
										.putExtra("LAST", rr.library.main_addres),
									REQUEST_FILEPROPERTY);
			}
		} else 	if (item.getItemId() == CM_DEL_HISTORY) {
			try {
				if (info != null)
					position = info.position;
				else
					position = mGrid.getSelectedItemPosition();

				OneRecordItem rr = (OneRecordItem) mGrid.getItemAtPosition(position);
				if (rr != null && rr.library != null && rr.library.authorFirst != null) {
					int id = -1;
					try {
						id = Integer.parseInt(rr.library.authorFirst);
					} catch (Exception e) {
					}

					if (id != -1) {
						// History entries are deleted by the same numeric key, then Task 50
						// rebuilds the list.
						if (AlApp.getMainFavor().FavordelDeletedNum(id)) {
							mAsyncTaskManager.setupTask(
									new Task(50), null);
						} else {
							Toast.makeText(this, AlApp.main_resource.getString(R.string.sett_iseror), Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The superclass result is returned even when a branch above has handled the item.
		return super.onContextItemSelected(item);
	}

	/**
	 * Written before Task 46 or 48 starts and read when it completes; a newer download overwrites
	 * it.
	 */
	private String lastDownLoadBook = null;

	/**
	 * Down events for keys handled in `onKeyUp` are consumed here, so the default handling does
	 * not run first.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!AlApp.is_touch) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;
            }
        }

		// With bit 0x800 set outside the start list, the back key is kept from its default action
		// so that `onKeyUp` can move up a level instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (state != STATE_START && (PrefManager.getInt(R.string.key_view_mode) & 0x800) != 0) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Without touch input, left and right open the context menu for the selected cell.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!AlApp.is_touch) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    openContextMenu(mGrid);
                    return true;
            }

        }
        
        // This must match the condition in `onKeyDown`; otherwise the down event either finishes
        // the activity or is swallowed without navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (state != STATE_START && (PrefManager.getInt(R.string.key_view_mode) & 0x800) != 0) {
            	goToLevelUp();
            	return true;
            }
		}       
        return super.onKeyUp(keyCode, event);
    }

	
    /**
     * Sets up the grid, the click routing, the task manager and the context menu; the content
     * itself is built later, when `onStart` calls `readIntent`.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before `super.onCreate` so it is in place before the layout is
		// built.
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
		
		APIWrap.setWrapOnCreate0(this,  getWindow(), R.layout.list, true);
		
		mGrid = (BaseGridView) findViewById(R.id.bookspage);

		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				myListItemClick(parent,v,position,id);	
			}
		});

        // The object retained from a previous instance is handed over so that a task still running
        // can report to this instance.
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

		registerForContextMenu(mGrid);
    }
    
    /**
     * Runs on every start; only a launch whose intent still holds a true "LAST" extra resets the
     * view.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
    	readIntent(getIntent());
    }

    /**
     * `getIntent` is not replaced here, so a new launch's extra is handled only through this call.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    
    	readIntent(intent);
    }
    
    /**
     * Builds the numbered dialogs. Callers always call `removeDialog` before `showDialog`, so each
     * one is rebuilt with the current `activeItem` instead of being reused.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Backs dialog 4's list: 0 starts Task 45 again, 1 goes up a level and 2 returns to the
		// library list.
		class listLibClick implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					mAsyncTaskManager.setupTask(
							new Task(45), null);
				break;
				case 1:
					goToLevelUp();
				break;
				case 2:
					goToRoot();
				break;
				}
				dialog.cancel();
			}
		}
			
		if (PrefManager.isNeedWhiteTheme())
            builder.setInverseBackgroundForced(true);

        builder.setIcon(R.drawable.ic_dialog);
		
		// Dialog 1 adds a library and dialog 2 edits the one at `activeItem`; both share one
		// layout.
		switch (id) {
			case 1:
			case 2:
				builder.setCancelable(true);
				builder.setTitle(R.string.sett_netadd);

				final View textEntryView = getLayoutInflater().inflate(R.layout.one_opds_property, 
						  (ViewGroup) findViewById(R.id.layout_root));
				final EditText addressField = (EditText) textEntryView.findViewById(R.id.editor);
				final EditText authorityField = (EditText) textEntryView.findViewById(R.id.authority);
				builder.setView(textEntryView);
				builder.setCancelable(true);
					
			    // Only the first address of the library fills the address field.
			    if (id == 2) {
					OneLibraries ll = arrLib.get(activeItem);
					addressField.setText(ll.adress.get(0).adress);
					authorityField.setText(ll.authority);
			    } else {
			    	addressField.setText(null);
			    	authorityField.setText(null);
			    }
				
				 builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	String address = addressField.getText().toString().trim();
			            	String authority = authorityField.getText().toString().trim();
							if (address == null || address.length() < 1) {
							     Toast.makeText(getApplicationContext(), R.string.sett_emptyprofile, Toast.LENGTH_SHORT).show();		            		
			            	} else {
			            		// An edit removes the library and inserts a new one at the same
			            		// index, so the order of `arrLib` and its stored form stays the
			            		// same.
			            		if (id == 2) {
									arrLib.remove(activeItem);
									arrLib.add(activeItem, OneLibraries.addRoot(null, address, authority, null));
			            		} else {
			            			arrLib.add(OneLibraries.addRoot(null, address, authority, null));
			            		}
			            		init_list(false, -1);		            		
			            		dialog.cancel();
			            	}			
			            }
			        });
			        
				 builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	dialog.cancel();
			            }
			        });
			break;

			// Removes the library at `activeItem` after confirmation; the stored list changes only
			// when `onPause` packs `arrLib`.
			case 3:
				builder.setCancelable(true);
				builder.setTitle(R.string.sett_closeshelfonline);
				builder.setMessage(R.string.file_question);
				
				 builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	arrLib.remove(activeItem);
		            		init_list(false, -1);		            		
			            	dialog.cancel();
			            }
			        });
			        
				 builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	dialog.cancel();
			            }
			        });
			break;

			// Shown by `onTaskComplete` when a task fails, and not cancellable, so one of the
			// three actions has to be chosen.
			case 4:
				builder.setCancelable(false);
				builder.setTitle(R.string.filename_information);
				builder.setItems(new String[] {  
						AlApp.main_resource.getString(R.string.sett_refresh), 
						AlApp.main_resource.getString(R.string.sett_back),
						AlApp.main_resource.getString(R.string.sett_closerootonline)}, new listLibClick());
			break;

			// Search dialog, opened for a type 32 entry at `arrLoaded[activeItem]`.
			case 5:
				builder.setTitle(R.string.childfiles_search);
				final View textEntryView2 = getLayoutInflater().inflate(R.layout.one_string_entry, 
						  (ViewGroup) findViewById(R.id.layout_root_entry));
				
				final EditText field = (EditText) textEntryView2.findViewById(R.id.editor);
				builder.setView(textEntryView2);
				builder.setCancelable(true);
					
			    // The last search text is prefilled, and a new search overwrites it;
			    // `getFullTitle` quotes the same value.
			    field.setText(PrefManager.getString(R.string.key_last_search));
				
				 builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	String search = field.getText().toString();
							if (search == null || search.length() < 1) {
			            	} else {
								// An empty search only closes the dialog.
								OneLibraries ll = arrLoaded.get(activeItem);
								if (ll != null && ll.type == 32) {
									PrefManager.setString(R.string.key_last_search, search);
									// The entry's address itself is replaced with the substituted
									// form before it is pushed on the history.
									ll.main_addres = setRealSearch(ll.main_addres, search); 
									OneHistoryLibrary hh = arrHistory.get(arrHistory.size() - 1);
									// `activeItem + 1` converts the list index back to the grid
									// position used as `positionOrder`.
									OneHistoryLibrary historyEntry = OneHistoryLibrary.add(ll, activeItem + 1,
											hh.logicalLevel + 1);
									arrHistory.add(historyEntry);
									init_list(false, -1);		            					
								}
			            	}
			            	dialog.cancel();
			            }
			        });
			        
				builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	dialog.cancel();
			            }
			        });
			break;
				
			// Dialog 6 renames a library in `arrLib`; dialog 7 renames a bookmark row at grid
			// position `activeItem`.
			case 6:
			case 7:
				builder.setCancelable(true);
				builder.setTitle(R.string.sett_bookmark);

				final View textEntryView4 = getLayoutInflater().inflate(R.layout.one_string_name, 
						  (ViewGroup) findViewById(R.id.layout_root_name));
				final EditText field2 = (EditText) textEntryView4.findViewById(R.id.editor);
				builder.setView(textEntryView4);
				builder.setCancelable(true);

				String oldName = null;
			    // If the bookmark row cannot be read, the field starts empty.
			    if (id == 6) {
					OneLibraries ll = arrLib.get(activeItem);
					oldName = ll.title;
			    } else {
			    	try {
			    		OneRecordItem rr = (OneRecordItem) mGrid.getItemAtPosition(activeItem);
				    	if (rr != null && rr.library != null && rr.library.authorFirst != null) {
							oldName = rr.library.title;
				    	}
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    	}
			    }
				field2.setText(oldName);
				
				 builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	String name = field2.getText().toString().trim();
							if (name == null || name.length() < 1) {
							     Toast.makeText(getApplicationContext(), R.string.sett_emptyprofile, Toast.LENGTH_SHORT).show();		            		
			            	} else {
			            		// A library rename changes only the in-memory title, which is
			            		// saved with the list in `onPause`; a bookmark rename is written
			            		// to the store by numeric key and mirrored into the row's title.
			            		if (id == 6) {
									arrLib.get(activeItem).title =  name;
			            		} else {
			            			try {
			            				 OneRecordItem rr = (OneRecordItem) mGrid.getItemAtPosition(activeItem);
			            				 if (rr != null && rr.library != null && rr.library.authorFirst != null) {
			            					int num = -1;
			            					try {
			            						num = Integer.parseInt(rr.library.authorFirst);
			            					} catch (Exception e) {
			            					}
			            					
			            					if (num != -1) {
			            						AlApp.getMainFavor().FavorRenameNum(num, name);
			            					    rr.library.title = name;
			            					}
			            				 }
			            			} catch (Exception e) {
			            				e.printStackTrace();
			            			}
			            		}
			            		// Redraws the cells without rebuilding the adapter, so the new
			            		// title appears in place.
			            		mGrid.invalidateViews();
			            		dialog.cancel();
			            	}			
			            }
			        });
			        
				   builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	dialog.cancel();
			            }
			        });
			break;
				
			default:
				return null;
		}
		
		return builder.create();
	}

	/**
	 * Example: a template "...?q={searchTerms}" with "war and peace" becomes
	 * "...?q=war%20and%20peace"; every placeholder is replaced, and a template without one is
	 * returned unchanged.
	 */
	final String setRealSearch(String old0, String txt) {
		String news = new String(old0);

		news = news.replace("{searchTerms}", Uri.encode(txt));

		return news;
	}

	/**
	 * One grid cell: `id` is its grid position, `library` is null for the back and extra cells,
	 * and `icon` is the drawable resource to show.
	 */
	public static class OneRecordItem {
		final AlReader3GridNet activity;
		
		public int id = 0;
		public OneLibraries library = null;
		public int icon = 0;
		
		public OneRecordItem(AlReader3GridNet a, int pos, OneLibraries lib, int icon) {
			activity = a;
			
			this.id = pos;
			this.library = lib;
			this.icon = icon;
		}
	}
	
    /**
     * A new instance is built on every `onTaskComplete`, and it reads `state`, the lists and
     * `mBack` from the activity on every call rather than holding copies.
     */
    public static class FileAdapter extends BaseAdapter {
        final AlReader3GridNet activity;

    	private LayoutInflater mInflater;
        private Context mContext;
		/**
		 * Set by `getCount`, which the grid calls before asking for items; `getItem` returns null
		 * at or past it, which marks padding cells.
		 */
		private int realCount;
		
		/**
		 * Measured once per adapter on the first multi-column or shelf layout and reused for every
		 * later cell.
		 */
		private int addonIamgeHeight = 0;
		private int addonTextHeight = 0;
		
		private int largeTextHeight = 0;
		private int smallTextHeight = 0;
		
		/**
		 * Reused to split a timestamp into year, month and day for the history rows.
		 */
		private Time myTime = new Time(Time.getCurrentTimezone());
    
		/**
		 * In the history state the downloads cursor is opened here, because `getCount` and
		 * `getItem` read from it.
		 */
		public FileAdapter(AlReader3GridNet context, Context c) {
            activity = context;
            mContext = c;
            mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            try {
            	context.closeCursor();
				if (context.state == STATE_HISTORY) {
					context.mCursor = AlApp.getMainFavor().getDownloadsCursor(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		
		/**
		 * Returns the text before the first ':', or the whole text when there is none; "abc:def"
		 * gives "abc", and null stays null.
		 */
		private String getVisiblePart(String in) {
			if (in == null)
				return in;
			
			int f = in.indexOf(':');
			if (f != -1) {
				return in.substring(0, f);
			} else {
				return in;
			}
		}

		/**
		 * Fills a history record from the file system: `isDownloads` becomes the file length or
		 * -1, `type` is 1 when the file exists, and `proxy` gets a summary of suffix, size and
		 * date.
		 */
		private void scanRealFile(OneLibraries ll) {
			ll.isDownloads = -1;
			ll.type = 0;
			String fileN = ll.main_addres;
			
			File t = new File(fileN);
			if (t.exists()) {
				ll.isDownloads = (int) t.length();
				ll.type = 1;
				ll.tm = t.lastModified();
			}
			
			// A supported suffix sets type 2 even when the file is missing; a zip counts only when
			// the name ends in "fb2.zip". The suffix is lowercased, so it appears in lowercase in
			// the summary.
			String f2 = AlReader3GridOpenFile.getFileSufix(ll.main_addres).toLowerCase();
			if ("FB2".equalsIgnoreCase(f2)
					|| "FBZ".equalsIgnoreCase(f2)
					|| "EPUB".equalsIgnoreCase(f2)
					|| "PRC".equalsIgnoreCase(f2)
					|| "PDB".equalsIgnoreCase(f2)
					|| "MOBI".equalsIgnoreCase(f2)
					|| "AZW".equalsIgnoreCase(f2)
					|| "AZW3".equalsIgnoreCase(f2)
					|| ("ZIP".equalsIgnoreCase(f2)
						&& ll.main_addres.toLowerCase().endsWith("fb2.zip"))) {
				ll.type = 2;
			}

			// The date comes from the `ganres` column as milliseconds; a missing or unparsable
			// value leaves 0.
			long timeMillis = 0;
			try {
				timeMillis = Long.parseLong(ll.ganres);
			} catch (Exception e) {}
			
			if (ll.isDownloads < 0) {
				ll.proxy = f2;
			} else {
				// Example sizes: 3,500,000 bytes gives "3M" (shift by 20), 50,000 gives "48k"
				// (shift by 10), and 1,500 gives "1500" with no unit.
				if (ll.isDownloads >= 2 * 1024 * 1024) {
					ll.proxy = f2 + "  " + Integer.toString(ll.isDownloads >> 20) + 'M';
				} else if (ll.isDownloads < 2 * 1024) {
					ll.proxy = f2 +  "  " + Integer.toString(ll.isDownloads);
				} else {
					ll.proxy = f2 +  "  " + Integer.toString(ll.isDownloads >> 10) + 'k';
				}
			}
			
			// `Time.month` counts from 0, hence the +1 in the formatted date.
			myTime.set(timeMillis);
			ll.proxy += String.format(", %04d-%02d-%02d", myTime.year, myTime.month + 1, myTime.monthDay);
			
			// Replaces `authority` with the file's last-read time from the main database, which
			// the history row shows as its second line.
			ll.authority = AlApp.main_DB.getLastTimeFile(ll.main_addres);
		}
		
	    /**
	     * The real count is the number of libraries plus 2 in the start state, cursor rows plus 1
	     * in history, and loaded entries plus 1 when reading.
	     */
	    @Override
        public int getCount() {
			int cc = activity.mGrid.columnCount();
			
	    	switch (activity.state) {
	    	case STATE_START:
	    		realCount = activity.arrLib.size() + 2;
	    		break;
	    	case STATE_HISTORY:
	    		realCount = 1;
				if (activity.mCursor != null)
					realCount += activity.mCursor.getCount();
	    		break;
	    	default:
	    		realCount = arrLoaded.size() + 1;
	    		break;
	    	}
	    	
	    	// with shelves the last row is filled up with empty cells
	    	if (activity.mBack != null) {
	    		// With a shelf the last row is padded. Example: 7 items in 3 columns give 7 % 3 =
	    		// 1, so 2 empty cells are added for a total of 9.
	    		int m = realCount % cc;

				if (m != 0)
					m = cc - m;
	    		return realCount + m;
	    	} else
	    		return realCount;
        }

        /**
         * Builds a new record on every call; the grid's `getItemAtPosition`, used by the click and
         * menu handlers, also ends up here.
         */
        @Override
        public Object getItem(int position) {
        	if (position >= realCount) return null;
        			
        	switch (activity.state) {
        		case STATE_START:
        			// The two extra cells follow the libraries directly, at indices `size()` and
        			// `size()+1`.
        			if (position == activity.arrLib.size())
        				return new OneRecordItem(activity, position, null, R.drawable.ic_addonline_a);
        			if (position == activity.arrLib.size() + 1)
        				return new OneRecordItem(activity, position, null, R.drawable.ic_addlocal_a);
        			
        				OneLibraries ll = activity.arrLib.get(position);
        				return new OneRecordItem(activity, position, ll, R.drawable.ic_library);
				case STATE_READ:
					int icon;
					if (position == 0)
						return new OneRecordItem(activity, position, null, R.drawable.ic_back_a);

					ll = arrLoaded.get(position - 1);
					if (ll.type == 64)
						icon = R.drawable.ic_book_color;
					else if (ll.type == 32)
						icon = R.drawable.ic_search;
					else if (ll.type == 8)
						icon = R.drawable.ic_one_color_history;
					else if (ll.type == 16)
						icon = R.drawable.ic_one_color_history_s;
					else if (ll.type == 128)
						icon = R.drawable.ic_bookmark;
					else {
						icon = ll.type == 2 ? R.drawable.ic_empty_1aa:R.drawable.ic_server;
					}

					return new OneRecordItem(activity,position,ll, icon);

				case STATE_HISTORY:
					if (position == 0)
						return new OneRecordItem(activity, position, null, R.drawable.ic_back_a);
					// The cursor is shared with the activity, so each call repositions it before
					// reading a row.
					activity.mCursor.moveToPosition(position - 1);
					OneLibraries downloaded = new OneLibraries();

					// Column 1 is the file path, 2 the author, 3 the timestamp text and 0 the
					// numeric key that delete and rename later parse.
					downloaded.main_addres = activity.mCursor.getString(1);
					downloaded.title = abs_utilites.getFileName(activity.mCursor.getString(1));
					downloaded.author = activity.mCursor.getString(2);
					downloaded.ganres = activity.mCursor.getString(3);
					downloaded.authorFirst = activity.mCursor.getString(0);
					downloaded.isDownloads = 0;

					scanRealFile(downloaded);
					return new OneRecordItem(activity, position, downloaded, R.drawable.ic_book_color);
			}
			
        	return null;
        }
 
        /**
         * Positions serve as ids, which `myListItemClick` relies on when it compares `id` with
         * list sizes.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
 
        /**
         * Sizes a cell's image and text block. Shelf or multi-column cells get a fixed height
         * computed from image width and font metrics, while single-column cells wrap their content
         * above a minimum layer height.
         */
        private void setLayoutHeight(AlReader3GridOpenFile.ViewHolder holder, int width, boolean find_over, int textLines, boolean minHeight) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
				 layoutParams.width = width;
				 holder.imageView.setLayoutParams(layoutParams);
				
			if (activity.mBack != null || activity.mGrid.columnCount() != 1) {
				// Text sizes are 22 or 15 dp plus the user's offset, clamped to at least 5,
				// matching the sizes `getView` applies later.
				if (addonIamgeHeight == 0) {
					addonIamgeHeight = (int) (3 * AlApp.main_metrics.density + 0.5f) * 2;
					addonTextHeight = (int) (3 * AlApp.main_metrics.density + 0.5f) * 2;
					
					Paint.FontMetrics fm = new Paint.FontMetrics();

					int sizeText = PrefManager.getInt(R.string.key_text_size);
					sizeText = 22 + sizeText;
					if (sizeText < 5)
						sizeText = 5;
					
		        	holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);
		        	holder.textMain.getPaint().getFontMetrics(fm);
					largeTextHeight += (int) (fm.bottom - fm.top + fm.leading + 0.5f);
					
					sizeText = PrefManager.getInt(R.string.key_addon_size);
					sizeText = 15 + sizeText;
					if (sizeText < 5)
						sizeText = 5;

					holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);
		        	holder.textLastTime.getPaint().getFontMetrics(fm);
					smallTextHeight = (int) (fm.bottom - fm.top + fm.leading + 0.5f);
				}
				
				LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) holder.linearLayout.getLayoutParams();

				// Example: width 100 with a 6 px padding gives 100 + 50 + 6 = 156 px for tall
				// cover cells and 100 + 12 = 112 px otherwise.
				if (find_over)
					textParams.height = width + (width >> 1) + addonIamgeHeight;
				else
					textParams.height = width + 2 * addonIamgeHeight;
				
				// The block is never shorter than the padding, one title line and `textLines`
				// small lines.
				int minTextHeight = addonTextHeight + largeTextHeight + textLines * smallTextHeight;
				
				if (minTextHeight > textParams.height)
					textParams.height = minTextHeight;

				int e = (int) ((1.0f * textParams.height - textLines * smallTextHeight - addonTextHeight) / (largeTextHeight * 0.95f));

				holder.textMain.setMaxLines(e);
				holder.linearLayout.setLayoutParams(textParams);
			} else {
					holder.textMain.setMaxLines(2);
					holder.linearLayout.setMinimumHeight(minHeight ? activity.normalLayerHeight : activity.fullLayerHeight);
					
					LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) holder.linearLayout.getLayoutParams();
					textParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					holder.linearLayout.setLayoutParams(textParams);
			}
        	
        }
        
		/**
		 * Reuses the recycled view's holder, resets the visibility of every optional field and
		 * then fills the cell for the current state.
		 */
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            AlReader3GridOpenFile.ViewHolder holder;
        	int ee = 2;
        	
            if (convertView == null) {
            	v = mInflater.inflate(R.layout.one_net_shortcut, null, true);
            	
            	holder = new AlReader3GridOpenFile.ViewHolder();
                holder.layoutBack = (LinearLayout) v.findViewById(R.id.layout_back);
                holder.textMain = (TextView) v.findViewById(R.id.main);
                holder.textLastTime = (TextView) v.findViewById(R.id.lasttime);
                holder.textType = (TextView) v.findViewById(R.id.type);
                holder.textDescription0 = (TextView) v.findViewById(R.id.description0);
                holder.textGanre = (TextView) v.findViewById(R.id.ganre);
                holder.linearLayout = (LinearLayout) v.findViewById(R.id.linearLayout);              
                holder.imageView = (ImageView) v.findViewById(R.id.img);
                holder.separator = (TextView) v.findViewById(R.id.separator);

                v.setTag(holder);
            } else {
                v = convertView;
            	holder = (AlReader3GridOpenFile.ViewHolder) v.getTag();
            }

            // Recycled views keep the visibility set by other rows, so each call starts from the
            // same defaults.
            holder.textLastTime.setVisibility(View.GONE);
            holder.textType.setVisibility(View.GONE);
            holder.textDescription0.setVisibility(View.VISIBLE);
            holder.textGanre.setVisibility(View.VISIBLE);
        	APIWrap.setFilterImageView(holder.imageView);

            holder.separator.setVisibility(activity.mBack == null ? View.VISIBLE:View.GONE);
            
            // In the history state this moves the cursor and reads the file's size and date for
            // every drawn cell.
            OneRecordItem rr = (OneRecordItem) getItem(position);
            
			String ttt = null;
			boolean useBigImage = false;
			boolean minimumLayout = false;
			boolean minHeight = true;
			
            // Padding cells are drawn empty but sized like real cells of the same state, so shelf
            // rows stay even.
            if (rr == null) {
            	holder.textMain.setText(ttt);
                holder.textDescription0.setText(ttt);
            	holder.textGanre.setText(ttt);
            	holder.textGanre.setLines(1);
	            holder.imageView.setImageBitmap(null);
            	
	            if (activity.mBack != null) {
	            	holder.layoutBack.setBackgroundDrawable(activity.mBack);
	            } else {
	            	holder.layoutBack.setBackgroundDrawable(null);
	            }

            	holder.imageView.setTag(null);
            	if (activity.state == STATE_START) {
            		ee = 2;
            		useBigImage = false;
            		minimumLayout = false;
                } else {
					ee = activity.isBookPresent ? 3 : 2;
					useBigImage = activity.useCover;
					minimumLayout = true;
				}

				setLayoutHeight(holder, (useBigImage ? activity.fullImageWidth : activity.normalImageWidth), minimumLayout, ee, true);

				return v;
            }
            
            
			// Each state branch fills the texts and icon and then sets the line budget `ee`, the
			// image width choice and the height mode passed to `setLayoutHeight`.
			switch (activity.state) {
				case STATE_START:
					holder.textGanre.setLines(1);
					holder.imageView.setTag(null);
					if (rr.library != null) {
						if (rr.library.title == null) {
							holder.textMain.setText(rr.library.main_addres);
							holder.textGanre.setText(ttt);
						} else {
							holder.textMain.setText(rr.library.title);
							holder.textGanre.setText(rr.library.main_addres);
						}
						holder.imageView.setImageResource(rr.icon);
						if (rr.library.authority == null)
							holder.textDescription0.setText(AlApp.main_resource.getString(R.string.sett_comlite));
						else
							holder.textDescription0.setText(getVisiblePart(rr.library.authority));
					} else {
						// The first extra cell shows the history entry; the second shows the local
						// one.
						if (position == activity.arrLib.size()) {
							holder.textMain.setText(AlApp.main_resource.getString(R.string.sett_closehistory));
							holder.imageView.setImageResource(rr.icon);
							holder.textDescription0.setText(AlApp.main_resource.getString(R.string.sett_addhelp));
						} else {
							holder.textMain.setText(AlApp.main_resource.getString(R.string.sett_statistic));
							holder.imageView.setImageResource(rr.icon);
							holder.textDescription0.setText(AlApp.main_resource.getString(R.string.sett_addlocal));
						}
						holder.textGanre.setText(ttt);
					}

					ee = 2;
					useBigImage = activity.useCover;
					minimumLayout = false;
					minHeight = true;

					break;
				case STATE_HISTORY: {
					holder.textGanre.setLines(1);
					holder.imageView.setTag(null);

					if (rr.library != null) {
						holder.textGanre.setVisibility(View.GONE);
						holder.textLastTime.setVisibility(View.VISIBLE);
						holder.textType.setVisibility(View.VISIBLE);

						// Only existing files of a supported type get a cover lookup; the image
						// tag holds the path, and every other branch resets it because recycled
						// views may carry an old tag.
						if (rr.library.isDownloads > 0 && rr.library.type == 2) {
							if (activity.useCover || activity.useRealAuthor) {
								holder.imageView.setTag(rr.library.main_addres);
								CoverManager.INSTANCE.loadBitmap(rr.library.main_addres, holder, rr.library.isDownloads, rr.library.tm, 1,
										activity.useCover);
							} else {
								holder.imageView.setTag(null);
								holder.imageView.setImageResource(R.drawable.ic_empty_1aa);
							}
						} else if (rr.library.isDownloads > 0) {
							holder.imageView.setTag(null);
							holder.textDescription0.setVisibility(View.GONE);
							holder.imageView.setImageResource(R.drawable.ic_empty_1aa);
						} else {
							holder.imageView.setTag(null);
							holder.textDescription0.setVisibility(View.GONE);
							holder.linearLayout.setMinimumHeight(activity.normalLayerHeight);

							holder.imageView.setImageResource(R.drawable.ic_empty_1aa2);
						}
						holder.textMain.setText(rr.library.title);
						holder.textLastTime.setText(rr.library.authority);
						holder.textType.setText(rr.library.proxy);

						ee = activity.useRealAuthor ? 2 : 1;
						useBigImage = activity.useCover;
						minimumLayout = true;
						// Only an existing book drawn with covers uses the full layer height;
						// every other history row uses the normal one.
						minHeight = !(rr.library.type == 2 && rr.library.isDownloads > 0 && activity.useCover);

					} else {
						holder.imageView.setTag(null);
						holder.textMain.setText("..");
						holder.imageView.setImageResource(rr.icon);
						holder.textDescription0.setText(AlApp.main_resource.getString(R.string.sett_back));
						holder.textGanre.setText(ttt);

						ee = activity.useRealAuthor ? 2 : 1;
						useBigImage = activity.useCover;
						minimumLayout = true;
						minHeight = true;
					}
					break;
				}
				default: {
					holder.textGanre.setLines(2);
					// Descriptions are shown only when the list holds at least one book;
					// navigation entries force the line visible for their author text.
					holder.textDescription0.setVisibility(activity.isBookPresent ? View.VISIBLE : View.GONE);
					boolean isBook = false;

					if (rr.library != null) {
						int type = rr.library.type;
						// Navigation types 32, 8, 16 and 128 show their author text and only one
						// description line.
						if (type == 32 || type == 8 || type == 16 || type == 128) {
							holder.textDescription0.setText(rr.library.author);
							holder.textDescription0.setVisibility(View.VISIBLE);
							holder.textGanre.setLines(1);
						} else if (type == 2 || type == 64) {
							holder.textDescription0.setText(rr.library.author);
						} else {
							holder.textDescription0.setText(null);
						}

						holder.textMain.setText(rr.library.title);

						// Book entries load a thumbnail when covers are on, passing the link
						// length and a zero time; without a link the shared placeholder is shown.
						if (type == 2) {
							String thumbLink = OneLibraries.getThumbLink(rr.library);
							if (activity.useCover) {
								holder.imageView.clearColorFilter();
								holder.imageView.setTag(thumbLink);
								if (thumbLink != null)
									CoverManager.INSTANCE.loadBitmap(thumbLink, holder, thumbLink.length(), 0L, 0, true);
								else
									holder.imageView.setImageResource(CoverManager.placeholder);
							} else {
								holder.imageView.setTag(null);
								holder.imageView.setImageResource(rr.icon);
							}
							isBook = true;
						} else {
							// Type 64 entries keep their icon even with covers on; only the tag
							// records the thumbnail link.
							if (type == 64) {
								String thumbLink = OneLibraries.getThumbLink(rr.library);
								if (activity.useCover) {
									holder.imageView.clearColorFilter();
									holder.imageView.setTag(thumbLink);
								} else {
									holder.imageView.setTag(null);
								}
							} else {
								holder.imageView.setTag(null);
							}
							holder.imageView.setImageResource(rr.icon);
						}

						if (rr.library.description != null)
							holder.textGanre.setText(rr.library.description.replace('\n', ' ').replace('\r', ' '));
						else
							holder.textGanre.setText(ttt);
					} else {
						holder.imageView.setTag(null);
						holder.textMain.setText("..");
						holder.imageView.setImageResource(rr.icon);
						holder.textDescription0.setText(AlApp.main_resource.getString(R.string.sett_back));
						holder.textGanre.setText(ttt);
					}

					// Any book in the list gives every cell three extra lines so that rows stay
					// the same height.
					ee = activity.isBookPresent ? 3 : 2;
					useBigImage = activity.useCover;
					minimumLayout = true;
					minHeight = !isBook;

					break;
				}
			}

			setLayoutHeight(holder, (useBigImage ? activity.fullImageWidth : activity.normalImageWidth), minimumLayout, ee, minHeight);
			
			
			// The previously selected position is underlined, and made bold unless the white theme
			// is in use.
			int flag = PrefManager.isNeedWhiteTheme() ? Paint.UNDERLINE_TEXT_FLAG : Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG;
			
			// The flags are cleared first, so a recycled view does not keep the mark from another
			// position.
			int f = holder.textMain.getPaintFlags() & ~flag;
			holder.textMain.setPaintFlags(position == activity.oldSelected ? f | flag : f);

            // A zero offset keeps the layout's size. Otherwise the size is 22 dp plus the offset,
            // clamped at 5, so an offset of -20 gives 5 dp.
            int textSizeRemember = PrefManager.getInt(R.string.key_text_size);
            if (textSizeRemember != 0) {
            	int size = textSizeRemember + 22;
        		if (size < 5)
        			size = 5;
            	
            	holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            }

            textSizeRemember = PrefManager.getInt(R.string.key_addon_size);
            if (textSizeRemember != 0) {
            	int size = textSizeRemember + 15;
        		if (size < 5)
        			size = 5;

            	holder.textDescription0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);            	
            	holder.textGanre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	            holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	            holder.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            }

            // The setting is a percentage and 90 is skipped; 110 gives a horizontal scale of 1.1.
            textSizeRemember = PrefManager.getInt(R.string.key_font_scalex);
            if (textSizeRemember != 90) {
            	holder.textMain.setTextScaleX(textSizeRemember / 100.0f);
            	holder.textDescription0.setTextScaleX(textSizeRemember / 100.0f);
            	holder.textGanre.setTextScaleX(textSizeRemember / 100.0f);
            	holder.textLastTime.setTextScaleX(textSizeRemember / 100.0f);
            	holder.textType.setTextScaleX(textSizeRemember / 100.0f);
            }

            // Set on every call because recycled views may come from before the shelf was toggled.
            if (activity.mBack != null) {
            	holder.layoutBack.setBackgroundDrawable(activity.mBack);
            } else {
            	holder.layoutBack.setBackgroundDrawable(null);
            }
           
            return v;
        }
    }
    
	/**
	 * Set in `readIntent`; it enables cover lookups in history rows and changes their line budget.
	 */
	boolean useRealAuthor = false;
    
	/**
	 * Saves the library list and the view mode before the activity leaves the foreground.
	 */
	@Override
    public void onPause() {
		AlApp.getMainFavor().setOPDSName(OneLibraries.packAll(arrLib));
        int f = PrefManager.getInt(R.string.key_view_mode); 
        // Bits 12-14 are cleared together, then refilled from `numCol` and `showShelf`. Example:
        // column setting 2 with the shelf off writes 0x2000 | 0x4000 = 0x6000 there.
        f  = f & ~0x7000;
		f = f | (numCol << 12);
		
		if (!showShelf)	f = f | 0x4000;

		PrefManager.setInt(R.string.key_view_mode, f);

		// All preferences are written in one pass after both updates.
		PrefManager.write_all();

		super.onPause();
		System.gc();
	}

    /**
     * Closes the downloads cursor that the last adapter opened.
     */
    @Override
    protected void onDestroy() {
        closeCursor();
        super.onDestroy();
    }

    /**
     * State may have changed while the screen was hidden, so the menu items are recomputed here.
     */
    @Override
    public void onResume() {
        super.onResume();

		APIWrap.setOnResume(this, true);

		setCustomVisibleMenu();
    }
	
	/**
	 * Dispatches on the task's code: 50 rebuilds the list, 46 and 48 finish downloads, and any
	 * other failure shows the error dialog. A null task or a successful Task 45 builds the new
	 * adapter.
	 */
	@Override
	public void onTaskComplete(Task task) {
		// Read before any branch, so failure toasts can append the last error text.
		String lastError = OPDSUtility.lastError;

		// Task 50 only signals that the list should be rebuilt, which runs this method again with
		// a null task.
		if (task != null && task.mState == 50) {
			init_list(false, -1);
			return;
		}
		// A successful download-and-read records the download under the root library's title and
		// returns the file to the caller.
		if (task != null && task.mState == 46) {
			if (task.getResult()) {
				try {
					AlApp.getMainFavor().addDownLoads(arrHistory.get(0).parent.title, lastDownLoadBook);
				} catch (Exception e) {
					e.printStackTrace();
				}
				loadFile(lastDownLoadBook);
			} else {
				Toast.makeText(AlApp.main_context, AlApp.main_resource.getString(R.string.download_error) + " " + (lastError == null ? "" : lastError), Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// A plain download only records the file and reports the outcome in a toast.
		if (task != null && task.mState == 48) {
			Context con;
			String e;
			if (task.getResult()) {
				try {
					AlApp.getMainFavor().addDownLoads(arrHistory.get(0).parent.title, lastDownLoadBook);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				con = AlApp.main_context;
				e =AlApp.main_resource.getString(R.string.sett_success);
			} else {
				con = AlApp.main_context;
				e = AlApp.main_resource.getString(R.string.download_error) + " " + (lastError == null ? "" : lastError);
			}
			Toast.makeText(con, e, Toast.LENGTH_SHORT).show();
			return;
		}
		// Any other failed task leaves the grid empty and offers refresh, up and root through
		// dialog 4.
		if (task != null && !task.getResult()) {
			Toast.makeText(AlApp.main_context, lastError == null ? AlApp.main_resource.getString(R.string.sett_iserror):lastError, Toast.LENGTH_SHORT).show();

			removeDialog(4);
			showDialog(4);

			mGrid.setAdapter(null);
			setCustomVisibleMenu();

			return;
		}
		
		// The adapter is created before the bookmarks are appended, but it reads `arrLoaded`
		// lazily, so they still appear.
		BaseAdapter adp = new FileAdapter(this, this);
		
		// the library root also lists the bookmarks stored for it
		if (task != null && state == STATE_READ && arrHistory.size() == 1) {	
			// At the library root, the bookmarks saved for its address are appended as extra
			// entries; this runs only after a task, not on synchronous rebuilds.
			Cursor cc = AlApp.getMainFavor().getOPDSBookmarkCursor(arrHistory.get(arrHistory.size() - 1).parent.main_addres, false);
			while (cc != null && cc.moveToNext()) {
				OneHistoryLibrary hh = arrHistory.get(arrHistory.size() - 1);
				OneLibraries ll = OneLibraries.addOPDS(cc.getString(2), hh.parent, null, cc.getString(4), cc.getString(0),cc.getString(3));
				OneLibraries.AddOPDSLinkSpecial(ll, cc.getString(4), 10);
				OneLibraries.verifyLink(ll);
				arrLoaded.add(ll);
			}
			if (cc != null)
				cc.close();
		}
		
		// Reset on every rebuild so that a stale value from an earlier list cannot change the cell
		// layout.
		isBookPresent = false;
		if (state == STATE_READ && arrLoaded.size() > 0) {
			for (OneLibraries ll: arrLoaded) {
				if (ll.type == 2 || ll.type == 64) {
					isBookPresent = true;
					break;
				}
			}
		}
		
		// The read state is titled with the library at the bottom of the history.
		switch(state) {
			case STATE_START:
				setTitle(R.string.sett_closeshelfstart);
			break;
			case STATE_HISTORY:
				setTitle(R.string.sett_closehistory);
				break;
			default:
				setTitle(arrHistory.get(0).parent.title);
				break;
		}
		
		// The saved position is restored only when it falls inside the new count, padding
		// included.
		mGrid.setAdapter(adp);
		if (oldSelected >= 0 && oldSelected < adp.getCount())
			mGrid.setSelection(oldSelected);

		adp.notifyDataSetChanged();
        setCustomVisibleMenu();
	}

    /**
     * Picks the shelf background. A user file with nine-patch data is preferred, and any failure
     * falls back to the built-in shelf drawable.
     */
    private void reloadBack() {
    	mBack = null;
    	// With the shelf off `mBack` stays null, which also turns off padding and shows the
    	// separators.
    	if (showShelf) {
    		File F = new File(PrefManager.getString(R.string.DIR_ROOT) + "OReader/bookshelf.9.png");
    		try {
    			if (F.exists() && F.canRead()) {
    				Bitmap mBitmap1 = BitmapFactory.decodeFile(F.getAbsolutePath());

    				if (mBitmap1 != null) {
    					// The chunk is null when the decoded image has no nine-patch data, and the
    					// built-in shelf is then used.
    					byte[] chunk = mBitmap1.getNinePatchChunk();

    					if (chunk != null) {
    						NinePathChunk rr = NinePathChunk.deserialize(chunk);
    						Rect paddings = rr.mPaddings;

    						if (rr != null && paddings != null)
    							mBack = new NinePatchDrawable(AlApp.main_resource, mBitmap1, 
    									chunk, rr.mPaddings, null);
    					}
    				}
    			}
    		} catch (Exception e) {
    			mBack = null;
			}
			// Reached when the file is missing, unreadable or not a nine-patch, or when decoding
			// threw.
			if (mBack == null) {
				mBack = AlApp.main_resource.getDrawable(R.drawable.shelf);
			}
    	}
    	// The menu check and all visible cells are refreshed to match the new background.
    	setCheckedMenu();
    	mGrid.invalidateViews();
    }
}
