/*
 * Lists the bookmarks of the book open in AlApp.main_book and returns the chosen bookmark's
 * position. init_list queries a cursor from the main favorites store and wraps it in FileAdapter,
 * which reads each row on demand into a OneFileItem holding the name, the percentage with an
 * optional page count, and the time. Picking a row returns "POSITION" with RESULT_OK. The context
 * menu deletes a row, and the two options-menu items run tasks 24 and 25; onTaskComplete then
 * rebuilds the list or shows a toast. init_list closes the activity whenever the list is empty.
 */
package com.obrovex.alr;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.util.APIWrap;

public class AlReader3ReadBookmark extends ListActivity implements OnTaskCompleteListener {
    /**
     * Shared with FileAdapter, which moves it on every read; init_list closes and replaces it, and
     * onDestroy closes it.
     */
    Cursor mCursor;

    private static final int CM_DELETE_ID = Menu.FIRST;
    private AlReader3ReadBookmark.FileAdapter fileAdapter = null;
    private AsyncTaskManager mAsyncTaskManager;

    /**
     * One cursor row turned into display strings.
     */
    public class OneFileItem {
	
		public int id;
		public String bname;
		public int pos;
		public int size;
		public String info0;
		public String info1;
		private Time myTime;
    	
    	/**
    	 * info2 is a time in milliseconds, info3 the bookmark position and info4 the book size;
    	 * pos is kept for the result in onListItemClick.
    	 */
    	public OneFileItem(int id, String bname, long info2, int info3, int info4) {
    		this.id = 0;
    		this.bname = null;
    		this.pos = this.size = 0;
    		this.info0 = this.info1 = null;
    		myTime = new Time(Time.getCurrentTimezone());

    		this.id = id;
    		this.bname = bname;
    		pos = info3;
    		size = info4;
    		
    		// Stored setting used as a shift: only 9 to 12 enable a page count, and any other
    		// value turns it off.
    		int maxs = PrefManager.getInt(2131624581);
    		switch (maxs) {
    		case 9:
    		case 10:
    		case 11:
    		case 12:
    			break;
    		default:
    			maxs = 0;
    		}
    		
    		// Percentage of pos within size, or 0 when size is not positive, e.g. pos 250 of size
    		// 1000 gives "25.00%".
    		float percent = size <=0 ? 0 : (pos * 100.0F / (float) size);
    		info0 = String.format("%.2f%%", percent);
    		if (maxs != 0)
    			info0 += String.format(", %d %s", (size >> maxs) + 1, AlApp.main_context.getString(R.string.status_Pages));
    		
    		myTime.set(info2);    		
    		// Time.month is zero-based, hence the +1.
    		info1 = String.format(" %04d-%02d-%02d %02d:%02d", myTime.year, myTime.month + 1, myTime.monthDay, myTime.hour, myTime.minute);
    	}
	}

	public class FileAdapter extends BaseAdapter {
		/**
		 * Activity whose cursor the adapter reads.
		 */
		final AlReader3ReadBookmark bookmark;
        private Context mContext;
        private LayoutInflater mInflater;
        

        public FileAdapter(AlReader3ReadBookmark bookmark, Context c) {
        	this.bookmark = bookmark;
            mContext = c;
            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
		public int getCount() {
            // The count comes from the cursor, which is why init_list builds a new adapter each
            // time it swaps the cursor.
            return bookmark.mCursor.getCount();
        }

        @Override
		public Object getItem(int position) {
        	// Each call builds a fresh item and moves the shared cursor as a side effect.
        	bookmark.mCursor.moveToPosition(position);
        	return new OneFileItem(bookmark.mCursor.getInt(0), bookmark.mCursor.getString(1), bookmark.mCursor.getLong(2), bookmark.mCursor.getInt(3), bookmark.mCursor.getInt(4));
        }

        @Override
		public long getItemId(int position) {
        	bookmark.mCursor.moveToPosition(position);
        	// The id is column 0, the value passed to the delete call in onContextItemSelected.
        	return bookmark.mCursor.getInt(0);
        }
        
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
            AlReader3GridOpenFile.ViewHolder vHold;

            // Rows are reused through the holder stored in the view's tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_grid, null, true);
                
                vHold = new AlReader3GridOpenFile.ViewHolder();
                vHold.textMain = (TextView) convertView.findViewById(R.id.filetextmain);
                vHold.textLastTime = (TextView) convertView.findViewById(R.id.filetextlast);
                vHold.textType = (TextView) convertView.findViewById(R.id.filetexttype);
                vHold.linearLayout = (LinearLayout) convertView.findViewById(R.id.lvil_minheight10);
                vHold.imageView = (ImageView) convertView.findViewById(R.id.fileicon);
            
                convertView.setTag(vHold);
            } else {
                vHold = (AlReader3GridOpenFile.ViewHolder) convertView.getTag();
            }

            APIWrap.setFilterImageView(vHold.imageView);

            AlReader3ReadBookmark.OneFileItem item = (AlReader3ReadBookmark.OneFileItem) getItem(position);
            vHold.imageView.setImageResource(R.drawable.bookmark);
            vHold.textMain.setText(prepareName(item.bname));
            vHold.textLastTime.setText(item.info0);
            vHold.textType.setText(item.info1);

			// Same size offsets and scale as the properties screen: base 22 for the name, base 15
			// for the two lines below, held to at least 5 dip, with scale in percent unless it is
			// 90.
			int sc = PrefManager.getInt(2131624590);
			if (sc != 0) {
				sc += 22;
				if (sc < 5)
					sc = 5;
				vHold.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sc);
			}

