/*
 * Shows strings with an icon drawn to the left of each row's text, the icons coming from resource
 * ids passed in with the items. Both constructors resolve each id through AlApp.main_resource
 * once, pass the Drawable through APIWrap.setFilterDrawable and keep it in drw. getView then picks
 * the drawable by row position.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrovex.util.APIWrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayAdapterWithIcon extends ArrayAdapter<String>
{
	private List<Integer> images;
	private List<Drawable> drw = new ArrayList<Drawable>();

	public ArrayAdapterWithIcon(Context context, List<String> items,
	List<Integer> images2)
	{
	super(context, R.layout.simple_list_item_with_icon, items);
	this.images = images2;

	// drw keeps the order of images, so images needs at least as many entries as items, or getView
	// throws IndexOutOfBoundsException for the later rows.
	for (int i = 0; i < images.size(); i++) {
		Drawable dr = AlApp.main_resource.getDrawable(images.get(i));
		
		APIWrap.setFilterDrawable(dr);
		
		drw.add(dr);
	}
		
	}

	public ArrayAdapterWithIcon(Context context, String[] items, Integer [] images2)
	{
	super(context, R.layout.simple_list_item_with_icon, items);
	this.images = Arrays.asList(images2);
	
	for (int i = 0; i < images.size(); i++) {
		Drawable dr = AlApp.main_resource.getDrawable(images.get(i));
		
		APIWrap.setFilterDrawable(dr);
		
		drw.add(dr);
	}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	// ArrayAdapter inflates or reuses the row and sets its text; only the icon is added here.
	View row = super.getView(position, convertView, parent);

	// the icon is drawn beside the text; the other lookups' results are not used
	((TextView) row.findViewById(android.R.id.text1)).setCompoundDrawablesWithIntrinsicBounds(drw.get(position), null, null, null);
	row.findViewById(R.id.text1);
	row.findViewById(2131296849);
	row.findViewById(R.id.img1);
	
	return row;
	}
}
