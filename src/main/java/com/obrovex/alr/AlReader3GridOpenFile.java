/*
 * Browses device folders and the entries of a zip archive, shows readable books in a grid, and
 * hands the chosen path back to the caller as the "FILE" extra with RESULT_OK. Where the user is
 * lives in Ndirectory and Nfilename0 on the file system, and in Adirectory and Afilename0 while
 * isArchive is set. initPath0 changes that state, refills arr_list, sorts it and puts ".." at
 * index 0 except at the file-system root. FileAdapter builds the rows from arr_list and the
 * activity's view flags. readIntent loads view settings from preferences only when the intent
 * carries COMM_LAST as true, and onPause writes them back as bit fields.
 */
package com.obrovex.alr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.enjine.AlFileList;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.util.APIWrap;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

public class AlReader3GridOpenFile extends Activity implements OnTaskCompleteListener {

	/**
	 * One listed entry. As an inner class, its constructor reads the activity's isArchive,
	 * Ndirectory, Adirectory and Nfilename0, and compareTo reads mSort. Items must therefore be
	 * built after those fields describe the folder being listed, and sorted with the wanted mSort
	 * already set.
	 */
	public class OneFileItem implements Comparable<OneFileItem> {
		
		/**
		 * Shown name: the file or folder name, or the entry name inside an archive.
		 */
		public String 	name = null;
		/**
		 * Key used by compareTo: the raw name for folders, and the digit-padded key from
		 * getSortName for files.
		 */
		public String   sort_name = null;
		public boolean	dir  = false;
		/**
		 * Drawable resource id chosen from the extension in the constructor.
		 */
		public int		icon = 0;
		/**
		 * Byte size truncated to int by the callers; labels in info1 and the size sorts use it.
		 */
		public int		size = 0;
		/**
		 * Text from the database's last-time lookup for this item's full path, shown in the
		 * last-time field.
		 */
		public String	info0 = null;
		public String	info1 = null;
		/**
		 * Marks book types outside an archive whose cover getView may load.
		 */
		public boolean	isCover = false;
		/**
		 * Modification time in milliseconds, passed to the cover loader.
		 */
		public long		tm = 0;
		/**
		 * Passed to AlCodeConvert.getZIPFileNameCP when the name of an archive entry is shown.
		 */
		public boolean utf8 = false;
		
		/**
		 * Set from the modification time only for non-folder items; compareTo reads it for the
		 * date sorts.
		 */
		private Time	myTime = new Time(Time.getCurrentTimezone());
		
	    @SuppressLint("DefaultLocale")
	    private String getSortName() {
	    	if (name == null) return null;
	    	
	    	StringBuilder t0 = new StringBuilder();
			t0.setLength(0);
			
			StringBuilder t1 = new StringBuilder();
			t1.setLength(0);
	    	
			// alfa is -1 until the first digit, 1 inside a digit run and 0 after a run has been
			// flushed.
			int z = 0, alfa = -1;
			char ch;
			
			while (z < name.length()) {
				ch = name.charAt(z++);
				
				switch (alfa) {
				case -1:
				case 0:
				default:
				{
					if ((ch == '0') || (ch >= '1' && ch <= '9')) {
						alfa = 1;
						t1.append(ch);
					} else
						t0.append(ch);
					break;
				}
				
				case 1: {
					if ((ch == '0') || (ch >= '1' && ch <= '9')) {
						t1.append(ch);
					}
					else {
						// A non-digit ends the run: pad it, move it into the key, then add the
						// ending character.
						while (t1.length() < 7)
							t1.insert(0, '0');
						t0.append(t1);
						t1.setLength(0);
						
						t0.append(ch);
						alfa = 0;
					}
					
					break;
				}
				} // switch
			} // while
			
			// A name that ends in digits still has its last run in t1, so it is padded and flushed
			// here.
			if (t1.length() > 0) {
				while (t1.length() < 7)
					t1.insert(0, '0');
				t0.append(t1);
				t1.setLength(0);
			}
			// alfa still -1 means no digit was seen, so the name itself serves as the key.
			if (alfa == -1)
				return name;
			else
				return  t0.toString();
	    }
		
		public OneFileItem(String n, boolean isdir, int s, long t) {
			super();
			
			name = n;
			dir = isdir;
			size = s;
			tm = t;
			// Folders keep their raw name as the key, so only file names get the padded digits.
			sort_name = dir ? name : getSortName();
			
			
			if (isdir) {
				// The ".." entry gets the up icon and "UP" text; other folders get "DIR".
				icon = n.equalsIgnoreCase(PATH_UP) ? ICON_UP : ICON_DIR;
				if (n.equalsIgnoreCase(PATH_UP))
					info1 = "UP" ;
				else
					info1 = "DIR" ;
			} else {
				// getFileSufix returns a single space for a name with no dot, which matches no
				// branch and leaves ICON_UNK.
				String _ext = getFileSufix(name).toLowerCase();
	
				icon = ICON_UNK;
				if (("FB2".equalsIgnoreCase(_ext)) || ("fb3".equalsIgnoreCase(_ext))) { icon = ICON_BOOK;if (!isArchive) isCover = true; }
				else
				if (("HTML".equalsIgnoreCase(_ext)) || ("HTM".equalsIgnoreCase(_ext)) || ("SHTML".equalsIgnoreCase(_ext))) icon = ICON_BOOK;
				else
				if (("GZ".equalsIgnoreCase(_ext)) || ("GZIP".equalsIgnoreCase(_ext))) icon = ICON_BOOKZIP;
				else
				if ("FBZ".equalsIgnoreCase(_ext)) { icon = ICON_BOOKZIP;if (!isArchive) isCover = true; }
				else
				if (("EPUB".equalsIgnoreCase(_ext))) { icon = ICON_BOOK;if (!isArchive) isCover = true; }
				else
				if (("ODT".equalsIgnoreCase(_ext)) || ("SXW".equalsIgnoreCase(_ext)) || ("DOCX".equalsIgnoreCase(_ext)) || ("DOCM".equalsIgnoreCase(_ext))) icon = ICON_BOOK;
				else
				if (("TXT".equalsIgnoreCase(_ext))) icon = ICON_BOOK;
				else
				if (("PDB".equalsIgnoreCase(_ext))) icon = ICON_BOOK;
				else
				if (("CHM".equalsIgnoreCase(_ext))) icon = ICON_BOOK;
				else
				if (("PRC".equalsIgnoreCase(_ext)) || ("MOBI".equalsIgnoreCase(_ext)) || ("AZW".equalsIgnoreCase(_ext)) || ("AZW3".equalsIgnoreCase(_ext))) { icon = ICON_BOOK;if (!isArchive) isCover = true; }
				else
				if (("RTF".equalsIgnoreCase(_ext)) || ("TCR".equalsIgnoreCase(_ext)) || ("DOC".equalsIgnoreCase(_ext))) icon = ICON_BOOK;
				else
				if (("ZIP".equalsIgnoreCase(_ext))) {
					// A zip on disk gets the plain zip icon. Inside an archive, or when named
					// *.fb2.zip or *.fb3.zip, it gets the book-zip icon, and only the named forms
					// outside an archive are marked for a cover.
					icon = ICON_ZIP;
					if (isArchive) icon = ICON_BOOKZIP;
					if (name.toLowerCase().endsWith(".fb2.zip") || name.toLowerCase().endsWith(".fb3.zip")) {
						icon = ICON_BOOKZIP;
						if (!isArchive) isCover = true;
					}
				}
							
				// Size label: 2 MiB and up in whole megabytes by >>20, under 2048 bytes as raw
				// bytes, otherwise kilobytes by >>10. For example, 3,500,000 gives "fb2 3M",
				// 50,000 gives "fb2 48k" and 1,500 gives "fb2 1500".
				if (s >= (1024*1024*2)) info1 = _ext+" "+Integer.toString(s >> 20)+'M'; 
				else if (s < (2048)) info1 = _ext+" "+Integer.toString(s);
				else info1 = _ext+" "+Integer.toString(s >> 10)+'k';
				myTime.set(t);
				
				// Appends the modification date as two-digit year, month and day, after a comma.
				info1 += myTime.format(", %y-%m-%d");
			}
			
	        // Builds the same full-path form used by setOpenFileIntent: folder, "/" unless at
	        // root, then "zip name:archive folder/" inside an archive, then the name. For example,
	        // "/sdcard/Books", "a.zip", "/x" and "b.fb2" give "/sdcard/Books/a.zip:/x/b.fb2".
	        String _path = (Ndirectory);
	        if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
				_path += PATH_ROOT;
			
	        if (isArchive)
			{
				_path = _path + Nfilename0 + ":" + Adirectory;
				if (!PATH_ROOT.equalsIgnoreCase(Adirectory))
					_path += PATH_ROOT;
			}
			
			_path += name;

		    info0 = AlApp.main_DB.getLastTimeFile(_path);
		}
		
