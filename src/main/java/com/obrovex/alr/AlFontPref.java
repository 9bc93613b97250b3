/*
 * Lets the user pick a font family from AlFont.allfonts and stores its name as a string.
 * onPrepareDialogBuilder finds the stored name's row, and FontAdapter renders each entry as a
 * single-choice row in its own typeface; tapping a row persists that name and closes the dialog.
 */
package com.obrovex.alr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

@SuppressWarnings({ "deprecation" })
public class AlFontPref extends DialogPreference implements DialogInterface.OnClickListener {

	static class ViewHolder {
		public TextView textView;
		public ImageView imageView;
	}

	public static class FontAdapter extends BaseAdapter {

		final AlFontPref pref;

		public FontAdapter(AlFontPref vPref) {
			pref = vPref;
		}

		public int getCount() {
			return AlFont.allfonts.size();
		}

		public Object getItem(int position) {
			return AlFont.allfonts.get(position).aName;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows reuse convertView; each bound row loads its preview through getExample, skipped
		 * when isDevice0() returns 2.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) pref.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent,
						false);
			}
			if (convertView != null) {
				CheckedTextView list = (CheckedTextView) convertView.findViewById(android.R.id.text1);
				list.setText(AlFont.allfonts.get(position).aName);
				if (AlApp.isDevice0() != 2) {
					Typeface tpf = AlFont.getExample(AlFont.allfonts.get(position).aName);
					if (tpf != null)
						list.setTypeface(tpf);
				}
			}
			return convertView;
		}

	}

	private FontAdapter adapter;
	private int selectedItem;

	public AlFontPref(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	// "Serif" when nothing is stored yet.
	public String getText() {
		return getPersistedString("Serif");
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Button callbacks pass negative values, which the bounds check ignores.
		if (which >= 0 && which < adapter.getCount()) {
			persistString(AlFont.allfonts.get(which).aName);
			getDialog().cancel();
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		final String fontExample = "Serif";
		String curFont = getPersistedString(fontExample);
		// Exact, case-sensitive match; if the stored name is absent, selectedItem keeps its
		// previous value, 0 on first open.
		for (int ii = 0; ii < AlFont.allfonts.size(); ii++)
			if (AlFont.allfonts.get(ii).aName.equals(curFont))
				selectedItem = ii;

		adapter = new FontAdapter(this);

		builder.setSingleChoiceItems(adapter, selectedItem, this);
		// With no positive button, choosing a row is the only way to commit.
		builder.setPositiveButton(null, null);

	}

}
