/*
 * Feeds a list view of chat lines, each an HTML string rendered into a row's single TextView, with
 * inline images fetched through UrlImageParser using one drawable cache shared by all rows.
 * getCount pads the list with blank filler rows so the view keeps a minimum height, and getView
 * empties those filler rows. setLastSeen marks an index after which rows get a dark highlight, and
 * -1 turns highlighting off.
 */
package com.sollalor.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollalor.screenstreamer.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChattingAdapter extends BaseAdapter {
	private static final String TAG = "ChattingAdapter";
	/**
	 * When true, at least 16 rows are reported instead of 3.
	 */
	private boolean 					Spread = false;
	private final ArrayList<String> 	list;
	private final LayoutInflater 		inflater;
	private final Context 				context;
	private final HashMap<String, Drawable> mCache;
	/**
	 * Index of the last message already seen; -1 means no row is highlighted.
	 */
	private int lastSeen;
	
	public ChattingAdapter(final ArrayList<String> list, final LayoutInflater inflater, final Context context) {
        this.list = list;
        this.inflater = inflater;
        this.context = context;
        this.mCache = new HashMap<String, Drawable>();
        this.lastSeen = -1;
    }
	
	public void setSpread(boolean value){
		Spread = value;
	}
	
	public void setLastSeen(int lastSeen) {
		this.lastSeen = lastSeen;
	}
	public HashMap<String, Drawable> getIconCache()
	{
		return mCache;
	}
	
    @Override
    public int getCount() {
    	// Always show a minimum number of rows, more when spread out
    	int itemCount = Spread?16:3;
    	// Example: 2 messages with Spread false gives 3 rows, and the third row is a filler with
    	// no backing list entry.
    	return Math.max(list.size(), itemCount);
    }

    @Override
    public Object getItem(final int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Rows are recycled, so getView sets background and text on every call to keep a stale
        // highlight or message from carrying over.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_chatting_room, null);
        }
  
        Html.ImageGetter imgGetter=null;
        final TextView textView = (TextView) convertView.findViewById(R.id.textview_chatroom);

		// Highlight messages newer than the last seen one
		if (lastSeen != -1 && position > lastSeen) {
			textView.setBackgroundColor(Color.parseColor("#ff343434"));
		} else {
			textView.setBackgroundColor(Color.parseColor("#00343434"));
		}
        // Each row gets its own image getter, but all of them receive the same mCache.
        imgGetter = new UrlImageParser(context, textView, mCache);
        if (position < list.size()) {
			Spanned spanned = Html.fromHtml(list.get(position), imgGetter, null);
			textView.setText(spanned);

        } else {
        	textView.setText("");
			// Filler rows are always transparent, even when their position is past lastSeen.
			textView.setBackgroundColor(Color.parseColor("#00343434"));
        	
        }
        return convertView;
    }

}
