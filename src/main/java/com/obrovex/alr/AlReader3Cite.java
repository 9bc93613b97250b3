/*
 * Lets the user enter a citation and pick a folder label for it, then returns "label:text" to the
 * calling activity. Incoming text arrives in the "text" extra, read on start and on each new
 * intent, and every such read resets the label to "/". Tapping the label button opens a dialog
 * listing the subfolders of the cites sync folder, and the chosen name is written back onto the
 * button. Both the menu item and the image button call actionSave, which sets the result and
 * finishes.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obrovex.util.APIWrap;

import java.io.File;

public class AlReader3Cite extends Activity {

    /**
     * Extra key used both for the incoming cite text and for the outgoing "label:text" result.
     */
    public static final String sendTextExtra="text";
    public static final String sendMarkExtra="mark";

    /**
     * Dialog id handled by onCreateDialog; ShowCiteDialogListener passes the literal 1, so the two
     * must change together.
     */
    private final static int IDD_PART = 1;

    /**
     * Package-private so CiteItemClickListener can write the chosen folder label onto it.
     */
    Button btn;
    private EditText txt;
    private ImageButton btnsave;

    /**
     * Joins the button's folder label and the typed text, so label "/" with text "abc" gives
     * "/:abc". RESULT_OK is set only when text is non-empty; otherwise the activity finishes
     * without a result, and the caller gets Android's default cancelled result.
     */
    final void actionSave() {
        String txts = txt.getText().toString();
        String btns = btn.getText().toString();


        Intent mIntent = new Intent();
        if (txts != null && txts.length() > 0) {
            mIntent.putExtra(sendTextExtra, btns + ":" + txts);
            setResult(RESULT_OK, mIntent);
        }
        finish();
    }

    /**
     * Called from both onStart and onNewIntent; any exception while reading extras is printed and
     * swallowed, leaving the views as they were.
     */
    private void readIntent(Intent intent) {
        if (intent != null)
            try {
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    String txtc = extras.getString(sendTextExtra);
                    if (txtc != null) {
                        txt.setText(txtc);

                        // A fresh text always starts at the root label, so an earlier folder
                        // choice does not carry over.
                        btn.setText("/");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before the layout is inflated, because a
        // theme must be in place before views are created.
        APIWrap.setWhiteTheme(this);
        super.onCreate(savedInstanceState);

        APIWrap.setWrapOnCreate0(this, this.getWindow(), R.layout.cite, true);

        txt = (EditText) findViewById(R.id.txtSearch);
        btn = (Button) findViewById(R.id.btnSearch);
        btn.setOnClickListener(new ShowCiteDialogListener(this));

        btnsave = (ImageButton) findViewById(R.id.btnActionSave);
        btnsave.setOnClickListener(new SaveCiteListener(this));

        // Below API 11 the save button is shown explicitly; on newer levels the layout's own
        // visibility applies and the menu item also saves.
        if (AlApp.IS_API < 11) {
            btnsave.setVisibility(View.VISIBLE);
            APIWrap.setFilterMenuButton(btnsave);
        }

        // The stored size is an offset: any nonzero value adds 15 dip with a floor of 5, so -12
        // gives 3, which is raised to 5. Zero keeps the layout size.
        int fs = PrefManager.getInt(R.string.key_addon_size);
        if (fs != 0) {
            fs += 15;
            if (fs < 5)
                fs = 5;

            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
        }


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Entry 0 is always "/", followed by one entry per accepted subfolder, so subfolders "a" and
     * "b" give ["/","a","b"]. If the folder is missing or listing fails, only "/" is offered. Any
     * other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String []items = null;

        if (PrefManager.isNeedWhiteTheme())
            builder.setInverseBackgroundForced(true);

        switch (id) {
            case IDD_PART:
                builder.setCancelable(true);
                builder.setTitle(R.string.stringCiteName);
                // The root preference is concatenated directly, so it must already end with a
                // separator.
                File f = new File(PrefManager.getString(R.string.DIR_ROOT) + "OReader/sync/cites/");
                File[] arr = null;
                if (f.isDirectory()) {
                    if (f.exists()) {
                        arr = f.listFiles(new CiteDirectoryFilter(this));
                    }
                }

                items = new String[1 + ((arr != null && arr.length > 0) ? arr.length : 0)];
                items[0] = "/";
                if (arr != null && arr.length > 0)
                    for (int i = 0; i < arr.length; i++) {
                        items[i + 1] = arr[i].getName();
                    }

                // The listener receives the same array, so the clicked index maps straight back to
                // a name.
                builder.setItems(items, new CiteItemClickListener(this, items));
                builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new CancelDialogListener(this));

                return builder.create();
        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.cite_menu, menu);
        APIWrap.setMenuColor(menu);

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        readIntent(intent);

        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();

        if (item_id == R.id.menu_save) {
            actionSave();
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        APIWrap.setOnResume(this, true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so returning to the screen re-reads the launch intent and resets
        // the label if text is present.
        readIntent(this.getIntent());
    }
}
