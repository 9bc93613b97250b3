/*
 * Lets the user pick a skin name from a single-choice dialog and stores it as a string preference.
 * Each time the dialog opens, onPrepareDialogBuilder lists the subdirectories of DIR_ROOT +
 * "OReader" that end in ".skin" and do not start with a dot. If there are none, the list holds
 * only "None". The stored name is preselected. Tapping a row only changes selected_item, and the
 * name is written only when the positive button is pressed.
 */
package com.obrovex.alr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.io.File;
import java.io.FilenameFilter;

public class AlSkinPref extends DialogPreference implements DialogInterface.OnClickListener
{
    public static final String noSkin0 = "None";

    private SkinAdapter adapter;

    /**
     * Read once when the preference is built. "OReader" is appended to it directly, so the stored
     * root has to end with a path separator.
     */
    final String skinPath = PrefManager.getString(R.string.DIR_ROOT);

    String skinList[] = null;

    /**
     * Index into skinList of the row currently marked. onPrepareDialogBuilder keeps it within the
     * list's range.
     */
    private int selected_item;

    public class SkinAdapter extends BaseAdapter
    {
        public int getCount()
        {
            return skinList.length;
        }

        public Object getItem(int i)
        {
            return skinList[i];
        }

        public long getItemId(int i)
        {
            return (long)i;
        }

        public View getView(int i, View view, ViewGroup viewgroup)
        {
            if (view == null)
                view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.select_dialog_singlechoice, viewgroup, false);
            if (view != null)
                ((CheckedTextView)view.findViewById(android.R.id.text1)).setText(skinList[i]);
            return view;
        }
    }

    public AlSkinPref(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    public String getText()
    {
        return getPersistedString(noSkin0);
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // Row taps pass an index of 0 or more, while BUTTON_POSITIVE is negative, so the two cases
        // never overlap. Dismissing the dialog any other way leaves the stored value unchanged.
        if (which >= 0 && which < adapter.getCount())
            selected_item = which;
        else
        if (which == DialogInterface.BUTTON_POSITIVE)
            persistString(skinList[selected_item]);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);
        skinList = null;

        final File dir = new File(skinPath + "OReader");
        // The listing runs only when the skins folder is an existing directory. Otherwise the
        // "None" fallback is used.
        boolean ff = dir.isDirectory();
        if (ff)
            ff = dir.exists();
        if (ff)
        {
            File list[] = new File(skinPath + "OReader").listFiles(new FilenameFilter()
            {
                public boolean accept(File parent, String filename)
                {
                    if (filename.startsWith(".")) return false;
                    // Besides the name test, an entry must sit directly in the scanned folder
                    // (compared without regard to case) and must itself be a directory.
                    if (!parent.getAbsolutePath().equalsIgnoreCase(skinPath + "OReader"))
                        return false;
                    if (!(new File(parent.getAbsolutePath() + "/" + filename)).isDirectory())
                        return false;
                    return filename.toLowerCase().endsWith(".skin");
                }
            });
            if (list != null && list.length > 0)
            {
                // Names are kept in the order listFiles returns them, and that order is not
                // sorted.
                skinList = new String[list.length];
                for (int i = 0; i < skinList.length; i++)
                    skinList[i] = list[i].getName();

            }
        }
        if (skinList == null)
        {
            skinList = new String[1];
            skinList[0] = new String(noSkin0);
        }

        // Preselects the row matching the stored name. If none matches, selected_item keeps its
        // previous value while it is still within the list, else 0.
        if (selected_item >= skinList.length)
            selected_item = 0;
        String tmp = getPersistedString(noSkin0);

        for (int i = 0; i < skinList.length; i++)
            if (skinList[i].equals(tmp))
                selected_item = i;

        adapter = new SkinAdapter();

        // This object is passed as the listener, so each row tap reaches onClick with the row
        // index.
        builder.setSingleChoiceItems(adapter, selected_item, this);
    }
}
