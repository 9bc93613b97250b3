/*
 * Shows the favorites as a grid of book cells and returns the chosen file name to the caller. The
 * list and the view settings are rebuilt only when an intent carries a true LAST extra. Column
 * mode, shelf background and covers come from preferences, and the column mode and shelf flag are
 * written back on pause. Menu items switch the column mode or the shelf, start background tasks
 * that reload the list when they finish, or close the activity with a result code. The context
 * menu deletes an entry or opens its properties.
 */
package com.obrovex.alr;

import android.app.Activity;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.obrovex.util.APIWrap;

import java.io.File;

public class AlReader3GridFavor extends Activity implements OnTaskCompleteListener {
    private static final int CM_DELETE_ID     = 1;
    private static final int CM_PROPERTY_ID   = 2;

    public static final int REQUEST_FILEPROPERTY = 1;

    /**
     * Replaced on every init_list, which also means its cached text heights are measured again.
     */
    private AlReader3GridFavor$FileAdapter fileAdapter = null;
    BaseGridView mGrid = null;
    /**
     * Column mode 0 to 3, stored in bits 12-13 of the options preference: modes 1 and 2 are fixed
     * column counts, while 0 and 3 auto-fit with narrower or wider columns.
     */
    private int numCol = 0;
    private boolean showShelf = false;
    /**
     * Shelf background for every cell; null means no shelf, which also turns off padding in the
     * adapter and shows the separators.
     */
    Drawable mBack = null;


    /**
     * Cover sizes from the app plus six density-scaled pixels, used by the adapter as minimum
     * heights in the single-column layout.
     */
    int normalLayerHeight = 0;
    int fullLayerHeight = 0;
    int normalImageWidth = 0;
    int fullImageWidth = 0;

    private AsyncTaskManager mAsyncTaskManager;
    /**
     * Favorites cursor shared with the adapter, which moves it on every lookup; init_list replaces
     * it and closes the old one.
     */
    Cursor		mCursor;
    Menu optionsMenu = null;
    /**
     * Set from the cover preference in readIntent; the adapter requests covers only when this is
     * true.
     */
    boolean useCover = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it affects the window being created.
        APIWrap.setWhiteTheme(this);
        super.onCreate(savedInstanceState);

        APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.filelist, true);

        mGrid = (BaseGridView)findViewById(R.id.grid);

        mGrid.setOnItemClickListener(new AlReader3GridFavor$1(this));

        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Reattaches a background task that was kept across a configuration change through
        // onRetainNonConfigurationInstance.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

        registerForContextMenu(mGrid);

    }


    /**
     * Opens a fresh favorites cursor and a new adapter; the old cursor is closed only after the
     * grid has switched to the new adapter.
     */
    private void init_list() {
        Cursor oldCursor = mCursor;
        mCursor = AlApp.getMainFavor().getFavorCursor(false);

        mCursor.moveToFirst();

        fileAdapter = new AlReader3GridFavor$FileAdapter(this, AlReader3GridFavor.this);

        mGrid.setAdapter(fileAdapter);
        fileAdapter.notifyDataSetChanged();

        if (oldCursor != null) oldCursor.close();

        // getCount also records the real row count; with zero rows the activity finishes.
        if (fileAdapter.getCount() == 0) finish();

    }


    @Override
    protected void onStart() {
        super.onStart();
        // The intent is reread on every start, but readIntent removes the LAST extra, so later
        // starts with the same intent skip the reload.
        readIntent(getIntent());

        return;
    }


    /**
     * Returns the file name to the caller as the FILE extra with RESULT_OK, then closes.
     */
    private void loadFile(String fname) {
        Intent result = new Intent();
        result.putExtra("FILE", fname);
        setResult(RESULT_OK, result);

        finish();
    }


    private void readIntent(Intent intent) {
        boolean needUpdate = false;

        try {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {

                    // A missing LAST extra reads as false, so only an explicit true triggers the
                    // reload.
                    Boolean last =  extras.getBoolean("LAST");
                    if (last != null && last == true){
                        needUpdate = true;

                        init_list();
                    }
                }
                intent.removeExtra("LAST");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (needUpdate) {
            // Modes 1 to 3 enable covers with a placeholder resource chosen by isDevice0, mode 0
            // disables covers, and any other value keeps the previous setting.
            switch (PrefManager.isCoverShow()) {
                case 0:
                    useCover = false;
                    CoverManager.INSTANCE.setPlaceholder(R.drawable.cvr, false);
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
                default:
                    break;
            }

            // Six density-scaled pixels are added; for example, density 1.5 gives (int)(9.5) = 9.
            normalLayerHeight = AlApp.ourInstance.getCoverHeightNormal() + (int) (AlApp.main_metrics.density * 6 + 0.5f);
            fullLayerHeight = AlApp.ourInstance.getCoverHeightFull() + (int) (AlApp.main_metrics.density * 6 + 0.5f);
            normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
            fullImageWidth = AlApp.ourInstance.getCoverWidthFull();

            // bit 14 of the options set means the shelf background is hidden
            showShelf = (PrefManager.getInt(2131624589) & (1 << 14)) == 0;

            // The white theme always hides the shelf, whatever the stored flag says.
            if (PrefManager.isNeedWhiteTheme()) {
                showShelf = false;
            }

            // Bits 12-13 give the column mode, so a stored 0x2000 gives 2; devices without touch
            // always use mode 1.
            numCol = (PrefManager.getInt(2131624589) >> 12) & 3;
            if (!AlApp.is_touch) numCol = 1;

            reloadBack();

            setColumnCount();
        }
    }

    /**
     * Chooses the shelf drawable. A readable bookshelf.9.png in OReader/ under the folder from the
     * path preference is used when it decodes with a nine-patch chunk and paddings; any failure
     * falls back to the built-in bookshelf drawable. With the shelf off, mBack stays null.
     */
    private void reloadBack() {
        mBack = null;
        if (showShelf) {
            File imgBack = new File(PrefManager.getString(2131624572) + "OReader/" + "bookshelf.9.png");

            try {
                if (imgBack.exists())
                    if (imgBack.canRead()) {
                        Bitmap tmp = BitmapFactory.decodeFile(imgBack.getAbsolutePath());
                        if (tmp != null) {
                            byte[] chunk = tmp.getNinePatchChunk();
                            if (chunk != null) {
                                NinePathChunk chunkTest = NinePathChunk.deserialize(chunk);
                                Rect out_padding = chunkTest.mPaddings;

                                if (chunkTest != null && out_padding != null)
                                    mBack = new NinePatchDrawable(AlApp.main_resource, tmp, chunk, chunkTest.mPaddings, null);
                            }
                        }
                    }
            } catch (Exception e) {
				mBack = null;
            }

            if (mBack == null) mBack = AlApp.main_resource.getDrawable(R.drawable.bookshelf);
        }

        setCheckedMenu();

        // Redraws the cells so they pick up the new background.
        mGrid.invalidateViews();
    }

    /**
     * Checks the submenu item whose index equals numCol and sets item 4 to the shelf flag; it does
     * nothing before the options menu exists.
     */
    private void setCheckedMenu() {
        if (optionsMenu != null) {
            SubMenu viewMenu = optionsMenu.getItem(0).getSubMenu();

            if (viewMenu != null) {
                switch (numCol) {
                    case 0:
                        viewMenu.getItem(0).setChecked(true);
                        break;
                    case 1:
                        viewMenu.getItem(1).setChecked(true);
                        break;
                    case 2:
                        viewMenu.getItem(2).setChecked(true);
                        break;
                    case 3:
                        viewMenu.getItem(3).setChecked(true);
                        break;
                }

                viewMenu.getItem(4).setChecked(showShelf);
            }
        }
    }

    /**
     * Applies numCol to the grid. Modes 1 and 2 set that many columns, mode 3 auto-fits columns
     * eight button sizes wide, and 0 or any other value uses five button sizes; a button size of
     * 48 px gives 240 px columns in mode 0.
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
                mGrid.setColumnWidth(AlApp.ourInstance.button_size * 8);
                mGrid.setNumColumns(GridView.AUTO_FIT);
                break;
            case 0:
            default:
                mGrid.setColumnWidth(AlApp.ourInstance.button_size * 5);
                mGrid.setNumColumns(GridView.AUTO_FIT);
                break;
        }

        setCheckedMenu();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        readIntent(intent);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the running task over to the next instance across a configuration change.
        return mAsyncTaskManager.retainTask();
    }

    @Override
    public void onTaskComplete(Task task) {
        // Every finished task reloads the list, which can finish the activity when the list is
        // empty.
        init_list();
    }

    @Override
    public void onPause() {
        // bits 12-13 keep the column mode, bit 14 is set when the shelf is hidden
        int nn = (PrefManager.getInt(2131624589) & (~ (7 << 12))) | (numCol << 12);

        // The mask clears bits 12 to 14, so bit 14 has to be set again here when the shelf is
        // hidden; numCol 3 with the shelf hidden stores 0x7000 in those bits.
        if (!showShelf) nn |= (1 << 14);

        PrefManager.setInt(2131624589, nn);

        // Preferences are flushed on every pause.
        PrefManager.write_all();

        super.onPause();

        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        APIWrap.setOnResume(this, true);

        // Reapplies visibility and checks to a menu that already exists; before the menu is
        // created this does nothing.
        setCustomVisibleMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu3_favor, menu);

        // Kept so that later mode changes can update the checks.
        optionsMenu = menu;

        setCustomVisibleMenu();

        APIWrap.setMenuColor(menu);

        return true;
    }

    /**
     * Hides the view submenu on devices without touch, and hides its shelf item at index 4 under
     * the white theme; a missing submenu or item is ignored.
     */
    private void setCustomVisibleMenu() {
        if (optionsMenu != null) {
            if (!AlApp.is_touch) optionsMenu.getItem(0).setVisible(false);
            if (PrefManager.isNeedWhiteTheme()) {
                try {
                    optionsMenu.getItem(0).getSubMenu().getItem(4).setVisible(false);
                } catch (Exception e){

                }
            }

            setCheckedMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The view items map to column modes 1, 2, 0 and 3. item24 and item25 start background
        // tasks whose completion reloads the list, and the other items finish with result code 1
        // or 101 to 105 for the caller.
        switch (item.getItemId()) {
            case R.id.item01:
                numCol = 1;
                setColumnCount();
                return true;
            case R.id.item02:
                numCol = 2;
                setColumnCount();
                return true;
            case R.id.item03:
                numCol = 0;
                setColumnCount();
                return true;
            case R.id.item04:
                numCol = 3;
                setColumnCount();
                return true;
            case R.id.item241:
                showShelf = !showShelf;
                reloadBack();
                return true;
            case R.id.item24:
                mAsyncTaskManager.setupTask(new Task(31), null);
                return true;
            case R.id.item25:
                mAsyncTaskManager.setupTask(new Task(32), null);
                return true;
            case R.id.item11:
                setResult(1);
                finish();
                return true;
            case R.id.item15:
                setResult(103);
                finish();
                return true;
            case R.id.item13:
                setResult(102);
                finish();
                return true;
            case R.id.item12:
                setResult(101);
                finish();
                return true;
            case R.id.item14:
                setResult(104);
                finish();
                return true;
            case R.id.item16:
                setResult(105);
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from the properties screen with a FILE extra is passed on to the caller,
        // just as a click on that file would be.
        if (requestCode == REQUEST_FILEPROPERTY && resultCode == RESULT_OK) {
            String tmp = null;

            if (data != null) tmp = data.getExtras().getString("FILE");

            if (tmp != null) loadFile(tmp);
        }

        return;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        int pos;
        if (menuInfo != null) {
            pos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        } else {
            // Without menu info, as when the menu is opened by key, the selected cell is used.
            pos = mGrid.getSelectedItemPosition();
        }
        if (pos == AdapterView.INVALID_POSITION) {
            return;
        }
        AlReader3GridFavor$OneFileItem fileitem = (AlReader3GridFavor$OneFileItem) mGrid.getItemAtPosition(pos);
        // Padding cells have no item, so no menu is shown for them.
        if (fileitem == null) {
            return;
        }

        menu.setHeaderTitle(R.string.app_name);

        menu.add(0, CM_PROPERTY_ID, 0, AlApp.main_resource.getString(R.string.book_option2));
        menu.add(0, CM_DELETE_ID, 0, AlApp.main_resource.getString(R.string.book_option1));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On devices without touch, left and right are consumed on key down and open the context
        // menu on key up.
        if (!AlApp.is_touch)
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;
            }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onKeyUp(int keyCode,KeyEvent event) {
        if (!AlApp.is_touch)
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    openContextMenu(mGrid);
                    return true;
            }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AlReader3GridFavor$OneFileItem fileitem = null;
        int pos;
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (menuInfo != null ) pos = menuInfo.position;
        else pos = mGrid.getSelectedItemPosition();
        fileitem = (AlReader3GridFavor$OneFileItem) mGrid.getItemAtPosition(pos);

        if (fileitem == null) return true;

        // Deletion uses the row id from the adapter. A false result shows a not-found toast, and
        // the list is reloaded either way, which finishes the activity if it becomes empty.
        if (item.getItemId() == CM_DELETE_ID) {
            if (menuInfo != null ) pos = menuInfo.position;
            else pos = mGrid.getSelectedItemPosition();
            long fid = fileAdapter.getItemId(pos);
            if (!AlApp.getMainFavor().FavordelDeletedNum(fid))
                Toast.makeText(this, AlApp.main_resource.getString(R.string.book_noexist_delete), Toast.LENGTH_SHORT).show();

            init_list();

            return true;
        } else if (item.getItemId() == CM_PROPERTY_ID) {
            // Opens the properties screen with the file name as LAST and NF set; its result comes
            // back through onActivityResult.
            Intent intent = new Intent(AlReader3GridFavor.this, AlReader3Properties.class);

            if (menuInfo != null ) pos = menuInfo.position;
            else pos = mGrid.getSelectedItemPosition();

            fileitem = (AlReader3GridFavor$OneFileItem) fileAdapter.getItem(pos);

            intent.putExtra("LAST", fileitem.fname);
            intent.putExtra("NF", true);

            startActivityForResult(intent, REQUEST_FILEPROPERTY);
            return true;
        } else
            return super.onContextItemSelected(item);
    }

    /**
     * Padding cells return null and are ignored; a real cell returns its file name to the caller.
     */
    public void myListItemClick(AdapterView<?> av, View v, int position, long id) {
        AlReader3GridFavor$OneFileItem fileitem = (AlReader3GridFavor$OneFileItem) fileAdapter.getItem(position);
        if (fileitem != null) {
            loadFile(fileitem.fname);
        }
    }
}