		@SuppressLint("DefaultLocale")
		public OneFileItem(String n, boolean isdir, int s, long t, boolean c) {
			this(n, isdir, s, t);
			
			utf8 = c;
		}
		
		/**
		 * Orders ".." first and folders before files. Then mSort decides: 2 is size ascending, 6
		 * is size descending, 1 is date ascending and 5 is date descending. Any other value,
		 * including 0, and any tie fall through to the case-insensitive compare of sort_name.
		 */
		public int compareTo(OneFileItem other) {
			
			if (dir) 
			{
				if (PATH_UP.equalsIgnoreCase(name))
					return -1;
				if (!other.dir)
					return -1;
			}	
			else
			{
				if (PATH_UP.equalsIgnoreCase(other.name))
					return 1;
				if (other.dir)
					return 1;
			}
			
			if (mSort == 2)
			{
				if (size > other.size) return +1;
				if (size < other.size) return -1;		
			}
			
			if (mSort == 6)
			{
				if (size > other.size) return -1;
				if (size < other.size) return +1;		
			}
			
			if (mSort == 1)
			{
				if (myTime.toMillis(true) > other.myTime.toMillis(true)) return +1;
				if (myTime.toMillis(true) < other.myTime.toMillis(true)) return -1;
			}
			
			if (mSort == 5)
			{
				if (myTime.toMillis(true) > other.myTime.toMillis(true)) return -1;
				if (myTime.toMillis(true) < other.myTime.toMillis(true)) return +1;
			}
			
			return this.sort_name.compareToIgnoreCase(other.sort_name);

		}
	}
	
	/**
	 * Row widgets cached on the recycled view's tag; imageView and textDescription0 come from
	 * CoverHolder and are what the cover loader is given.
	 */
	static class ViewHolder extends CoverHolder {
		public LinearLayout layoutBack;
		public TextView textMain;
		public TextView textGanre;
		public TextView textLastTime;
		public TextView textType;
		public LinearLayout linearLayout;
		public TextView  separator;
	}
	
	/**
	 * Grid adapter over the activity's arr_list. With a shelf background it pads the last row with
	 * empty cells, and it sizes every cell from the cover settings.
	 */
	public class FileAdapter extends BaseAdapter {

	    private LayoutInflater mInflater;
	    
	    /**
	     * Pixel heights measured once from the text-size preferences on the first sized cell
	     * outside the single-column plain-list mode, then reused for every later cell.
	     */
	    private int addonIamgeHeight = 0;
	    private int addonTextHeight = 0;
	    private int largeTextHeight = 0;
	    private int smallTextHeight = 0;

	    /**
	     * Count of real items, refreshed in getCount; getItem and getItemId use it to tell padding
	     * cells from real ones.
	     */
	    private int realCount;

		final AlReader3GridOpenFile activity;

	    public FileAdapter (AlReader3GridOpenFile activity, Context context) {
			super();
			this.activity = activity;
			mInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		}

        @Override
		public int getCount() {
        	// With a shelf background the count is rounded up to whole rows. For example, 7 items
        	// in 3 columns give 7 + 3 - 1 = 9 cells, and positions 7 and 8 become empty shelf
        	// cells.
        	int realCol = activity.mGrid.columnCount();
	        realCount = activity.arr_list.size();
	        if (activity.mBack != null) {
	        	if ((realCount % realCol) != 0)
	        		return realCount + realCol - (realCount % realCol); 
	        }

	        return realCount;
		}

        @Override
		public Object getItem(int position) {
	    	// Positions past the real items are padding cells and yield null; this relies on
	    	// getCount having set realCount.
	    	if (position >= realCount)
	    		return null;
	    	
			return activity.arr_list.get(position);
		}

        @Override
		public long getItemId(int position) {
	    	if (position >= realCount)
	    		return -1;

	    	return position;
		}
        
		/**
		 * Sets the image width, then the cell height. In a single-column list without a shelf the
		 * row wraps its content, with a minimum height of the cover or normal layer and a title of
		 * 2 lines. Otherwise the height and the title's line limit are computed from w and the
		 * measured text heights.
		 */
		private void setLayoutHeight(ViewHolder holder, int w, boolean full, int maxl, boolean cover) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
			lp.width = w;
			
			holder.imageView.setLayoutParams(lp);

			if ((activity.mBack == null) && (activity.mGrid.columnCount() == 1)) {
				holder.textMain.setMaxLines(2);

				holder.linearLayout.setMinimumHeight(cover ? activity.fullLayerHeight : activity.normalLayerHeight);

				lp = (LinearLayout.LayoutParams) holder.linearLayout.getLayoutParams();
				lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		
				holder.linearLayout.setLayoutParams(lp);	
		
				return;
			}

			if (addonIamgeHeight == 0) { //init once
				// Padding is 3 dp rounded to pixels and doubled. For example, density 2 gives
				// (int)6.5 = 6, so 12 px.
				addonIamgeHeight = (int) (3 * AlApp.main_metrics.density + 0.5f) * 2;
				addonTextHeight = (int) (3 * AlApp.main_metrics.density + 0.5f) * 2;
				Paint.FontMetrics _metrics = new Paint.FontMetrics();
				// Preference values are offsets: the title uses value + 22 dip and the small text
				// uses value + 15 dip, each no lower than 5.
				int ii0 = (PrefManager.getInt(R.string.key_text_size) + 22);
				if (ii0 < 5) ii0 = 5;
				holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP,ii0);
				holder.textMain.getPaint().getFontMetrics(_metrics);
				largeTextHeight += (int) (_metrics.bottom - _metrics.top + _metrics.leading + 0.5f);

