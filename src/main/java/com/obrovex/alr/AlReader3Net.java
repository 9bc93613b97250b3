/*
 * Lists recently opened files from the app database and returns the chosen path to the caller as
 * the "FILE" extra with RESULT_OK. init_list is the one place that reopens the cursor and rebuilds
 * the adapter. It runs on create, after a delete and whenever a background task started from the
 * options menu completes. A context menu offers properties, which can itself return a file to
 * open, and removal from the list; on keyboard devices the left and right pad keys open that menu.
 */
package com.obrovex.alr;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.obrovex.util.APIWrap;

public class AlReader3Net extends ListActivity implements OnTaskCompleteListener {
    public static final int REQUEST_FILEPROPERTY = 1;

    private static final int CM_DELETE_ID = 1;
    private static final int CM_PROPERTY_ID = 2;

    private AsyncTaskManager mAsyncTaskManager;

    private AlReader3Net$FileAdapter fileAdapter = null;
    /**
     * Read by AlReader3Net$FileAdapter on every row access; it stays open until init_list replaces
     * it or the activity is destroyed.
     */
    Cursor mCursor;

    /**
     * The old cursor is closed before a new one is fetched, and a new adapter is set at once, so
     * the list never reads a closed cursor.
     */
    private void init_list() {
        if (mCursor != null)
            mCursor.close();
        mCursor = AlApp.main_DB.getRecentCursor(false);
        mCursor.moveToFirst();
        fileAdapter = new AlReader3Net$FileAdapter(this, this);
        setListAdapter(fileAdapter);
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Finishes the screen and hands the path back to the calling activity through its result.
     */
    private void loadFile(String mfile) {
        Intent data = new Intent();
        data.putExtra("FILE", mfile);

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        APIWrap.setWhiteTheme(this);
        super.onCreate(savedInstanceState);
        APIWrap.setWrapOnCreate0(this, this.getWindow(), R.layout.usr_open_net, true);

        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Any object retained from the previous instance across a configuration change is handed
        // to the task manager.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        registerForContextMenu(getListView());

        init_list();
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
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // With no menu info, as when the menu is opened by key, the selected row is used; if no
        // row is selected, no menu is built.
        int listPosition = (menuInfo != null) ? ((AdapterView.AdapterContextMenuInfo) menuInfo).position : getListView().getSelectedItemPosition();

        if (listPosition == ListView.INVALID_POSITION) {
            return;
        }

        // If the open-book check does not match, id stays -1, so the delete entry is offered for
        // every row whose id differs from -1.
        long id = -1;
        menu.setHeaderTitle(R.string.title_contextmenu);
        menu.add(0, CM_PROPERTY_ID, 0, AlApp.main_resource.getString(R.string.properties));

        // the currently opened book cannot be removed from the list
        if (AlApp.ourInstance.isBookOpened() == 2) {
            id = AlApp.main_book.book_idbase0;
        }
        if (fileAdapter.getItemId(listPosition) != id)
            menu.add(0, CM_DELETE_ID, 0, AlApp.main_resource.getString(R.string.delete_from_mem));
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();

        if (aItem.getItemId() == CM_DELETE_ID) {
            // The same fallback to the selected row is used as when the menu was built.
            long current = fileAdapter.getItemId(info != null ? info.position : getListView().getSelectedItemPosition());
            if (!AlApp.main_DB.RecentdelDeletedNum(current)) {
                Toast.makeText(this, AlApp.main_resource.getString(R.string.delete_recent_error),
                        Toast.LENGTH_SHORT).show();
            }
            // The list is reloaded even after a failed delete, and the screen closes once the list
            // is empty, since nothing is left to choose.
            init_list();
            if (fileAdapter.getCount() == 0)
                finish();

            return true;
        } else if (aItem.getItemId() == CM_PROPERTY_ID) {
            Intent i = new Intent(this, AlReader3Properties.class);

            // The file name is passed as "LAST"; a "FILE" returned with RESULT_OK comes back
            // through onActivityResult and is opened.
            AlReader3Net$OneFileItem one = (AlReader3Net$OneFileItem) fileAdapter.getItem(info != null ? info.position : getListView().getSelectedItemPosition());
            i.putExtra("LAST", one.name);
            startActivityForResult(i, AlReader3Net.REQUEST_FILEPROPERTY);
        }
        return super.onContextItemSelected(aItem);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        String mfile = null;
        // Results other than RESULT_OK, or results without data or the extra, leave the screen
        // open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_FILEPROPERTY:
                    if (data != null)
                        mfile = data.getExtras().getString("FILE");

                    if (mfile != null)
                        loadFile(mfile);
                    break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_open_net, menu);
        APIWrap.setMenuColor(menu);
        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_CATALOG:
                // Both actions run as background tasks; the list reloads in onTaskComplete once
                // they finish.
                mAsyncTaskManager.setupTask(new Task(26), null);
                return true;
            case R.id.menu_openSELECT:
                mAsyncTaskManager.setupTask(new Task(20), null);
                return true;
            case R.id.menu_exit:
                // Exit returns RESULT_FIRST_USER with no data, which sets it apart from a file
                // chosen with RESULT_OK.
                setResult(RESULT_FIRST_USER);
                finish();
                return true;
        }
        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final AlReader3Net$OneFileItem one = (AlReader3Net$OneFileItem) fileAdapter.getItem(position);
        loadFile(one.name);
    }

    @Override
    public void onTaskComplete(Task task) {
        // Every completed task reloads the list, whatever the task changed.
        init_list();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // On non-touch devices, releasing the left or right pad key opens the context menu for the
        // selected row.
        if (!AlApp.is_touch) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    openContextMenu(getListView());
                    return true;

            }
        }

        return super.onKeyUp(keyCode, event);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The matching key-down is consumed too, so the press is not handled elsewhere before the
        // key-up opens the menu.
        if (!AlApp.is_touch) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return true;

            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
