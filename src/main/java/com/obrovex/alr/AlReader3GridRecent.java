/*
 * Lists recently read books in a grid and returns a chosen path to its caller as the activity
 * result. Display settings are unpacked from one packed integer preference when an intent carries
 * LAST, changed from the options menu, and packed back in onPause. This class owns the cursor:
 * init_list closes and replaces it, and the adapter reads it directly through package fields.
 * Refresh tasks run through AsyncTaskManager and rebuild the list when they complete. The context
 * menu opens book properties or removes a history entry.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.obrovex.util.APIWrap;

import java.io.File;

public class AlReader3GridRecent extends Activity implements OnTaskCompleteListener {

    /**
     * Recent-history cursor shared with the adapter; replaced by init_list and closed in
     * onDestroy.
     */
    Cursor mCursor;
    private AlReader3GridRecent$FileAdapter fileAdapter = null;
    BaseGridView mGrid = null;
    /**
     * Column mode 0 to 3, stored in bits 12-13 of the packed preference: 1 and 2 are fixed column
     * counts, while 3 and 0 are auto-fit with wide and narrow columns.
     */
    private int numCol = 0;
    private boolean showShelf = false;


    /**
     * Shelf background drawn behind each cell. It is null when the shelf is off; the adapter then
     * adds no padding cells and uses list layout when the grid has one column.
     */
    Drawable mBack = null;

    /**
     * Pixel sizes taken from the app's cover sizes in readIntent; the layer heights add about 6 dp
     * of padding.
     */
    int normalLayerHeight = 0;
    int fullLayerHeight = 0;
    int normalImageWidth = 0;
    int fullImageWidth = 0;

    boolean useRealAuthor = false;
    Menu optionsMenu = null;
    boolean useCover = false;

    private final static int CM_DELETE_ID = 1;
    private final static int CM_PROPERTY_ID = 2;

    public final static int REQUEST_FILEPROPERTY = 1;

    /**
     * Closes any previous cursor before querying again and installs a fresh adapter, which also
     * drops the adapter's cached text metrics.
     */
    private void init_list() {

        if (mCursor != null)
            mCursor.close();
        mCursor = AlApp.main_DB.getRecentCursor(false);
        mCursor.moveToFirst();

        fileAdapter = new AlReader3GridRecent$FileAdapter(this, this);
        mGrid.setAdapter(fileAdapter);

        fileAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        readIntent(intent);
    }

    /**
     * Runs after onCreate has set mGrid, which init_list and reloadBack need.
     */
    @Override
    protected void onStart() {
        super.onStart();

        readIntent(getIntent());
    }

    /**
     * Reloads the list and every display setting only when the intent has LAST set to true.
     * Removing the extra afterwards stops later onStart calls on the same intent from rebuilding
     * again.
     */
    private void readIntent(Intent intent) {
        boolean needinit = false;

        try {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                Boolean last = null;
                if (extras != null && (last = extras.getBoolean("LAST")) != null && last) {
                    needinit = true;
                    init_list();
                }

                intent.removeExtra("LAST");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (needinit) {
            // Cover mode 0 disables covers; 1 to 3 enable them with different placeholder images,
            // also chosen by isDevice0.
            switch (PrefManager.isCoverShow()) {
                case 0:
                    useCover = false;
                    CoverManager.INSTANCE.setPlaceholder(R.drawable.nocover_other_small, false);
                    break;
                case 1:
                    useCover = true;
                    CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.nocover_other_small_th_st : R.drawable.nocover_other_small_th, true);
                    break;
                case 2:
                    useCover = true;
                    CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.nocover_other_small_st_th : R.drawable.nocover_other_small_th_st, true);
                    break;
                case 3:
                    useCover = true;
                    CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.nocover_other_small_st : R.drawable.nocover_other_small_st_th, true);
                    break;
            }

            // Example: density 2 adds (int)(12.5) = 12 px to the cover height.
            normalLayerHeight = (int) (AlApp.main_metrics.density * 6 + 0.5f) + AlApp.ourInstance.getCoverHeightNormal();
            fullLayerHeight = (int) (AlApp.main_metrics.density * 6 + 0.5f) + AlApp.ourInstance.getCoverHeightFull();

            normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
            fullImageWidth = AlApp.ourInstance.getCoverWidthFull();

            // A cleared bit turns the feature on: 0x20000 clear means the real author is shown,
            // and 0x4000 clear means the shelf is shown. The white theme forces the shelf off, and
            // non-touch devices always get one column.
            useRealAuthor = (PrefManager.getInt(2131624589) & 0x20000) == 0;
            showShelf = (PrefManager.getInt(2131624589) & 0x4000) == 0;
            if (PrefManager.isNeedWhiteTheme())
                showShelf = false;
            numCol = (PrefManager.getInt(2131624589) >> 12) & 0x03;

            if (!AlApp.is_touch)
                numCol = 1;

            reloadBack();

            setColumnCount();
        }
    }

    /**
     * Loads the shelf image as a nine-patch from bookshelf.9.png under the directory preference,
     * using its own paddings. A missing or unreadable file, an image without a nine-patch chunk,
     * or any exception falls back to the bundled default shelf. It also refreshes the menu checks
     * and redraws the grid, which is why the author toggle calls it.
     */
    private void reloadBack() {
        mBack = null;

        if (showShelf) {
            File x = new File(PrefManager.getString(2131624572) + "OReader/bookshelf.9.png");

            try {
                if (x.exists() && x.canRead()) {
                    final Bitmap bitmap = BitmapFactory.decodeFile(x.getAbsolutePath());
                    if (bitmap != null) {
                        final byte[] c = bitmap.getNinePatchChunk();
                        if (c != null) {
                            final NinePathChunk chunk = NinePathChunk.deserialize(c);
                            if (chunk != null && chunk.mPaddings != null)
                                mBack = new NinePatchDrawable(AlApp.main_resource, bitmap, c, chunk.mPaddings, null);
                        }
                    }
                }
            } catch (Exception e) {
                mBack = null;
            }
            if (mBack == null)
                mBack = AlApp.main_resource.getDrawable(R.drawable.bookshelf_default);
        }
        setCheckedMenu();

        mGrid.invalidateViews();
    }

    private void setCheckedMenu() {
        if (optionsMenu != null) {
            Menu menu = optionsMenu;

            MenuItem me;
            // Relies on the first options item holding a submenu whose items 0 to 3 are the column
            // modes in numCol order, with item 4 the shelf toggle and item 5 the author toggle.
            SubMenu su = menu.getItem(0).getSubMenu();
            if (su != null) {
                switch (numCol) {
                    case 0:
                        me = su.getItem(0);
                        me.setChecked(true);
                        break;
                    case 1:
                        me = su.getItem(1);
                        me.setChecked(true);
                        break;
                    case 2:
                        me = su.getItem(2);
                        me.setChecked(true);
                        break;
                    case 3:
                        me = su.getItem(3);
                        me.setChecked(true);
                        break;
                }

                me = su.getItem(4);
                me.setChecked(showShelf);
                me = su.getItem(5);
                me.setChecked(!useRealAuthor);
            }
        }
    }


    private void setColumnCount() {
        // Example: numCol 3 with button_size 60 asks for 480 px auto-fit columns; mode 0 uses 300
        // px.
        if (!AlApp.is_touch)
            mGrid.setNumColumns(1);
        else {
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
                default:
                    mGrid.setColumnWidth(AlApp.ourInstance.button_size * 5);
                    mGrid.setNumColumns(GridView.AUTO_FIT);
                    break;
            }
        }

        setCheckedMenu();
    }

    /**
     * Non-touch devices hide the whole first submenu, and the white theme hides the shelf toggle;
     * the empty catch tolerates a menu without that item.
     */
    private void setCustomVisibleMenu() {
        if (optionsMenu != null) {
            if (!AlApp.is_touch)
                optionsMenu.getItem(0).setVisible(false);

            if (PrefManager.isNeedWhiteTheme()) {
                try {
                    optionsMenu.getItem(0).getSubMenu().getItem(4).setVisible(false);
                } catch (Exception e) {
                }
            }

            setCheckedMenu();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window uses it.
        APIWrap.setWhiteTheme(this);
        super.onCreate(savedInstanceState);
        APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.list_alreader3gridrecent, true);

        mGrid = (BaseGridView) findViewById(R.id.grid);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                myListItemClick(adapterView, view, i, l);
            }
        });

        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Reattaches a task kept across a configuration change, paired with
        // onRetainNonConfigurationInstance.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

        AlReader3GridRecent.this.registerForContextMenu(mGrid);

    }

    /**
     * Returns the chosen path to the caller under FILE and closes this screen.
     */
    private void loadFile(String modify) {
        Intent intent = new Intent();
        intent.putExtra("FILE", modify);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void myListItemClick(AdapterView l, View v, int position, long id) {

        AlReader3GridRecent$OneFileItem item = (AlReader3GridRecent$OneFileItem) fileAdapter.getItem(position);

        // Padding cells have no item and ignore clicks.
        if (item == null)
            return;

        loadFile(item.name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The properties screen may return a FILE path, which is passed straight back as this
        // activity's result.
        if (requestCode == REQUEST_FILEPROPERTY && resultCode == RESULT_OK) {
            String odata = null;
            if (data != null) {
                Bundle extras = data.getExtras();
                odata = extras.getString("FILE");
            }
            if (odata != null)
                loadFile(odata);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Column and display toggles apply at once and are saved in onPause. Refresh and reload
        // start tasks 20 and 26, whose completion rebuilds the list. The navigation items finish
        // with a result code for the caller.
        switch (item.getItemId()) {
            case R.id.menu_recents_toggle_col_many:
                numCol = 0;
                setColumnCount();
                break;
            case R.id.menu_recents_toggle_col_1:
                numCol = 1;
                setColumnCount();
                break;
            case R.id.menu_recents_toggle_col_2:
                numCol = 2;
                setColumnCount();
                break;
            case R.id.menu_recents_toggle_col_realsize:
                numCol = 3;
                setColumnCount();
                break;
            case R.id.menu_recents_bookshelf:
                showShelf = !showShelf;
                reloadBack();
                break;
            case R.id.menu_recents_authorname:
                useRealAuthor = !useRealAuthor;
                reloadBack();
                break;
            case R.id.menu_recents_refresh:
                mAsyncTaskManager.setupTask(new Task(20), null);
                break;
            case R.id.action_recents_reload:
                mAsyncTaskManager.setupTask(new Task(26), null);
                break;
            case R.id.menu_recents_library: {
                setResult(104);
                finish();
                break;
            }
            case R.id.menu_recents_file_manager:
                setResult(102);
                finish();
                break;
            case R.id.menu_recents_crossref: {
                setResult(103);
                finish();
                break;
            }
            case R.id.menu_recents_genlib: {
                setResult(101);
                finish();
                break;
            }
            case R.id.menu_recents_other: {
                setResult(105);
                finish();
                break;
            }
            case R.id.menu_docs_opds: {
                setResult(1);
                finish();
                break;
            }
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        int pos;

        if (menuInfo != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            pos = info.position;
        } else {
            // Without menu info, as with keyboard use, the selected grid position is used; -1
            // means nothing is selected.
            pos = mGrid.getSelectedItemPosition();
        }

        if (pos == -1) {
            return;
        }

        // Padding cells give null, so no menu appears for them.
        AlReader3GridRecent$OneFileItem item = (AlReader3GridRecent$OneFileItem) mGrid.getItemAtPosition(pos);
        if (item == null)
            return;

        menu.setHeaderTitle(R.string.contextmenu_header_lib);
        menu.add(0, CM_PROPERTY_ID, 0, AlApp.main_resource.getString(R.string.contextmenu_property));

        long idbase0 = -1;

        // Delete is withheld for the entry whose id matches the open book's base id, checked only
        // when isBookOpened returns 2; otherwise -1 is compared.
        if (AlApp.ourInstance.isBookOpened() == 2)
            idbase0 = AlApp.main_book.book_idbase0;

        if (fileAdapter.getItemId(pos) != idbase0) {
            menu.add(0, CM_DELETE_ID, 0, AlApp.main_resource.getString(R.string.contextmenu_delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;

        int position;
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info != null)
            position = info.position;
        else
            position = mGrid.getSelectedItemPosition();

        // Null here covers padding cells and no selection, and the event is reported as handled.
        AlReader3GridRecent$OneFileItem it = (AlReader3GridRecent$OneFileItem) mGrid
                .getItemAtPosition(position);
        if (it == null)
            return true;

        switch (item.getItemId()) {
            case CM_PROPERTY_ID: {
                Intent intent = new Intent(this, AlReader3Properties.class);
                intent.putExtra("LAST", ((AlReader3GridRecent$OneFileItem) fileAdapter.getItem(position)).name);
                startActivityForResult(intent, REQUEST_FILEPROPERTY);
                break;
            }
            case CM_DELETE_ID: {
                // The list is requeried even when the delete fails, and an empty history closes
                // the screen.
                long db_id = fileAdapter.getItemId(position);
                if (!AlApp.main_DB.RecentdelDeletedNum(db_id))
                    Toast.makeText(this, AlApp.main_resource.getString(R.string.str_error_delete), Toast.LENGTH_SHORT).show();
                init_list();

                if (fileAdapter.getCount() == 0) finish();

                return true;
            }

        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On non-touch devices, left and right are swallowed on key down and open the context menu
        // on key up.
        if (!AlApp.is_touch) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!AlApp.is_touch) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    openContextMenu(mGrid);
                    return true;
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_recents, menu);

        optionsMenu = menu;

        setCustomVisibleMenu();
        APIWrap.setMenuColor(menu);

        return true;
    }

    @Override
    public void onPause() {
        // Clears bits 12-14 and 17 (mask 0x27000), then writes numCol into bits 12-13 and sets
        // 0x4000 and 0x20000 when the shelf or the real author is off. Example: numCol 2, shelf
        // off, author on: 0x2000 | 0x4000 = 0x6000 is or-ed in.
        int x = (PrefManager.getInt(2131624589) & (~0x27000));
        x |= numCol << 12;

        if (!showShelf)
            x |= 0x4000;
        if (!useRealAuthor)
            x |= 0x20000;

        PrefManager.setInt(2131624589, x);
        PrefManager.write_all();

        super.onPause();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        APIWrap.setOnResume(this, true);
        setCustomVisibleMenu();

    }

    @Override
    protected void onDestroy() {
        // The cursor is closed here because init_list only closes the previous one when replacing
        // it.
        if (mCursor != null)
            mCursor.close();
        super.onDestroy();
    }

    private AsyncTaskManager mAsyncTaskManager;

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the running task to the next activity instance on a configuration change.
        return mAsyncTaskManager.retainTask();
    }

    @Override
    public void onTaskComplete(Task task) {
        // Any finished task re-queries the history and rebuilds the adapter.
        init_list();
    }

}
