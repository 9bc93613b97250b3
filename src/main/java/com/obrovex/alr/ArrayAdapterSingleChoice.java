/*
 * Lists a string array as single-choice rows and checks only the row whose index equals mSelected.
 * getView reuses recycled rows through a ViewShortHolder that caches the CheckedTextView, and
 * setSelected refreshes the list so the check mark moves.
 */
package com.obrovex.alr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public class ArrayAdapterSingleChoice extends BaseAdapter {
    private LayoutInflater mInflater;
    private String [] mText;
    /**
     * Index of the checked row; a value outside 0 to length-1, such as -1, leaves every row
     * unchecked.
     */
    private int mSelected;


    public ArrayAdapterSingleChoice(Context context, String [] textString, int selected) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mText = textString;
        setSelected(selected);
    }


    public int getCount() {
        return mText.length;
    }

    public Object getItem(int position) {
        return mText[position];
    }

    public long getItemId(int position) {
        return position;
    }

    private View.OnClickListener  radioClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
		}
    	
    };
    
    
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewShortHolder holder;

        if (convertView == null) {
            // The holder is made only for a newly inflated row and stored as its tag, so a
            // recycled row skips findViewById.
            convertView = mInflater.inflate(R.layout.simple_list_item_single_choice, null, true);

            holder = new ViewShortHolder();
            holder.textView1 = (CheckedTextView) convertView.findViewById(R.id.text1_single);
            convertView.setTag(holder);
        } else {
            holder = (ViewShortHolder) convertView.getTag();
        }

        holder.textView1.setText(mText[position]);
        // Each bind resets the check state, because a recycled row may still show the mark of the
        // row it last held.
        holder.textView1.setChecked(mSelected == position);
        
        return convertView;
    }
    
    static class ViewShortHolder {
        public CheckedTextView textView1;
    }
    

    public void setSelected(int selected)
    {
    	this.mSelected = selected;
    	
    	notifyDataSetChanged();
    }
}
