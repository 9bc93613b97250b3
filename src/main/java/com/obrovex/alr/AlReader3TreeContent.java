/*
 * Shows the book's table of contents as a collapsible tree and returns the chosen entry's position
 * to the caller. init_list(-1) loads the entries, builds nodes from them, marks the entry the
 * reader is currently inside, expands the tree down to it and scrolls to its row. ttl0 holds every
 * entry, ttlNode the tree nodes, and ttl1 the ids of the visible nodes in display order.
 * ContentAdapter turns a list position into an id through ttl1 and then into a node and an entry.
 * The other init_list codes collapse everything, expand everything or toggle one node, and each
 * rebuilds ttl1 before the list is refreshed. The tree is built only when the intent carries LAST
 * set to true.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovex.formats.AlContent;
import com.obrovex.util.APIWrap;

import java.util.ArrayList;

public class AlReader3TreeContent extends ListActivity
{
	public static ListView lw;
	
	private ContentAdapter contentAdapter = null;
	
	/**
	 * ttl0 holds every content entry. ttl1 holds the node ids of the visible rows. ttlNode holds
	 * one tree node per entry.
	 */
	ArrayList<AlContent> ttl0 = null; 
	ArrayList<Integer> ttl1 = null;
	ArrayList<AlOneContentNode> ttlNode = null;
	
	/**
	 * Total book size, used for the percentage figures and for the length of the last row.
	 */
	int sizeBook = 0; 
	
	/**
	 * Node id of the entry that contains the current reading position. Its row is highlighted.
	 */
	int active0 = -1;
	
	public class ContentAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public ContentAdapter(Context context) 
		{ 
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.content_layout, null, true);

				holder = new ViewHolder();
				holder.allLayout = (LinearLayout) convertView.findViewById(R.id.all_layout);
				holder.textView0 = (TextView) convertView.findViewById(R.id.cl_text0);		
				holder.textView1 = (TextView) convertView.findViewById(R.id.cl_text1);
				holder.textView2 = (TextView) convertView.findViewById(R.id.cl_text2);
				holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linerLayout0);
				holder.imageView = (ImageView) convertView.findViewById(R.id.cl_image);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();				
			}

			AlOneContentNode onc = (AlOneContentNode) getItem(position);
			
			AlContent cnt = ttl0.get(onc.nodeId);			

			// The length runs from this entry's start to the start of the next visible row, or to
			// the end of the book on the last row, so a collapsed node also counts its hidden
			// children. For example, starts of 1000 and 5000 give a size of 4000.
			int size = position < getCount() - 1 ? ttl0.get(((AlOneContentNode) getItem(position + 1)).nodeId).positionS : sizeBook;
			
			size -= cnt.positionS;
				
			// Indentation is 15dp times iType. At density 2 with iType 3 that gives 30px * 3 =
			// 90px of left padding.
			holder.allLayout.setPadding((int)(15.0f * AlApp.main_metrics.density) * cnt.iType, 0, 2, 0);
			holder.textView0.setText(cnt.name);
			
			// The node id is stored in the image's tag so that the click listener can tell which
			// node to toggle.
			holder.imageView.setTag(new Integer(onc.nodeId));
			holder.imageView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View img)
				{
					Integer oid = (Integer) img.getTag();
					if (oid != null)
					{
						init_list(oid);
						Log.i("ImageView", img.getTag().toString());
					}
				}
			});
			
			APIWrap.setFilterImageView(holder.imageView);
			
			// getImageType chooses the icon: 2 gives the open icon, 3 the close icon, and any
			// other value a transparent one.
			switch(onc.getImageType())
			{
				case 2:
					holder.imageView.setImageResource(R.drawable.content_open);
					break;
				case 3:
					holder.imageView.setImageResource(R.drawable.content_close);
					break;
				default:
					holder.imageView.setImageResource(R.drawable.content_transparent);
			}
			
			// 8 is Paint.UNDERLINE_TEXT_FLAG and 0x28 adds FAKE_BOLD_TEXT_FLAG. The flags are
			// cleared first so that a recycled row does not keep the previous row's highlight.
			int f = PrefManager.isNeedWhiteTheme() ? 8 : 0x28;
			int flags = holder.textView0.getPaintFlags() & ~f;			
			holder.textView0.setPaintFlags(onc.nodeId == active0 ? flags | f : flags);
			
			int total = PrefManager.getInt(R.string.pref_posmode);
			
			String str0 = AlApp.main_resource.getString(R.string.generic_content_position);
			
			// Modes 9 to 12 count pages of 2^mode units. In mode 10, position 5000 gives 5000 >>
			// 10 = 4, shown as page 5. In any other mode the calculator's page size is used, with
			// 1024 when it reports 0 or less. Position 2500 in a book of 10000 shows as 25.0%.
			switch(total) 
			{
			         case 9: 
			      case 10: 
			      case 11: 
			      case 12: str0 = String.format(str0, sizeBook > 0 ? cnt.positionS * 100.0f / sizeBook : 0, (cnt.positionS >> total) + 1);
			      				break;
			      default:
			         int pagesize = AlApp.main_calc.getPageSize();
			         if (pagesize <= 0) pagesize = 1024;			         		         	
			         str0 = String.format(str0, sizeBook > 0 ? cnt.positionS * 100.0f / sizeBook : 0, cnt.positionS / pagesize + 1);			      			
			      }
			
			String str1 = AlApp.main_resource.getString(R.string.generic_content_position_orspace);
			
			// The row length is converted to pages with the same rule, so a size of 4000 in mode
			// 10 shows as 4 pages.
			switch(total) 
			{
			         case 9: 
			      case 10: 
			      case 11: 
			      case 12: str1 = String.format(str1, (size >> total) + 1);
			      				break;
			      default:
			         int pagesize = AlApp.main_calc.getPageSize();
			         if (pagesize <= 0) pagesize = 1024;			         		         	
			         str1 = String.format(str1, size / pagesize + 1);			      			
			      }
			
			holder.textView1.setText(str0);
			holder.textView2.setText(str1);
			
			total = PrefManager.getInt(R.string.key_text_size);
			if (total != 0)
			{
				// The preference is stored as an offset from 22dip, and 0 keeps the layout size. A
				// value of -20 would give 2, which is raised to the minimum of 5.
				total += 22;
				if (total < 5) total = 5;
				holder.textView0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, total);
			}

			total = PrefManager.getInt(R.string.key_addon_size);
			if (total != 0)
			{
				// The two position lines use the same rule with a base of 15dip.
				total = total + 15;
				if (total < 5) total = 5;

				holder.textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, total);
				holder.textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, total);
			}
			
			total = PrefManager.getInt(R.string.key_font_scalex);
			// The scale is a percentage, and 90 leaves the layout scale untouched. A value of 110
			// stretches the text to 1.1.
			if (total != 90)
			{
				holder.textView0.setTextScaleX(total / 100.0f);
				holder.textView1.setTextScaleX(total / 100.0f);
				holder.textView2.setTextScaleX(total / 100.0f);
			}
			
			return convertView;
		}

		@Override
		public int getCount()
		{
			return ttl1.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Turns a visible row into its node through the id stored in ttl1.
			return AlOneContentNode.getNodeById(ttlNode, ttl1.get(position));
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
	}

	class ViewHolder
	{
		public LinearLayout allLayout;
		public TextView textView0;
		public TextView textView1;
		public TextView textView2;
		public LinearLayout linearLayout;
		public ImageView imageView;		
	}

	/**
	 * Codes: -2 collapses all nodes, -3 expands all nodes, -1 rebuilds everything from the current
	 * book, and any other value toggles that node id.
	 */
	final void init_list(int nodeId)
	{
		
		if (nodeId == -2)
		{
			AlOneContentNode.collapseAll(ttlNode);
			AlOneContentNode.setVisibleArray(ttlNode, ttl1);
		}
		else if (nodeId == -3)
		{
			AlOneContentNode.expandAll(ttlNode);
			AlOneContentNode.setVisibleArray(ttlNode, ttl1);
		}					 
		else if (nodeId == -1)
		{
			ttl0 = AlApp.ourInstance.getContent();
			ttl1 = new ArrayList<Integer>();
			sizeBook = AlApp.ourInstance.getBookSize();
			
			// If no entry starts after the current point, the last entry becomes the active one.
			active0 = ttl0.size();
			if (active0 > 0) active0 --;
			
			ttlNode = AlOneContentNode.initAllNode(ttl0);
			
			final int startPos = AlApp.main_calc.getStartPoint();			
			// The active entry is the one just before the first entry that starts after the page
			// start. With starts 0, 500 and 1200 and a page start of 700, i stops at 2 and active0
			// becomes 1.
			for (int i = 0; i < ttl0.size(); i++)
				if (ttl0.get(i).positionS > startPos)
				{					
					active0 =  i > 0 ? i - 1 : 0;
					break;
				}
							
			AlOneContentNode.expantToNodeId(ttlNode, active0);
			AlOneContentNode.setVisibleArray(ttlNode, ttl1);
				
			// The adapter must be attached before setSelection so that the list has rows to scroll
			// to.
			setListAdapter(contentAdapter);
			
			// prepare to scroll
			for (int i = 0; i < ttl1.size(); i++)
				if (ttl1.get(i) == active0)
				{
					getListView().setSelection(i);
				}
		}
		else
		{
			AlOneContentNode node = AlOneContentNode.getNodeById(ttlNode, nodeId);
			// When pressNode reports no change, the early return skips rebuilding the rows and
			// refreshing the list.
			if (!node.pressNode()) return;
			AlOneContentNode.setVisibleArray(ttlNode, ttl1);

		}
		
		contentAdapter.notifyDataSetChanged();	
	}
	
	private void readContent(Intent intent)
	{
		if (intent == null)
			return;

		try
		{     
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{				
				// Bundle.getBoolean returns false when the key is missing, so only an explicit
				// true triggers a rebuild.
				Boolean oid = bundle.getBoolean("LAST");
				if (oid != null && oid != null && oid == true)													
					init_list(-1);							
			}	
			// Removing the flag keeps a later onStart from rebuilding the tree and losing the
			// user's expansion state.
			intent.removeExtra("LAST");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		APIWrap.setWhiteTheme(this);

		super.onCreate(savedInstanceState);
		
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.content_tree, true);
		
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		
		contentAdapter = new  ContentAdapter(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.content_menu, menu);

		APIWrap.setMenuColor(menu);

		return true;
	}
	
	public void onImageClick(View img)
	{
		// Same toggle handling as the listener set in getView, driven by the node id in the view's
		// tag.
		Integer oid = (Integer) img.getTag();
		if (oid != null)
		{
			init_list(oid);
			Log.i("ImageView", img.getTag().toString());
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		AlOneContentNode tn = (AlOneContentNode) contentAdapter.getItem(position);
		
		AlContent cn = ttl0.get(tn.nodeId);
		
		Intent result = new Intent();
	    
		// The caller receives the entry's start position under POSITION.
		result.putExtra("POSITION", cn.positionS);
		
	    setResult(Activity.RESULT_OK, result);
	    finish();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		readContent(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{		
			case R.id.content_collapse:
			{
				init_list(-2);
				return true;
			}
			case R.id.content_expand:
			{
				init_list(-3);		
				return true;
			}
		}

		// Items other than collapse and expand are reported as unhandled.
		return false;
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		APIWrap.setOnResume(this, true);
	}	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		readContent(getIntent());
	}	
}
