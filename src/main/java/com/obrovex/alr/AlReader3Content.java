/*
 * Shows the open book's table of contents and returns the tapped entry's start position in the
 * "POSITION" extra. readContent loads the entries and the book size from the app instance, then
 * selects the entry that holds the current reading point. ContentAdapter reads ttl, sizeBook and
 * active directly from this activity, so onCreate must create the adapter before onStart calls
 * readContent.
 */
package com.obrovex.alr;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.obrovex.formats.AlContent;
import com.obrovex.util.APIWrap;

import java.util.ArrayList;

public class AlReader3Content extends ListActivity {

    private ContentAdapter contentAdapter = null;
    ArrayList<AlContent> ttl = null;
    int sizeBook = 0;
    int active = -1;

    public static ListView lw;

    private void readContent() {
        ttl = AlApp.ourInstance.getContent();
        sizeBook = AlApp.ourInstance.getBookSize();

        setListAdapter(contentAdapter);

        // Defaults to the last entry, then picks the entry just before the first one starting
        // after the reading point. With starts 0, 100, 250 and point 120, index 2 is the first
        // past it, so active becomes 1. An empty list leaves active at 0, and no selection is
        // made.
        active = ttl.size();
        if (active > 0) active--;
        int startActive = AlApp.main_calc.getStartPoint();
        for (int i = 0; i < ttl.size(); i++)
            if (ttl.get(i).positionS > startActive) {
                active = i > 0 ? i - 1 : 0;
                break;
            }

        if (active < ttl.size())
            getListView().setSelection(active);

        contentAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        APIWrap.setWhiteTheme(this);
        super.onCreate(savedInstanceState);

        APIWrap.setWrapOnCreate0(this, this.getWindow(), R.layout.content, true);

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        contentAdapter = new ContentAdapter(this, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        AlContent c = (AlContent) contentAdapter.getItem(position);

        Intent mIntent = new Intent();
        // Returns the entry's book position, not its list index.
        mIntent.putExtra("POSITION", c.positionS);
        setResult(RESULT_OK, mIntent);

        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        APIWrap.setOnResume(this, true);
    }


    @Override
    protected void onStart() {
        super.onStart();
        readContent();
    }
}
