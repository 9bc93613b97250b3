/*
 * Binds matching arrays of labels and drawable resource ids to rows that hold a TextView and an
 * ImageView. An AlReader3GridCatalog$ViewShortHolder caches both views on each row so recycled
 * rows skip findViewById. Unlike ArrayAdapterWithIcon, the drawable is fetched from
 * AlApp.main_resource on every getView call, not once up front.
 */
package com.obrovex.alr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovex.util.APIWrap;

public class ArrayAdapterWithIcon2 extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] mText;
	private Integer [] mImage;
	

	public ArrayAdapterWithIcon2(Context context, String[] textString, Integer [] imgURL) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mText = textString;
		// mImage is read at the same position as mText, so it needs at least as many entries.
		mImage =   imgURL;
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


	public View getView(int position, View convertView, ViewGroup parent) {
		AlReader3GridCatalog$ViewShortHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.simple_list_item_with_icon2,
					null, true);

			holder = new AlReader3GridCatalog$ViewShortHolder();
			holder.textView0 = (TextView) convertView.findViewById(R.id.text1);
			holder.imageView = (ImageView)convertView.findViewById(R.id.img1);
			convertView.setTag(holder);
		} else {
			holder = (AlReader3GridCatalog$ViewShortHolder) convertView.getTag();
		}

		holder.textView0.setText(mText[position]);
		holder.imageView.setImageDrawable(AlApp.main_resource.getDrawable(mImage[position]));
				
		// The filter is applied on every bind, recycled rows included, after the new drawable is
		// set.
		APIWrap.setFilterImageView(holder.imageView);
		
		return convertView;
	}
		
}
