/*
 * Adapts the current library view into cells for a grid or list whose contents depend on
 * AlApp.main_library.state and its cursor. getCount sets realCount, the number of real entries,
 * and pads the total up to a full last row when the catalog has a background drawable. getItem
 * builds an AlReader3GridCatalog$OneFileItem for a position from fixed resources or the matching
 * cursor row, returning null for padding cells. getView reuses a ViewHolder, sizes it through
 * setLayoutHeight, fills its text and image from the item, then applies text size, scale and
 * highlight preferences. getItem reads realCount, which only getCount sets, so getCount must run
 * after each state change before items are fetched.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrovex.alr.AlReader3GridOpenFile.ViewHolder;
import com.obrovex.formats.AlGenre;
import com.obrovex.formats.AlScan;
import com.obrovex.util.APIWrap;

import java.io.File;

public class FileAdapter extends BaseAdapter {

	private LayoutInflater	mInflater;
	private Context mContext;
	/**
	 * Count of entries that really exist, without padding cells; positions at or beyond it are
	 * blank cells.
	 */
	private int realCount;
	final private AlReader3GridCatalog catalog;
	
	public FileAdapter(AlReader3GridCatalog _catalog, Context context) {
		super();
		catalog = _catalog;
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		int gridRace = catalog.mGrid.columnCount();
		
		switch (AlApp.main_library.state) {
			case 0:
				// root: five fixed entries
				realCount = 5;
				// With a background, five entries are rounded up to whole rows: for 3 columns 5 %
				// 3 = 2, so 5 + 3 - 2 = 6 cells, the sixth being blank.
				int countRoot = catalog.mBack == null ? 5 : (5 % gridRace != 0) ? (5 + gridRace - (5 % gridRace)) : 5;
				return countRoot;
			case 255:
				realCount = 1;
				// One real entry, widened to a full row of blank cells only with a background and
				// more than one column.
				return catalog.mBack != null && gridRace > 1 ? gridRace : 1;
			default: 		
			    // The extra entry is the ".." cell at position 0. For example, 7 cursor rows in 3
			    // columns with a background give realCount 8, and 8 % 3 = 2 pads the result to 9.
			    realCount = 1 + AlApp.main_library.cursor.getCount();
			    int result = realCount;		
			    // with a background the last row is filled up to the column count
			    if (catalog.mBack != null) {
					int grid = gridRace;
					if ((realCount % grid) != 0) {
						result += grid - (realCount % grid);
					}
				}
				return result;
		}
		
	}

	@Override
	public Object getItem(int position) {
		// Padding cells yield null, which getView draws as an empty cell with only the background.
		if (position >= realCount) {
			return null;		
		}
		
		switch (AlApp.main_library.state) {
			case 0:
				// The root counts all come from columns 0 to 2 of the cursor's first row.
				AlApp.main_library.cursor.moveToPosition(0);
				switch (position) {
					case 0:
						return new AlReader3GridCatalog$OneFileItem(catalog, 0,AlApp.main_resource.getString(2131624703), Integer.toString(AlApp.main_library.cursor.getInt(0)),null,0,0,null,2131230970,0, 0, 0, null);
					case 1:
						// Empty series are subtracted from the series count shown.
						return new AlReader3GridCatalog$OneFileItem(catalog, 0,AlApp.main_resource.getString(2131624719), Integer.toString(AlApp.main_library.cursor.getInt(1) - AlApp.main_library.countEmptySeries),null,0,0,null,2131230968,0, 0, 0, null);
					case 2:
						return new AlReader3GridCatalog$OneFileItem(catalog, 0,AlApp.main_resource.getString(2131624720), Integer.toString(AlApp.main_library.cursor.getInt(2)),null,0,0,null,2131230967,0, 0, 0, null);
					case 3:
						String fDownFilter = AlApp.main_library.getCurrentFiler();
						// When getCurrentFiler returns null, a fixed resource string is shown in
						// its place.
						if (fDownFilter == null) fDownFilter = AlApp.main_resource.getString(2131624710);
						return new AlReader3GridCatalog$OneFileItem(catalog, 0,AlApp.main_resource.getString(2131624709),fDownFilter,null,0,0,null,2131230971,0, 0, 0, null);
					case 4:
						return new AlReader3GridCatalog$OneFileItem(catalog, 0,AlApp.main_resource.getString(2131624708),AlApp.main_resource.getString(2131624717),null,0,0,null,2131230969,0, 0, 0, null);
				}
				return null;
			case 1:
				// In list states position 0 is the ".." entry, so position p reads cursor row p -
				// 1.
				if (position == 0) return new AlReader3GridCatalog$OneFileItem(catalog, 0, "..",null,null,0,0,null, R.drawable.gt_folder,0, 0, 0, null);
				AlApp.main_library.cursor.moveToPosition(position - 1);
				// Column 0 holds an integer character code, used both as the item's first value
				// and, as a one-character string, as its name; column 1 is the count.
				return new AlReader3GridCatalog$OneFileItem(catalog, (char)AlApp.main_library.cursor.getInt(0),Character.toString((char)AlApp.main_library.cursor.getInt(0)), Integer.toString(AlApp.main_library.cursor.getInt(1)),null,0,0,null,2131230970,0, 0, 0, null);
			case 2:
				if (position == 0) return new AlReader3GridCatalog$OneFileItem(catalog, 0, "..",null,null,0,0,null, R.drawable.gt_folder,0, 0, 0, null);
				AlApp.main_library.cursor.moveToPosition(position - 1);
				return new AlReader3GridCatalog$OneFileItem(catalog, 0,AlApp.main_library.cursor.getString(0), Integer.toString(AlApp.main_library.cursor.getInt(1)),null,0,0,null,2131230966,0, 0, 0, null);
			case 3:
				if (position == 0) return new AlReader3GridCatalog$OneFileItem(catalog, 0, "..",null,null,0,0,null, R.drawable.gt_folder,0, 0, 0, null);
				AlApp.main_library.cursor.moveToPosition(position - 1);
				return new AlReader3GridCatalog$OneFileItem(catalog, 0,AlApp.main_library.cursor.getString(0), Integer.toString(AlApp.main_library.cursor.getInt(1)),null,0,0,null,2131230968,0, 0, 0, null);
			case 17:
				if (position == 0) return new AlReader3GridCatalog$OneFileItem(catalog, 0, "..",null,null,0,0,null, R.drawable.gt_folder,0, 0, 0, null);
				AlApp.main_library.cursor.moveToPosition(position - 1);
				return new AlReader3GridCatalog$OneFileItem(catalog, (char)AlApp.main_library.cursor.getInt(0),Character.toString((char)AlApp.main_library.cursor.getInt(0)), Integer.toString(AlApp.main_library.cursor.getInt(1)),null,0,0,null,2131230968,0, 0, 0, null);
			case 18:
				if (position == 0) return new AlReader3GridCatalog$OneFileItem(catalog, 0, "..",null,null,0,0,null, R.drawable.gt_folder,0, 0, 0, null);
				AlApp.main_library.cursor.moveToPosition(position - 1);
				return new AlReader3GridCatalog$OneFileItem(catalog, 0,AlApp.main_library.cursor.getString(0), Integer.toString(AlApp.main_library.cursor.getInt(1)),null,0,0,null,2131230968,0, 0, 0, null);
			case 33:
				if (position == 0) return new AlReader3GridCatalog$OneFileItem(catalog, 0, "..",null,null,0,0,null, R.drawable.gt_folder,0, 0, 0, null);
				AlApp.main_library.cursor.moveToPosition(position - 1);
				return new AlReader3GridCatalog$OneFileItem(catalog, (char)AlApp.main_library.cursor.getInt(0),Character.toString((char)AlApp.main_library.cursor.getInt(0)), Integer.toString(AlApp.main_library.cursor.getInt(1)),null,0,0,null,2131230967,0, 0, 0, null);
			case 255:
				return new AlReader3GridCatalog$OneFileItem(catalog, 0,AlApp.main_resource.getString(2131624708),AlApp.main_resource.getString(2131624717),null,0,0,null,2131230969,0, 0, 0, null);
			case 4:
			case 19:
			case 34:
				// lists of book files
				if (position == 0) {
					// This ".." entry differs from the other list states by passing 5 in the tenth
					// argument.
					return new AlReader3GridCatalog$OneFileItem(catalog, 0,"..",null,null,0,0,null,R.drawable.gt_folder,5, 0, 0, null);
				} else {
					AlApp.main_library.cursor.moveToPosition(position - 1);
					float size = AlApp.main_library.cursor.getFloat(1);
					// Cursor columns 0 to 8 are passed by position to the constructor; a column 1
					// value of 999999999 is passed as 0, while the float text still uses the raw
					// value.
					return new AlReader3GridCatalog$OneFileItem(catalog, AlApp.main_library.cursor.getInt(4),AlApp.main_library.cursor.getString(0),Float.toString(size),null,AlApp.main_library.cursor.getInt(3),AlApp.main_library.cursor.getInt(1) != 999999999 ? AlApp.main_library.cursor.getInt(1): 0,AlApp.main_library.cursor.getString(2),2131230956,AlApp.main_library.cursor.getInt(5),AlApp.main_library.cursor.getInt(6), AlApp.main_library.cursor.getInt(8),AlApp.main_library.cursor.getString(7));
				}
		}
				
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}	
	
	@Override
	public View getView(int position, View convertView, android.view.ViewGroup parent) {
		
		ViewHolder holder = null;
		
		// A view is inflated only when none is recycled; the holder kept in the tag spares later
		// binds the findViewById lookups.
		if (convertView == null) {
			
			convertView = mInflater.inflate(R.layout.filesel, null, true);
				
			holder = new ViewHolder();
			
			holder.layoutBack = (LinearLayout) convertView.findViewById(R.id.layout_back);
			
			holder.textMain = (TextView) convertView.findViewById(R.id.textMain);
			holder.textLastTime = (TextView) convertView.findViewById(R.id.textLastTime);
			holder.textType = (TextView) convertView.findViewById(R.id.textType);
			holder.textDescription0 = (TextView) convertView.findViewById(R.id.textDescription0);			
			holder.textGanre = (TextView) convertView.findViewById(R.id.textGanre);			
			
			holder.linearLayout =  (LinearLayout) convertView.findViewById(R.id.imageLayout);
			holder.imageView =  (ImageView) convertView.findViewById(R.id.image);
		
			holder.separator =  (TextView)convertView.findViewById(R.id.itemSeparator);

			convertView.setTag(holder);
			
		} else {
			
			holder = (ViewHolder) convertView.getTag();
			
		}
		
		// Recycled image views get the filter again on every bind.
		APIWrap.setFilterImageView(holder.imageView);
		
		// The separator is shown only in plain mode, without a background drawable.
		holder.separator.setVisibility(catalog.mBack == null ? View.VISIBLE : View.GONE);
		
		switch (AlApp.main_library.state) {
			case 4:
			case 19:
			case 34:
				// File lists reserve three lines below the title, and the ".." cell hides its
				// description and genre lines.
				setLayoutHeight(holder, position == 0 ? (catalog.useCover ? catalog.fullImageWidth : catalog.normalImageWidth) : (catalog.useCover ? catalog.fullImageWidth : catalog.normalImageWidth), true, 3, position == 0);
				holder.textDescription0.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
				holder.textGanre.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
				break;
			default:
				setLayoutHeight(holder, catalog.useCover ? catalog.fullImageWidth : catalog.normalImageWidth,false,1, true);
				holder.textDescription0.setVisibility(View.GONE);
				holder.textGanre.setVisibility(View.GONE);
		}
		
		// Clears description text a recycled view may still hold from an earlier item.
		holder.textDescription0.setText(null);

		AlReader3GridCatalog$OneFileItem item = (AlReader3GridCatalog$OneFileItem) getItem(position);
		
		// Padding cells clear every field and return early, so the text size, scale and highlight
		// settings below are not applied to them.
		if (item == null) {
			holder.textMain.setText(null);
			holder.textLastTime.setText(null);
			holder.textType.setText(null);
			holder.textDescription0.setText(null);
			holder.textGanre.setText(null);
			holder.imageView.setImageBitmap(null);

			if (catalog.mBack != null) {
				holder.layoutBack.setBackgroundDrawable(catalog.mBack);
			} else {
				holder.layoutBack.setBackgroundDrawable(null);
			}
			holder.imageView.setTag(null);
			return convertView;
		}
		
		// entry 0 of every list falls through to the default branch
		switch (AlApp.main_library.state) {
			case 4:
			case 19:
			case 34:
				if (position != 0) {
					String nn;
					
					// Only the part before the first ':' is checked on disk, so
					// "/books/a.zip:b.fb2" checks "/books/a.zip"; the full name is still used for
					// the database lookup and cover loading.
					if (item.fname.indexOf(':') != -1) {
						nn = item.fname.substring(0,item.fname.indexOf(':'));
					} else {
						nn = item.fname;
					}
					
					File file = new File(nn);
					boolean exist = file.exists();
					
					// Length and modification time are cast to int before being passed to
					// CoverManager.
					int lastfile = (int) file.length();
					int lasttimefile = (int) file.lastModified();
					holder.textLastTime.setText(AlApp.main_DB.getLastTimeFile(item.fname));
					
					String tp_name = "Unk";
					// item.pos selects the format label; values outside 1 to 7 keep "Unk".
					switch (item.pos) {
						case 1:
							tp_name = "FB2";
							break;
						case 3:
							tp_name = "MOBI";
							break;
						case 5:
							tp_name = "OFFICE";
							break;
						case 4:
							tp_name = "TEXT";
							break;
						case 6:
							tp_name = "HTML";
							break;
						case 7:
							tp_name = "TCR";
							break;
						case 2:
							tp_name = "EPUB";
							break;
					}
					
					// A non-zero size puts info0 in front of the format label.
					if (item.size != 0) tp_name = item.info0 + ", "  + tp_name;
					
					// item.id is shown as a size: from 2 MiB up in megabytes (3,500,000 >> 20 = 3,
					// "3M"), below 2048 as the raw number, otherwise in kilobytes (100,000 >> 10 =
					// 97, "97K").
					if (item.id >= (1024*1024*2)) {
						tp_name += (" " + Integer.toString(item.id >> 20) + 'M');
					} else if (item.id < 2048) {
						tp_name += (" " + Integer.toString(item.id));
					} else {
						tp_name += (" " + Integer.toString(item.id >> 10) + 'K');
					}
					
					holder.textType.setText(tp_name);
					
					// Gives text such as "en, 2001, " followed by the genre names; a null language
					// or zero year drops its part.
					holder.textGanre.setText(String.format("%s%s%s", (item.lang != null ? item.lang + ", " : ""), (item.year != 0 ? (Integer.toString(item.year) + ", ") : ""), AlGenre.getAllGanre(item.ganre)));
					
					// The image tag records which file this cell now shows; the last loadBitmap
					// argument is true only when item.rst is negative and covers are in use.
					if (exist) {
						holder.imageView.setTag(item.fname);
						CoverManager.INSTANCE.loadBitmap(item.fname, holder, lastfile, lasttimefile, 2, item.rst < 0 && catalog.useCover);
					} else {
						// A missing file clears the tag and shows a fixed image resource.
						holder.textDescription0.setText(null);
						holder.imageView.setTag(null);

						if (catalog.useCover && exist)
							holder.imageView.clearColorFilter();

						holder.imageView.setImageResource(exist?CoverManager.placeholder:2131230959);
					}
					
					break;				
				}
			case 1: 
					if (position != 0) {
						holder.imageView.setImageResource(item.img);
						holder.textLastTime.setText(item.info1);
						// Category cells show the count in info0 followed by a state-specific
						// resource word.
						holder.textType.setText(item.info0	+ ' ' + AlApp.main_resource.getString(2131624704));
						break;				
					}
			case 17: 
					if (position != 0) {
						holder.imageView.setImageResource(item.img);
						holder.textLastTime.setText(item.info1);
						holder.textType.setText(item.info0	+ ' ' + AlApp.main_resource.getString(2131624706));
						break;				
					}
			case 2: 
			case 3: 
			case 18: 
			case 33:
					if (position != 0) {
						holder.imageView.setImageResource(item.img);
						holder.textLastTime.setText(item.info1);
						holder.textType.setText(item.info0	+ ' ' + AlApp.main_resource.getString(2131624705));
						break;				
					}
			// Reached by the root and 255 states and by every ".." entry; info0 is shown without a
			// suffix.
			default : holder.imageView.setTag(null); holder.imageView.setImageResource(item.img);
													 holder.textLastTime.setText(item.info1);
													 holder.textType.setText(item.info0);
		}
		
		// A name equal to AlScan.NOT_VALUE is replaced by a state-specific resource text; other
		// states show it unchanged.
		if (item.name.contentEquals(AlScan.NOT_VALUE)) {
			switch (AlApp.main_library.state)  {
				case 1 :
				case 2 :
					holder.textMain.setText(2131624730);
					break;
					
				case 3:
					holder.textMain.setText(2131624731);
					break;
					
				case 4:
				case 33:
				case 34:
					holder.textMain.setText(2131624732);
					break;
					
				default :
					holder.textMain.setText(item.name);
			}			
		} else {
			holder.textMain.setText(item.name);
		}
		
		int tmpint;
		
		// The white theme highlights by underline only, other themes by underline plus fake bold.
		int highlightFlags = (PrefManager.isNeedWhiteTheme() ? Paint.UNDERLINE_TEXT_FLAG : Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		
		// Highlight flags are cleared first so a recycled view loses an old highlight; they are
		// set again only for select_position above 0, so the ".." cell is never highlighted.
		tmpint = holder.textMain.getPaintFlags() & ~highlightFlags;		
		holder.textMain.setPaintFlags(catalog.select_position == position && catalog.select_position > 0 ? (tmpint | highlightFlags) : tmpint);
		
		// The preference is an offset from 22 dip, 0 keeps the layout's size, and results below 5
		// become 5: an offset of -20 gives 2, raised to 5.
		tmpint =  PrefManager.getInt(R.string.key_text_size);
		if (tmpint != 0) {
			tmpint += 22; tmpint = (tmpint < 5 ? 5 : tmpint);
			holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tmpint);
		}

		// Same rule for the secondary lines, with 15 dip as the base.
		tmpint =  PrefManager.getInt(R.string.key_addon_size);
		if (tmpint != 0) {
			tmpint += 15; tmpint = (tmpint < 5 ? 5 : tmpint);
			
			holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tmpint);
			holder.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tmpint);
			
			holder.textDescription0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tmpint);
			holder.textGanre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tmpint);
		}		

		tmpint =  PrefManager.getInt(R.string.key_font_scalex);
		// The scale is stored in percent, so 110 gives 1.1; a value of 90 leaves the views'
		// current scale untouched.
		if (tmpint != 90) {
			holder.textMain.setTextScaleX(tmpint / (float)100);
			holder.textLastTime.setTextScaleX(tmpint / (float)100);
			holder.textType.setTextScaleX(tmpint / (float)100);
			holder.textDescription0.setTextScaleX(tmpint / (float)100);
			holder.textGanre.setTextScaleX(tmpint / (float)100);
		}		
		
		if (catalog.mBack != null) {
			holder.layoutBack.setBackgroundDrawable(catalog.mBack);
		} else {
			holder.layoutBack.setBackgroundDrawable(null);
		}
		return convertView;
	}	
	
	/**
	 * Pixel heights measured once per adapter by setLayoutHeight and reused for every cell
	 * afterwards.
	 */
	private int addonIamgeHeight = 0;
	private int addonTextHeight = 0;
	private int largeTextHeight = 0;
	private int smallTextHeight = 0;
	
	/**
	 * Sets the image width, then either computes a fixed cell height and a title line limit for
	 * grid or background mode, or wraps the content above a minimum height in the plain
	 * single-column list.
	 */
	private void setLayoutHeight(ViewHolder holder, int newWidth, boolean complete, int countLineGenre, boolean normal) {
		final LinearLayout.LayoutParams paramsNew = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
		paramsNew.width = newWidth;
		holder.imageView.setLayoutParams(paramsNew);
		
		if (catalog.mBack != null || catalog.mGrid.columnCount() != 1) {
			int tmpint = 0;
			// text heights are measured once and cached
			if (addonIamgeHeight == 0) {
				// Three dp rounded to whole pixels, then doubled: at density 2 this gives 6 * 2 =
				// 12.
				addonIamgeHeight = ((int) (3 * AlApp.main_metrics.density + 0.5f)) * 2;
				addonTextHeight = ((int) (3 * AlApp.main_metrics.density + 0.5f)) * 2;
				
				Paint.FontMetrics metrics = new Paint.FontMetrics();

				// Unlike getView, an offset of 0 here still sets 22 dip, so the measured height
				// matches the default size.
				tmpint =  22 + PrefManager.getInt(R.string.key_text_size); tmpint = (tmpint < 5 ? 5 : tmpint);
				holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tmpint);
				holder.textMain.getPaint().getFontMetrics(metrics);
				largeTextHeight += (int)(metrics.bottom - metrics.top + metrics.leading + 0.5f);
				
				tmpint =  15 + PrefManager.getInt(R.string.key_addon_size); tmpint = (tmpint < 5 ? 5 : tmpint);
				holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tmpint);
				holder.textLastTime.getPaint().getFontMetrics(metrics);
				smallTextHeight = (int)(metrics.bottom - metrics.top + metrics.leading + 0.5f);
			}
			
			final LinearLayout.LayoutParams paramsNewLayout = (LinearLayout.LayoutParams) holder.linearLayout.getLayoutParams();
			// For a width of 100 and padding of 12, complete cells get 100 + 50 + 12 = 162, others
			// 100 + 24 = 124.
			paramsNewLayout.height = (complete ? newWidth + (newWidth >> 1) + addonIamgeHeight : newWidth + 2*addonIamgeHeight);
			
			// The cell must fit at least one title line, the given number of small lines and the
			// padding.
			int minTextHeight = addonTextHeight + largeTextHeight + (smallTextHeight * countLineGenre);
			if (minTextHeight > paramsNewLayout.height) {
				paramsNewLayout.height = minTextHeight;
			}
			
			// The height left after small lines and padding, divided by 95% of a title line, caps
			// the title lines: (162 - 3 * 30 - 12) / (40 * 0.95) = 1.57, truncated to 1.
			tmpint = (int) ((1.0f * paramsNewLayout.height - (smallTextHeight * countLineGenre) - addonTextHeight) / (largeTextHeight * 0.95f));
			
			holder.textMain.setMaxLines(tmpint);
			
			holder.linearLayout.setLayoutParams(paramsNewLayout);
		} else {
			// Plain single-column mode without a background allows two title lines and a minimum
			// height that depends on normal.
			holder.textMain.setMaxLines(2);
			holder.linearLayout.setMinimumHeight((normal ? catalog.normalLayerHeight : catalog.fullLayerHeight));
			final LinearLayout.LayoutParams paramsNewLayout = (LinearLayout.LayoutParams) holder.linearLayout.getLayoutParams();
			paramsNewLayout.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			holder.linearLayout.setLayoutParams(paramsNewLayout);			
		}		
	}
}