				ii0 = (PrefManager.getInt(R.string.key_addon_size)+15);
				if (ii0 < 5) ii0 = 5;
				holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP,ii0);
				holder.textLastTime.getPaint().getFontMetrics(_metrics);
				smallTextHeight = (int) (_metrics.bottom - _metrics.top + _metrics.leading + 0.5f);
			}
			
			lp = (LinearLayout.LayoutParams) holder.linearLayout.getLayoutParams();

			lp.height = w;
			// With full set, the cell is 1.5 times the image width plus one padding; otherwise it
			// is the width plus two paddings. getView passes full as true, so w 200 with 12 px
			// padding gives 200 + 100 + 12 = 312.
			lp.height = ((full) ? (lp.height+(lp.height >> 1)) : (lp.height)) + (full ? addonIamgeHeight : (addonIamgeHeight*2));
			// The cell is never lower than one title line, maxl small lines and the padding, so
			// the text still fits when w is small.
			int minTextHeight = (addonTextHeight + largeTextHeight + smallTextHeight*maxl);
			if (minTextHeight > lp.height)
				lp.height = minTextHeight;
			// The title gets as many lines as fit in what remains after the small lines and
			// padding, each counted at 95% of a title line. For example, (312 - 30 - 12) / (40 ×
			// 0.95) = 7.1, so 7 lines.
			int xx = (int)((1.0f*lp.height -  smallTextHeight*maxl - addonTextHeight) / (largeTextHeight*(0.95f)));
			holder.textMain.setMaxLines(xx);
			holder.linearLayout.setLayoutParams(lp);
		}
	    
        @Override
		public View getView(int pos, View conv, ViewGroup parent) {

	        ViewHolder holder;
	            if (conv == null) {
	            	conv = mInflater.inflate(R.layout.activity_reader3_gridopenfile_row, null, true);

	                holder = new ViewHolder();

					holder.layoutBack = (LinearLayout) conv.findViewById(R.id.txt3_layout_back);
	                holder.textMain = (TextView) conv.findViewById(R.id.alert3_text_main);
	                holder.textLastTime = (TextView) conv.findViewById(R.id.alert3_text_lasttime);
					holder.textType = (TextView) conv.findViewById(R.id.alert3_text_type);
	                holder.textDescription0 = (TextView) conv.findViewById(R.id.alert3_text_descr);
	                holder.linearLayout = (LinearLayout) conv.findViewById(R.id.alert3_layout_holder);
	                holder.imageView  =  (ImageView) conv.findViewById(R.id.alert3_image);

	                holder.separator = (TextView) conv.findViewById(R.id.alert3_text_separator);

	                
	                conv.setTag(holder);
	            } else
	                holder = (ViewHolder) conv.getTag();


	            OneFileItem fileItem = (OneFileItem)getItem(pos);
	            	          

				APIWrap.setFilterImageView(holder.imageView);
				int w = useCover ? fullImageWidth : normalImageWidth;
				// With the real author shown, two small-text lines are reserved under the title
				// instead of one.
				int ml = useRealAuthor ? 2 : 1;
				setLayoutHeight(holder, w, true, ml, (fileItem != null) && (fileItem.isCover) && useCover);
				
				holder.separator.setVisibility(activity.mBack == null ? View.VISIBLE : View.GONE);
	                                
	            // Padding cells clear every field of the recycled view and keep only the shelf
	            // background.
	            if (fileItem == null) {
	            	 holder.textMain.setText(null);
	            	 holder.textLastTime.setText(null);
					 holder.textType.setText(null);
	            	 holder.textDescription0.setText(null);
	            	 
	            	 holder.imageView.setImageBitmap(null);
	            	 
					 if (activity.mBack != null)
						 holder.layoutBack.setBackgroundDrawable(activity.mBack);
					 else
						 holder.layoutBack.setBackgroundDrawable(null);
					 
					 // The image tag holds a book path only while a cover is requested for this
					 // cell; clearing it keeps a recycled view from carrying an old path.
					 holder.imageView.setTag(null);
					 
	            	 return conv;
	            }
	            
	  	      
				// The description line is hidden in position 0 and for items without a cover, and
				// shown otherwise only when the real author is on.
				if ((pos == 0) || (!fileItem.isCover))
					holder.textDescription0.setVisibility(View.GONE);
				else
					holder.textDescription0.setVisibility(useRealAuthor ? View.VISIBLE : View.GONE);
				
				if (fileItem.isCover) {
					// Covers are built from Ndirectory alone, since isCover is set only for items
					// listed outside an archive.
					String p = Ndirectory;
					if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
						p += PATH_ROOT;
					
					p += fileItem.name;
	
					holder.imageView.setTag(p);

					// The loader is called when covers or real authors are on; otherwise the type
					// icon is shown and the tag cleared.
					if (useCover || useRealAuthor)
				 		CoverManager.INSTANCE.loadBitmap(p, holder, fileItem.size, fileItem.tm, 1, useCover);
				 	else {
						holder.imageView.setTag(null);
				 		holder.imageView.setImageResource(fileItem.icon);
				 	}
				 }
				else {
		            holder.imageView.setTag(null);
					holder.imageView.setImageResource(fileItem.icon);
				}
		            
	            // Archive entry names go through AlCodeConvert.getZIPFileNameCP with the item's
	            // utf8 flag; file-system names are shown as they are.
	            if (isArchive)	    
	            	holder.textMain.setText(AlCodeConvert.getZIPFileNameCP(fileItem.name, fileItem.utf8));
	            else
	            	holder.textMain.setText(fileItem.name);
				
                holder.textLastTime.setText(fileItem.info0);
                holder.textType.setText(fileItem.info1);
			      
	            // Underline and bold are cleared first, because the view may be recycled. Then only
	            // the active row gets them back; on the white theme that is underline only.
	            int st = ~(!PrefManager.isNeedWhiteTheme() ? Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG : Paint.UNDERLINE_TEXT_FLAG);
	            int plainFlags = holder.textMain.getPaintFlags() & st;
	            holder.textMain.setPaintFlags((pos == active) ?  (plainFlags | (!PrefManager.isNeedWhiteTheme() ? Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG : Paint.UNDERLINE_TEXT_FLAG)) : plainFlags);

	            // A stored value of 0 leaves the text sizes as they are; other values get the same
	            // offsets and minimum as in setLayoutHeight.
	            int ii = PrefManager.getInt(R.string.key_text_size);
				
				if (ii != 0) {
					ii += 22;
					if (ii < 5) ii = 5;
					holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(ii));
				}

	            ii = PrefManager.getInt(R.string.key_addon_size);

	            if (ii != 0) {
	            	ii += 15;
					if (ii < 5) ii = 5;
	            	holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(ii));
					holder.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(ii));
					holder.textDescription0.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(ii));

				}

	            // The stored value is a percentage, so 110 stretches the text to 1.1 of its width;
	            // 90 leaves the scale unchanged.
	            ii = PrefManager.getInt(R.string.key_font_scalex);

	            if (ii != 90) {
	            	holder.textMain.setTextScaleX(ii/100f);
	            	holder.textLastTime.setTextScaleX(ii/100f);
	            	holder.textType.setTextScaleX(ii/100f);
					holder.textDescription0.setTextScaleX(ii/100f);
				}
				
				
				// The shelf drawable is set, or removed, on every real cell too, because views are
				// recycled between modes.
				if (activity.mBack != null)
					holder.layoutBack.setBackgroundDrawable(activity.mBack);
				else
					holder.layoutBack.setBackgroundDrawable(null);


				return conv;
	        }
	    } //FileAdapter
	                                     
	
	public AlReader3GridOpenFile() {
		super();
	}
	
	/**
	 * Request code that onActivityResult matches for the properties screen.
	 */
	public final static int REQUEST_FILEPROPERTY = 1;

	/**
	 * Extra key read as a boolean by readIntent, and sent as the file path to the properties
	 * screen.
	 */
	public final static String	COMM_LAST    = "LAST";
	public final static String	PATH_UP      = "..";
	public final static String  PATH_ROOT    = "/";
	
	public final static int ICON_NONE 	    = 0;
	public final static int ICON_DIR 	    = R.drawable.dir_mini;
	public final static int ICON_UNK 	    = R.drawable.unk_mini;
	public final static int ICON_BOOK 		= R.drawable.icon_book_mini;
	public final static int ICON_UP 	    = R.drawable.back_mini;
	public final static int ICON_ZIP 	    = R.drawable.unk_zip_mini;
	public final static int ICON_BOOKDEL 	= R.drawable.icon_del_mini;
	public final static int ICON_BOOKZIP 	= R.drawable.icon_zip_mini;
	public final static int ICON_BOOKMARK 	= R.drawable.favorites_mini;
		
	private AsyncTaskManager mAsyncTaskManager = null;
	
	private FileAdapter fileAdapter = null;

	boolean	isArchive = false;
	/**
	 * Index of the row holding, or leading to, the last opened book, highlighted in getView; -1
	 * means none.
	 */
	int		active = -1;
	
	/**
	 * Rows of the current listing; index 0 is ".." whenever initPath0 or reSort inserts it.
	 */
	ArrayList<OneFileItem>  arr_list = new ArrayList<OneFileItem>();
	
	BaseGridView mGrid = null;
	public static ListView lw;
	
	/**
	 * Returns the text after the last dot, for example "gz" for "a.tar.gz", or a single space when
	 * there is no dot.
	 */
	public static String getFileSufix(String fn) {
		int i      = fn.lastIndexOf(".");
		return  ((i != -1) ? fn.substring(i+1, fn.length()) : " ");
	}
	
	/**
	 * Matching is case-sensitive, so callers pass lower-cased names.
	 */
	public final static boolean isValidFileExt(String fn) {
		return 
			fn.endsWith(".fb2") 	||
			fn.endsWith(".zip") 	||
			fn.endsWith(".txt") 	||
			fn.endsWith(".html") 	||
			fn.endsWith(".shtml") 	||
			fn.endsWith(".htm") 	||
			fn.endsWith(".gz") 		||
			fn.endsWith(".epub")	||
			fn.endsWith(".odt")		||
			fn.endsWith(".doc")		||
			fn.endsWith(".sxw") 	||
			fn.endsWith(".docx") 	||
			fn.endsWith(".docm") 	||
			fn.endsWith(".gzip")	||
			fn.endsWith(".tcr")		||
			fn.endsWith(".pdb")		||
			fn.endsWith(".prc") 	||
			fn.endsWith(".mobi")	||
			fn.endsWith(".azw")		||		
			fn.endsWith(".azw3")	||
			fn.endsWith(".rtf")		||
			fn.endsWith(".fb3")		||
			fn.endsWith(".chm")		||
			fn.endsWith(".fbz")
		    ;	
	}

	/**
	 * Empties the rows and re-attaches the adapter so the grid drops the old cells before a new
	 * listing.
	 */
	private void 	emptyList() {
		arr_list.clear();
		mGrid.setAdapter(fileAdapter);
		fileAdapter.notifyDataSetChanged();
	}

    boolean useRealAuthor = false;
    boolean useCover = false;
    int normalLayerHeight = 0;
    int fullLayerHeight = 0;
    int normalImageWidth = 0;
    int fullImageWidth = 0;
    /**
     * Sort code read by compareTo: 0 name, 1 date ascending, 5 date descending, 2 size ascending,
     * 6 size descending.
     */
    int mSort;
    /**
     * Full path of the item whose properties screen is open; onActivityResult falls back to it.
     */
    private String resultForPropertyFile = null;
    
	/**
	 * Current file-system folder, kept without a trailing slash except for the root "/".
	 */
	String Ndirectory = null;
    /**
     * Path of the last opened book, cut before any ":" archive part; initPath0 uses it to set
     * active.
     */
    private String lastFileName = null;
	/**
	 * Folder inside the open archive, starting with "/"; Nfilename0 holds the archive's name while
	 * isArchive is set.
	 */
	String Adirectory = null;
	String Nfilename0 = null;
	private String Afilename0 = null;
	/**
	 * Returns the last path segment when the entry lies directly in Adirectory, else null. With
	 * Adirectory "/x", "/x/b.fb2" gives "b.fb2", while "/x/y/c.fb2" and "/xy/c.fb2" fail the
	 * slash-position test and "/xa.fb2" fails the prefix test.
	 */
	private String getArchiveValidName(String fn) {
		int len = Adirectory.length();
		int z = fn.lastIndexOf('/');
		if (z > len)
			return null;
		
		String tmp = Adirectory.length() > 1 ? (Adirectory + PATH_ROOT) : Adirectory;
		if (!fn.startsWith(tmp))
			return null;
		
		if (fn.contentEquals(Adirectory))
			return null;
		return fn.substring(fn.lastIndexOf('/')+1);
	}
	
	/**
	 * Returns false only at the file-system root outside an archive, so Back can take its default
	 * action. In any other state row 0 is "..", and it is opened like a folder click.
	 */
	private boolean goUpDir() {
		if (!isArchive) {
			if (Ndirectory.contentEquals("/"))
				return false;
		}
		OneFileItem fileItem  = (OneFileItem) fileAdapter.getItem(0);
		initPath0(fileItem.name, fileItem.dir, fileItem.size);
		return true;
	}
	
	private boolean showShelf = false;
	/**
	 * Shelf background used by the adapter; null when the shelf is off.
	 */
	Drawable  mBack = null;

	/**
	 * Marks the sort item, one of submenu items 0-3 by numCol, item 4 for the shelf and item 5 for
	 * the inverse of useRealAuthor. Does nothing until the options menu exists.
	 */
	private void setCheckedMenu() {
		if (mMenu3 != null) {
			Menu item = mMenu3.getItem(0).getSubMenu();
			
			if (item != null) {
				switch (mSort) {
				case 0: 
					mMenu3.findItem(R.id.reader_gridopenfile_sort_name).setChecked(true);
					break;
					
				case 5: 
					mMenu3.findItem(R.id.reader_gridopenfile_sort_date_up).setChecked(true);
					break;
					
				case 1: 
					mMenu3.findItem(R.id.reader_gridopenfile_sort_date).setChecked(true);
					break;

				case 6: 
					mMenu3.findItem(R.id.reader_gridopenfile_sort_size_down).setChecked(true);
					break;
					
				case 2: 
					mMenu3.findItem(R.id.reader_gridopenfile_sort_size).setChecked(true);
					break;
				}
				
				switch(numCol) {
				case 0:
					item.getItem(0).setChecked(true);
					break;

				case 1:
					item.getItem(1).setChecked(true);
					break;
					
				case 2:
					item.getItem(2).setChecked(true);
					break;

				case 3:
					item.getItem(3).setChecked(true);
					break;
				}

				item.getItem(4).setChecked(showShelf);
				item.getItem(5).setChecked(!useRealAuthor);
			}
		}
	}

	/**
	 * Non-touch devices get one column. numCol 1 and 2 are fixed columns, 3 auto-fits columns 8
	 * button sizes wide, and 0 or any other value auto-fits columns 5 button sizes wide.
	 */
	private void setColumnCount() {
		if (!AlApp.is_touch) {
			mGrid.setNumColumns(1);
		} else {
			switch (numCol) {
			case 1: mGrid.setNumColumns(1);break;

			case 2: mGrid.setNumColumns(2);break;
			

			case 3: 			
				mGrid.setColumnWidth(AlApp.ourInstance.button_size * 8);
				mGrid.setNumColumns(GridView.AUTO_FIT);
				break;

			default:
			case 0: 
				
				mGrid.setColumnWidth(AlApp.ourInstance.button_size * 5);
				mGrid.setNumColumns(GridView.AUTO_FIT);
				break;
			}

		}

		setCheckedMenu();
	}
	
	/**
	 * Loads a user nine-patch shelf image from "OReader/bookshelf.9.png" under the root folder
	 * preference, and falls back to the built-in dark shelf when the file is missing, unreadable
	 * or without a nine-patch chunk. Shelf off leaves mBack null.
	 */
	private void reloadBack() {
		
		mBack = null;
		if (showShelf) {
			File file = new File(PrefManager.getString(R.string.DIR_ROOT)+"OReader/bookshelf.9.png");
	
	        try{
		        if (file.exists() && file.canRead()) {
		        	Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			
		            if (bmp != null) {
		            	// getNinePatchChunk returns null for a bitmap without compiled nine-patch
		            	// data, so a plain PNG goes to the built-in shelf.
		            	byte[] np_data = bmp.getNinePatchChunk();
		            	if (np_data != null) {
			                NinePathChunk npc = NinePathChunk.deserialize(np_data);
		
			                Rect mPaddings = npc.mPaddings;
			                if (npc != null && mPaddings != null) {
				                mBack = new NinePatchDrawable(AlApp.main_resource, bmp, np_data, npc.mPaddings, null);
			                }
			            }
		            }
		        }
	        } catch (Exception e) {
	        	// Any decode failure falls back to the built-in shelf below.
	        	mBack = null;	
	        }
	        
	        if (mBack == null)
	        	mBack = AlApp.main_resource.getDrawable(R.drawable.shelf_back_dark);
		}
		
		setCheckedMenu();
		mGrid.invalidateViews();
	}

	/**
	 * Only an intent whose COMM_LAST extra is true reloads the settings and the starting folder.
	 */
	private void readIntent(Intent intent) {
    	boolean fromLast = false;
    	
    	try {
    		if (intent != null) {
    	    	Bundle b = intent.getExtras();
    	    	if (b != null) { 
    		    	Boolean o = b.getBoolean(COMM_LAST);
    		    	
    		    	if ((o != null) && (o == true)) {
    		    		fromLast = true;
    		    		isArchive = false;
    		    	}
    	    	}
    	    	
    	    	// The extra is removed from the intent object itself, so the later onStart calls
    	    	// that re-read getIntent() do not reset the browser.
    	    	intent.removeExtra(COMM_LAST);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		
    	
		if (fromLast) {
			
			// The cover preference picks the placeholder drawable; a value outside 0-3 leaves
			// useCover unchanged.
			switch (PrefManager.isCoverShow()) {
			case 0:
				useCover = false;
                CoverManager.INSTANCE.setPlaceholder(ICON_BOOK, false);
				break;
			case 1:
				useCover = true;
                CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.no_book_cover : R.drawable.no_book_cover1, true);
				break;
			case 2:
				useCover = true;
                CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.no_book_cover_brown : R.drawable.no_book_cover, true);
				break;
			case 3:
				useCover = true;
                CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.no_book_cover2 : R.drawable.no_book_cover_brown, true);
				break;
			}


            // Row heights are the cover heights plus 3 dp of padding on each side.
            normalLayerHeight = (AlApp.ourInstance.getCoverHeightNormal() + (int)(3*2*AlApp.main_metrics.density+0.5f));
            fullLayerHeight = (AlApp.ourInstance.getCoverHeightFull() + (int)(3*2*AlApp.main_metrics.density+0.5f));

            normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
            fullImageWidth = AlApp.ourInstance.getCoverWidthFull();
            
            // key_view_mode bits: 0x20000 clear means real author on, 0x4000 clear means shelf on,
            // and bits 12-13 hold numCol. Bits 20-22 of READER_CRISIS_INTEGER hold mSort; onPause
            // writes the same layout back.
            useRealAuthor = (PrefManager.getInt(R.string.key_view_mode) & 0x20000) == 0;
            mSort = (PrefManager.getInt(R.string.READER_CRISIS_INTEGER) >> 20) & 7;
            showShelf = (PrefManager.getInt(R.string.key_view_mode) & 0x4000) == 0;
            
            if (PrefManager.isNeedWhiteTheme())
            	showShelf = false;
            
            numCol = (PrefManager.getInt(R.string.key_view_mode) >> 12) & 3;
            
            if (!AlApp.is_touch)
            	numCol = 1;
            
            reloadBack();

	        setColumnCount();

	        // Starts from the folder of the last opened book.
	        initPath0(null, true, 0);
		}
	}
	
	private Menu mMenu3;
	
	/**
	 * Called when the activity is starting.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme is applied before super.onCreate so the window is built with it.
    	APIWrap.setWhiteTheme(this);

    	super.onCreate(savedInstanceState);

    	APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.activity_reader3_gridopenfile, true);

        mGrid = (BaseGridView) findViewById(R.id.activity_reader_gridopenfile_bookslist);

        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
        	@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				myListItemClick(parent, view, position, id);
			}
        });

        mGrid.setFocusableInTouchMode(true);
		registerForContextMenu(mGrid);

        // Hands the manager the object retained across a configuration change, if any, so a
        // running archive scan can still report to this activity.
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
    
        // The adapter is attached later by emptyList and initPath0, which readIntent reaches from
        // onStart.
        fileAdapter = new FileAdapter(this,  this);
        
    } // onCreate
 
    private static final int CM_DELETE_ID = 1;
    private static final int CM_PROPERTY_ID = 2;
    private static final int CM_ADDLIBRARY_ID = 3;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        
    	super.onCreateContextMenu(menu, v, menuInfo);

    	// Key-driven menus have no menuInfo, so the grid's selected position is used instead.
    	int pos;
    	if (menuInfo != null) 
    		pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
    	else
    		pos = mGrid.getSelectedItemPosition();
    	
    	if (pos == -1) return;
    	
    	OneFileItem fileItem = (OneFileItem) fileAdapter.getItem(pos);
    	if (fileItem == null)
    		return;
    			
    	boolean added = false;
    	
    	// Files get Properties, folders outside an archive get Add to library, and every item
    	// except ".." outside an archive gets Delete; the header is set only when some entry was
    	// added.
    	if (!fileItem.dir) {
    		menu.add(0, CM_PROPERTY_ID, 0, AlApp.main_resource.getString(R.string.contextmenu_prop));
    		added = true;
    	}
    	
    	if (fileItem.dir && !isArchive) {
    		menu.add(0, CM_ADDLIBRARY_ID, 0, AlApp.main_resource.getString(R.string.contextmenu_addlibrary));
    		added = true;
    	}

    	if (!isArchive && !PATH_UP.equalsIgnoreCase(fileItem.name)) {
    		menu.add(0, CM_DELETE_ID, 0, AlApp.main_resource.getString(R.string.contextmenu_delete));
    		added = true;
    	}
    	
    	
    	if (added)
    		menu.setHeaderTitle(R.string.contextmenu_file);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

         int pos;
         if (info != null)
        	 pos = info.position;
         else
        	 pos = mGrid.getSelectedItemPosition();

         // Padding cells give null here and are ignored.
         OneFileItem fileItem = (OneFileItem) mGrid.getItemAtPosition(pos);
     	 if (fileItem == null) return true;
         
         if (item.getItemId() == CM_DELETE_ID) {

	         fileItem = arr_list.get(pos);
	         String p = fileItem.name;
	         if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
	 			p = PATH_ROOT+p;

	         // The deleted path is the current folder joined with the name, with no doubled slash
	         // at the root.
	         String fn = Ndirectory+p;
	         File f = new File(fn);

	         boolean err = true;
	         String open = AlApp.ourInstance.getOpenFileName();
	         
	         // the file currently opened in the reader, or the folder or archive holding it, is never deleted
	         if (f.canWrite() && (open == null || !(open.equals(fn) || open.startsWith(fn + PATH_ROOT) || open.startsWith(fn + ":"))))
	        	 err = !f.delete();
	         
	         if (err)
	        	 Toast.makeText(this, AlApp.main_resource.getString(R.string.toast_nodelete), Toast.LENGTH_SHORT).show();
	         
	         // Relists the current folder without resetting it, so the deleted item disappears.
	         initPath0(null, false, 0);
	         
	         return true;
         }

         if (item.getItemId() == CM_PROPERTY_ID) {
        	 // The path has the same form as the one built in OneFileItem, archive part included.
        	 resultForPropertyFile = Ndirectory;
        	 if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
        		 resultForPropertyFile += PATH_ROOT;
        	 
        	
        	if (isArchive)
        	{
        		resultForPropertyFile += (Nfilename0 + ":" + Adirectory);
        		if (!PATH_ROOT.equalsIgnoreCase(Adirectory))
        			resultForPropertyFile += PATH_ROOT;
        	}
        	 
        	 
        	 resultForPropertyFile += arr_list.get(pos).name;

        	 Intent intent = new Intent(AlReader3GridOpenFile.this, AlReader3Properties.class);
        	 intent.putExtra(COMM_LAST, resultForPropertyFile);
        	 startActivityForResult(intent, REQUEST_FILEPROPERTY);
         } else if (item.getItemId() == CM_ADDLIBRARY_ID) {
			 	 String fn0 = Ndirectory;
	        	 if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
	        		 fn0 += PATH_ROOT;

	        	 // Stores the folder's full path under pref_path_cache and confirms with a toast.
	        	 PrefManager.setString(R.string.pref_path_cache, (fn0+arr_list.get(pos).name));
	        	 Toast.makeText(this, R.string.toast_file_saved, Toast.LENGTH_SHORT).show();
         }

         return super.onContextItemSelected(item);
    }
	
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) 
	{
		// On success the caller gets the FILE path returned by the properties screen or, without
		// one, the path that was shown; onProperty is true because both are already full paths.
		if (reqCode == REQUEST_FILEPROPERTY) 
		{
			if ((resultForPropertyFile != null) && (resultCode == Activity.RESULT_OK))
			{			
				String fn = null;
				if (data != null) {
					Bundle bd = data.getExtras();

					fn = bd.getString("FILE");
				}

				if (fn != null)
					setOpenFileIntent(fn, true);
				else
					setOpenFileIntent(resultForPropertyFile, true);
			}
		}
	}
    
    /**
     * Moves one level up and remembers the level just left so initPath0 can select it. At the
     * archive root it leaves the archive, and Nfilename0 still names the zip. For example,
     * "/sdcard/Books" becomes "/sdcard" with "Books" remembered, "/sdcard" becomes "/" with
     * "sdcard", and "/x" in an archive becomes "/" with nothing remembered.
     */
    public void getUP() {
		if (isArchive)
		{
			if (Adirectory.equalsIgnoreCase(PATH_ROOT)) {
				isArchive = false;
			}
			else
			{
				int z = Adirectory.lastIndexOf(PATH_ROOT);
		        if (z > 0)
		        {				
		        	Afilename0 = Adirectory.substring(z + 1, Adirectory.length()); 

		        	Adirectory = Adirectory.substring(0, z);

					// A remembered name like "a.zip:" loses its ":" part so it matches a row name.
					z = Afilename0.lastIndexOf(":");
					if (z != -1)
						Afilename0 = Afilename0.substring(0, z);
		        }
		        else {
		        	Adirectory = PATH_ROOT;
		        	Afilename0 = null;
		        }
			}
	        
	    }
	    else
		{
	    	int  z1 = Ndirectory.lastIndexOf(PATH_ROOT);
	    	if (z1 <= 0) {
	    		Nfilename0 = null;
	    		if (Ndirectory.length() > 1)
	    			Nfilename0 = Ndirectory.substring(1, Ndirectory.length());
	    		Ndirectory = PATH_ROOT;
	    	}
	    	else {
	    		Nfilename0 = Ndirectory.substring(z1+1, Ndirectory.length()); 
				Ndirectory = Ndirectory.substring(0, z1);
				
				z1 = Nfilename0.lastIndexOf(":");
				if (z1 != -1)
					Nfilename0 = Nfilename0.substring(0, z1);
	        }
	    }
	}
    
		/**
		 * aname null relists; with flag it first resets to the archive root, or to the last book's
		 * folder outside an archive. A name with flag false is a file click: a zip outside an
		 * archive is scanned, anything else is returned to the caller. A name with flag true
		 * enters that folder, or goes up for "..". Then the list is normalized, filled, sorted,
		 * and ".." and the selection are set.
		 */
		public void initPath0(String aname, boolean flag, int fsize) {
   	if (aname == null) {
		    emptyList();

            if (flag) {
                if (isArchive) {
                    // add the intermediate folders of the archive entries that are not listed themselves
                    StringBuilder t = new StringBuilder();
                    int start = AlApp.zipList.size();
                    for (int i = 0; i < start; i++) {
                        AlFileList entry = AlApp.zipList.get(i);

                        t.setLength(0);
                        t.append(entry.fName);

                        while (true) {
                            int s = t.toString().lastIndexOf('/');

                            if (s <= 0) break;

                            boolean add = true;

                            t.setLength(s);
                            for (int j = start; j < AlApp.zipList.size(); j++) {
                                if (AlApp.zipList.get(j).fName.contentEquals(t.substring(0, s))) {
                                    add = false;
                                    break;
                                }
                            }

                            if (add)
                                AlApp.zipList.add(AlFileList.addListRec(t.substring(0, s), 0, 0, 0, 0, 0L, entry.fFlag));

                        }
                    }
                    Adirectory = PATH_ROOT;
                } else {
                    Ndirectory = null;
                    int lastID = AlApp.main_DB.getLastBookID();
                    lastFileName = null;

                    if (lastID != -1) {
                        Ndirectory = AlApp.main_DB.getBookInfo1(lastID).fullName;
                        int z0 = Ndirectory.indexOf(':');
                        lastFileName = (z0 != -1) ? Ndirectory.substring(0, z0) : Ndirectory;
                    }
			    }
		    }
		} else {
            if (!flag) {
                if (!isArchive && aname.toLowerCase().endsWith(".zip")) {
                    AlApp.zipList.clear();
                    Nfilename0 = aname;

                    StringBuilder temp = new StringBuilder(PATH_ROOT.equalsIgnoreCase(Ndirectory) ? Ndirectory : (Ndirectory + PATH_ROOT));
                    temp.append(aname);

                    // Archives under 4 MiB are scanned on the UI thread and handled at once
                    // through onTaskComplete(null); larger ones go to a background task that calls
                    // onTaskComplete when done.
                    if (fsize < (4*1024*1024)) {
                        AlApp.main_book.scanZIP(temp.toString());
                        onTaskComplete(null);
                    }
                    else {
                        mAsyncTaskManager.setupTask(new Task(23), temp.toString());
                    }
                }
                else {
                    // Any other file, including an entry inside an archive, is returned to the
                    // caller as a full path.
                    setOpenFileIntent(aname, false);
                    finish();
                }

                return;
            }
            emptyList();

            if (PATH_UP.equalsIgnoreCase(aname)) {
                getUP();
            } else {
                if (isArchive) {
                    if (!PATH_ROOT.equalsIgnoreCase(Adirectory))
                        Adirectory += PATH_ROOT;
                    Adirectory += aname;
                    Afilename0 = null;
                } else {
                    if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
                        Ndirectory += PATH_ROOT;

                    Ndirectory += aname;
                    Nfilename0 = null;
                }
            }
        }

   	    if (!isArchive) {
			// A missing or relative folder falls back to the root, and a trailing slash is
			// removed.
			if ((Ndirectory == null) || (Ndirectory.length() <= 0) || (Ndirectory.charAt(0) != '/'))
	    		Ndirectory = PATH_ROOT;
			
			if ((Ndirectory.length() > 1) && (Ndirectory.charAt(Ndirectory.length()-1) == '/')) {
				Ndirectory = Ndirectory.substring(0, Ndirectory.length()-1);
			}
	    	

	    	// Climbs until an existing folder or the root. For "/sdcard/Books/a.zip:/x/b.fb2" it
	    	// passes "/sdcard/Books/a.zip:/x" and then "/sdcard/Books", with "a.zip" left in
	    	// Nfilename0 so the archive gets selected.
	    	while (true) {
		    	if (Ndirectory.length() <= 1)  
		    		break;
			    	
		    	File f = new File(Ndirectory);
		    	if (f.exists() && f.isDirectory()) 
		    		break;
			    	
		    	getUP();
	    	}
	    	setTitle(Ndirectory);
	    	
	    	try {
			File file = new File(Ndirectory);
			// the filter fills arr_list itself and never accepts anything
			file.listFiles (new FilenameFilter() {
				public boolean accept(File dir, String name0) {
					// Listing stops adding once more than 2048 rows exist. Hidden and unreadable
					// names are skipped, folder entries named ".." are skipped, and files need a
					// book extension.
					if (arr_list.size() > 2048)
						return false;
					
					if (name0.startsWith(".")) 
						return false;
					
					File f = new File(dir+"/"+name0);
					if (!f.canRead())
						return false;

					String lowerName = name0.toLowerCase();
					int fsize = (int)f.length();
					if (f.isDirectory()) {
						if (name0.equalsIgnoreCase(PATH_UP)) 
							return false;
					} else {
						if (!isValidFileExt(lowerName))
							return false;	
					}
					
				
					arr_list.add(new OneFileItem(name0,
												 f.isDirectory(), fsize, f.lastModified()));
					return false;
				}
				});
			
			} catch (Exception e) {e.printStackTrace();}

    	} else {
  			// Normalized the same way as Ndirectory; the title shows the decoded archive path.
  			if ((Adirectory == null) || (Adirectory.length() <= 0) || (Adirectory.charAt(0) != '/'))
	    		Adirectory = PATH_ROOT;
			
			if ((Adirectory.length() > 1) && (Adirectory.charAt(Adirectory.length()-1) == '/')) {
				Adirectory = Adirectory.substring(0, Adirectory.length()-1);
			}
  			
  		  setTitle("zip:" + AlCodeConvert.getZIPFileNameCP(Adirectory, false));
	    	
	    	for (int i = 0; i < AlApp.zipList.size(); i++) {
	    		AlFileList entry = AlApp.zipList.get(i);

	    		String aname0 = getArchiveValidName(entry.fName);
	    		if ((aname0 != null) && (arr_list.size() < 2048)) {
	    			// Entries with zero size and zero position are listed as folders; flag bit
	    			// 0x0800 is passed as the item's utf8 value.
	    			arr_list.add(new OneFileItem(aname0, ((entry.fUSize == 0) && (entry.fPosition == 0)), entry.fUSize, entry.fTime, (entry.fFlag & 0x0800) != 0));
	    		}
	    	}
	    }
	    	
		// Sorting happens before ".." is inserted, so it stays at index 0.
		Collections.sort(arr_list);

   	    // Inside an archive ".." is added even at its root, because going up from there leaves the
   	    // archive.
   	    if (isArchive)
			arr_list.add(0, new OneFileItem(PATH_UP, true, 0, 0));
	    else
		{
			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
				arr_list.add(0, new OneFileItem(PATH_UP, true, 0, 0));
		}
		
		mGrid.setAdapter(fileAdapter);

		active = -1;

   	    // Inside an archive only the remembered entry is selected; no row is highlighted as
   	    // active.
   	    if (isArchive) {
			if (Afilename0 != null) {
				for (int i = 0; i < arr_list.size(); i++)
					if (Afilename0.equalsIgnoreCase(arr_list.get(i).name)) {
						mGrid.setSelection(i);
						break;
					}
			}
			fileAdapter.notifyDataSetChanged();
			return;
		}
		
		// The active row is a folder whose path is a prefix of the last book's path, or the file
		// itself. For example, "/sdcard/Books/a.zip" in "/sdcard" marks "Books".
		if (lastFileName != null && lastFileName.startsWith(Ndirectory)) {
			for(int i = 0; i < arr_list.size(); i++) {
				OneFileItem item = arr_list.get(i);

				if (item.dir)
					{
					if (!lastFileName.startsWith((PATH_ROOT.equalsIgnoreCase(Ndirectory)? PATH_ROOT : (Ndirectory + PATH_ROOT)) +
							item.name + PATH_ROOT)) continue;
				} else
					if (!lastFileName.equalsIgnoreCase((PATH_ROOT.equalsIgnoreCase(Ndirectory)? PATH_ROOT : (Ndirectory + PATH_ROOT)) +
							item.name)) continue;


				active = i;
				break;
			}
		}

    	// Selects the folder just left or the entry named during the climb.
    	if (Nfilename0 != null) {
			for (int i = 0; i < arr_list.size(); i++)
				if (Nfilename0.equalsIgnoreCase(arr_list.get(i).name)) {
					mGrid.setSelection(i);
					break;
				}
    	}

       	fileAdapter.notifyDataSetChanged();
	}

	public void	myListItemClick(AdapterView<?> lw, View v, int position,
			long id) {
		// Padding cells give null and do nothing.
		OneFileItem fileItem = (OneFileItem) fileAdapter.getItem(position);

		if (fileItem != null)
			initPath0(fileItem.name, fileItem.dir, fileItem.size);
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On non-touch devices left and right are swallowed here and open the context menu on key
		// up.
		if (!AlApp.is_touch) {
		 switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				return true;
			}
		}
    	
		// With bit 0x800 set, Back is swallowed on key down when going up is possible, so onKeyUp
		// can do it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) &&
		   ((PrefManager.getInt(R.string.key_view_mode) & 0x800) != 0)) 
			{
				if (isArchive || (!Ndirectory.contentEquals("/"))) 
					return true;
			}
    	
        return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!AlApp.is_touch) {
			 switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_LEFT:				
					openContextMenu(mGrid);
					return true;
				}
		}

    	
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
		   ((PrefManager.getInt(R.string.key_view_mode) & 0x800) != 0)) {
			// At the file-system root goUpDir returns false and Back takes its default action.
			if (goUpDir()) {
				return true;
			}
    	}	
        
        return super.onKeyUp(keyCode, event);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // A delivered intent with COMM_LAST resets the browser the same way a new start does.
        readIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
		readIntent(getIntent());
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

       MenuInflater i = getMenuInflater();
       i.inflate(R.menu.reader3_gridopenfile, menu);
       APIWrap.setMenuColor(menu);
       
       // Kept so setCheckedMenu and setCustomVisibleMenu can reach the menu later.
       mMenu3 = menu;
       setCustomVisibleMenu();
       
       return true;
    }

    /**
     * Column mode: 0 auto, 1 and 2 fixed columns, 3 bars; see setColumnCount.
     */
    private int numCol = 0;

   @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   
	    	
        switch (item.getItemId()) {
        
        		// These items end the activity with their own result codes and no FILE extra.
        		case R.id.reader_gridopenfile_sort_zipuri: setResult(102); 
        				  finish(); 
        				  break;       				  
        				  
        		case R.id.reader_gridopenfile_sort_zipusr: setResult(101); 
        				  finish(); 
        				  break;
        				  
        		case R.id.reader_gridopenfile_sort_zipgoogle: setResult(103); 
        				  finish(); 
        				  break;
        				  
        		case R.id.reader_gridopenfile_sort_zipx: setResult(104); 
        				  finish(); 
        				  break;
        				  
        		case R.id.reader_gridopenfile_sort_zipfree: setResult(105); 
        				  finish(); 
        				  break;
        				  
        case R.id.reader_gridopenfile_select: setResult(1); 
        				  finish(); 
        				  break;
        

        case R.id.reader_gridopenfile_quit: finish(); break;
        
        case R.id.reader_gridopenfile_1col: numCol = 1; setColumnCount(); break;
        case R.id.reader_gridopenfile_2col: numCol = 2; setColumnCount(); break;
        case R.id.reader_gridopenfile_auto: numCol = 0; setColumnCount(); break;
        case R.id.reader_gridopenfile_bars: numCol = 3; setColumnCount(); break;
        
        // Each sort item sets its mSort code, re-sorts the current rows and updates the checks.
        case R.id.reader_gridopenfile_sort_size: 
        	mSort = 2;
        	reSort();
        	break;

        case R.id.reader_gridopenfile_sort_name: 
        	mSort = 0;
        	reSort();
        	break;

        case R.id.reader_gridopenfile_sort_date_up:
        	mSort = 5;
        	reSort();
        	break;
        case R.id.reader_gridopenfile_sort_date: 
        	mSort = 1;
        	reSort();
        	break;

        case R.id.reader_gridopenfile_sort_size_down: 
        	mSort = 6;
        	reSort();
        	break;
        	
        // Toggling the shelf reloads the background, which redraws the cells and updates the menu
        // check.
        case R.id.reader_gridopenfile_shelf:
        	showShelf = !showShelf;
        	reloadBack();
        	break;
        	
        case R.id.reader_gridopenfile_up:
        	goUpDir();
        	break;
        	
        case R.id.reader_gridopenfile_normalauthor:
        	// reloadBack is reused to redraw the cells and refresh the checks.
        	useRealAuthor = !useRealAuthor;
        	reloadBack();
        	break;
        	
        default:
        	return false;
        }
        
           
	    return true;
    }
   
	public void reSort() {
		// Removes row 0 under the same condition initPath0 uses to insert "..", sorts, then puts
		// it back.
		if (isArchive || !PATH_ROOT.equalsIgnoreCase(Ndirectory)) arr_list.remove(0);
		Collections.sort(arr_list);
		if (isArchive) {
			arr_list.add(0, new OneFileItem(PATH_UP, true, 0, 0));
		} else
		{
			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
				arr_list.add(0, new OneFileItem(PATH_UP, true, 0, 0));
		}
		
		mGrid.setAdapter(fileAdapter);

   	    if (isArchive) {
			if (Afilename0 != null) {
				for (int i = 0; i < arr_list.size(); i++)
					if (Afilename0.equalsIgnoreCase(arr_list.get(i).name)) {
						mGrid.setSelection(i);
						fileAdapter.notifyDataSetChanged();
						setCheckedMenu();
						return;
					}
			}
			fileAdapter.notifyDataSetChanged();
			setCheckedMenu();
			return;
		}
		
    	if (Nfilename0 != null) {
			for (int i = 0; i < arr_list.size(); i++)
				if (Nfilename0.equalsIgnoreCase(arr_list.get(i).name)) {
					mGrid.setSelection(i);
					break;
				}
    	}
    	
    	fileAdapter.notifyDataSetChanged();
		setCheckedMenu();
    }
   
	private void setCustomVisibleMenu() {
		if (mMenu3 != null) {
			
			// With bit 0x800 set, item 1 is shown and item 2 hidden; otherwise the reverse.
			// Non-touch devices hide item 0, and the white theme hides submenu item 4, the shelf.
			if ((PrefManager.getInt(R.string.key_view_mode) & 0x800) != 0) {
				mMenu3.getItem(1).setVisible(true);
				mMenu3.getItem(2).setVisible(false);
			} else {
				mMenu3.getItem(2).setVisible(true);
				mMenu3.getItem(1).setVisible(false);
			}
			
			if (!AlApp.is_touch)
				mMenu3.getItem(0).setVisible(false);
			
			if (PrefManager.isNeedWhiteTheme()) {
				try {
					mMenu3.getItem(0).getSubMenu().getItem(4).setVisible(false);	
				} catch (Exception e) {};
			}
		}
   
			setCheckedMenu();
	}
    
    @Override
	public void onResume() {
		super.onResume();
		
		// Updates the menu when returning, since preferences may have changed meanwhile.
		APIWrap.setOnResume(this, true);
		setCustomVisibleMenu();
	}
	
    @Override
	public void onPause() {
    	int z = PrefManager.getInt(R.string.key_view_mode);
    	// Clears bits 12-14 and 17, then packs numCol, shelf-off and author-off. For example,
    	// numCol 2 with both on stores only 0x2000. mSort goes to bits 20-22, so 5 becomes
    	// 0x500000.
    	z &= ~0x00027000;
    	z |= (numCol << 12);
    	if (!showShelf)
    		z |= 0x4000; 
    	
   		z |= (!useRealAuthor) ? 0x20000 : 0;
    	PrefManager.setInt(R.string.key_view_mode, z);
    	int y = PrefManager.getInt(R.string.READER_CRISIS_INTEGER);
    	y &= ~0x00700000;
    	y |= (mSort << 20);
    	PrefManager.setInt(R.string.READER_CRISIS_INTEGER, y);
		
        // Persists the preferences before the activity may be stopped.
        PrefManager.write_all();
	    
	    super.onPause();
	    
	    System.gc();
	}
	
	@Override
	public void onTaskComplete(Task task) {
        StringBuilder newtemp = new StringBuilder();

        // Drops entries without a book extension, folder records included; initPath0 rebuilds
        // folders from the remaining file paths.
        for (int i= AlApp.zipList.size()-1; i>=0; i--) {
            newtemp.setLength(0);
            newtemp.append(AlApp.zipList.get(i).fName);
            if (!AlReader3GridOpenFile.isValidFileExt(newtemp.toString().toLowerCase()))
                AlApp.zipList.remove(i);
        }

        if (AlApp.zipList.size() == 0) {
            Toast.makeText(this, AlApp.main_resource.getString(R.string.error_no_book_in_zip), Toast.LENGTH_SHORT).show();
            return;
        }

        // A single book is opened directly; the returned path is the zip file itself, since
        // isArchive is still false.
        if (AlApp.zipList.size() == 1) {
            setOpenFileIntent(Nfilename0, false);
            return;
        }

		// Several books switch into archive mode, starting from the archive root.
		isArchive = true;
		initPath0(null, true, 0);
	}
	
	private void setOpenFileIntent(String aname, boolean onProperty) {

		Intent intent = new Intent();
		
		// Names from a listing are joined to the current path, archive part included; property
		// paths arrive already full.
		if (!onProperty) {
			String p = Ndirectory;
			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
				p += PATH_ROOT;
			
			if (isArchive)
			{
				p += (Nfilename0 + ":" + Adirectory);
				if (!PATH_ROOT.equalsIgnoreCase(Adirectory))
					p += PATH_ROOT;
			}
			
			aname = p + aname;
				
		}
		
		intent.putExtra("FILE", aname);
		
		setResult(RESULT_OK, intent);
		finish();
	}

}