			sc = PrefManager.getInt(2131624591);
			if (sc != 0) {
				sc += 15;
				if (sc < 5)
					sc = 5;
				vHold.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sc);
				vHold.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sc);
			}
    		
			sc = PrefManager.getInt(2131624592);
			if (sc != 90) {
				vHold.textMain.setTextScaleX(sc / (float)100);
				vHold.textLastTime.setTextScaleX(sc / (float) 100);
				vHold.textType.setTextScaleX(sc / (float) 100);
			}

            return convertView;
        }
        
        /**
         * Turns no-break spaces, tabs and line feeds into spaces, drops leading spaces and
         * collapses runs, e.g. "  a\t\tb" becomes "a b"; a single trailing space stays, and a null
         * or all-blank name shows as "*".
         */
        public String prepareName(String vl) {
        	StringBuilder ret = new StringBuilder();
        	ret.setLength(0);
        	char ch;
        	
        	if (vl != null) {
        		
        		for (int i = 0; i < vl.length(); i++) {
        			ch = vl.charAt(i);
        			
        			if (ch == 0xa0)
        				ch = 0x20;
        			
        			switch (ch) {
        			case 0xa:
        			case 0x9:
        				ch = 0x20;
        				break;
        			}
        			
        			// drop leading spaces and collapse runs of spaces
        			if (ch != 0x20 || (ret.length() > 0 && ret.charAt(ret.length() - 1) != 0x20))
        				ret.append(ch);
        		}
        	}
        	    		
            return ret.length() > 0 ? ret.toString() : "*";
        }
    }

    private void init_list() {
    	if (mCursor != null)
    		mCursor.close();
    	// Bookmarks are looked up by the full name of the active format.
    	mCursor = AlApp.getMainFavor().getBookmarkCursor(false, AlApp.main_book.getActiveFormat().getFullName(), 1);
    	mCursor.moveToFirst();
		fileAdapter = new AlReader3ReadBookmark.FileAdapter(this, this);
		setListAdapter(fileAdapter);
		fileAdapter.notifyDataSetChanged();
		
		// An empty list closes the screen, including after the last bookmark is deleted.
		if (fileAdapter.getCount() == 0) {
			finish();
		}
		
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	APIWrap.setWhiteTheme(this);
        super.onCreate(savedInstanceState);
        APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.filebrowser_list, true);
        
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
        
        ListView lv = getListView();
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        registerForContextMenu(getListView());
        
        init_list();
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.filebrowser_menu, menu);

		APIWrap.setMenuColor(menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.filebrowser_close:
            // Tasks 24 and 25 run through the manager, and their results reach onTaskComplete.
            mAsyncTaskManager.setupTask(new Task(24), null);
    		return true;
    	case R.id.filebrowser_closecur:
    		
    		mAsyncTaskManager.setupTask(new Task(25), null);
    		return true;
    	}
    	return false;
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {		
		super.onCreateContextMenu(menu, v, menuInfo);	

		// Takes the position from the long-press info, or from the selected row when the menu was
		// opened by key; -1 means no row, so no menu is shown.
		int listItemPosition = menuInfo != null ? ((AdapterView.AdapterContextMenuInfo) menuInfo).position : getListView().getSelectedItemPosition();
		if (listItemPosition == -1) {
			return;
		}
		
		menu.setHeaderTitle(R.string.select_item);
		menu.add(0, CM_DELETE_ID, 0, AlApp.main_resource.getString(R.string.menu_bookmark_delete));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CM_DELETE_ID:
			
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
			.getMenuInfo();

			int listItemPosition = info != null ? info.position : getListView().getSelectedItemPosition();
			
			// Maps the row to its database id from column 0.
			long realId = fileAdapter.getItemId(listItemPosition);
			
	    	// A failed delete shows an error, and the list is rebuilt either way.
	    	if (!AlApp.getMainFavor().BookmarkdelDeletedNum(realId, AlApp.main_book.getActiveFormat().getFullName()))
	        	Toast.makeText(this, AlApp.main_resource.getString(R.string.error_deleted_information), Toast.LENGTH_SHORT).show();

			init_list();
			return true;
		}
		
		return super.onContextItemSelected(item);	
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Without touch, left and right are consumed on key down so that their key up opens the
		// row's context menu instead of moving focus.
		if (!AlApp.is_touch) {
		
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!AlApp.is_touch) {
		
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				openContextMenu(getListView());
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
    	// The result carries the bookmark position, not the row id.
    	OneFileItem item = (OneFileItem) fileAdapter.getItem(position);
    	
    	Intent intent = new Intent();
    	intent.putExtra("POSITION", item.pos);
    	setResult(RESULT_OK, intent);
    	finish();
    }

	@Override
	public void onResume() {
		super.onResume();
		
		APIWrap.setOnResume(this, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCursor != null)
			mCursor.close();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// A running task reaches the next instance through getLastNonConfigurationInstance.
		return mAsyncTaskManager.retainTask();
	}

	@Override
	public void onTaskComplete(Task task) {
		// Task 25 only reports whether it succeeded; a null task, task 24 and any other task
		// reload the list.
		if (task == null) {
			init_list();
		} else if (task.mState == 24) {
			init_list();
		} else if (task.mState == 25) {
	    	Toast.makeText(this, task.getResult() ? R.string.code_ok : R.string.bookmarks_not_selected, Toast.LENGTH_SHORT).show();
		} else
			init_list();
	} 
	

}
