/*
 * Builds list rows for preference headers in three styles: category separators, plain title and
 * summary rows, and rows with a switch. The style comes from getHeaderViewType, which checks
 * whether the header has a fragment or intent and whether a switch listener is registered under
 * its id. getView uses that style to inflate a new row and tag it with a ViewHolder, or to rebind
 * a recycled row. Category rows report themselves disabled so they cannot be clicked.
 */
package com.sollalor.screenstreamer.pref;

import android.content.Context;
import android.preference.PreferenceActivity.Header;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.sollalor.screenstreamer.R;

import java.util.HashMap;
import java.util.List;

public class HeaderAdapter extends ArrayAdapter<Header> {
	/**
	 * Switch listener that also supplies the switch's current state, so a rebound row can show the
	 * right checked value before the listener is attached.
	 */
	public abstract static class HeaderSwitchListener implements OnCheckedChangeListener {
		public abstract boolean isChecked();
	}

	private final LayoutInflater inflater;

	/**
	 * Maps a header id to the listener for its switch. Presence of the id here is what turns a
	 * normal header row into a switch row.
	 */
	private final HashMap<Long, HeaderSwitchListener> switchListeners =
			new HashMap<Long, HeaderSwitchListener>();

	private static class ViewHolder {

		TextView titleView;
		TextView summaryView;

		CompoundButton switchView;
	}

	/**
	 * A header with neither fragment nor intent is a category, type 0. Otherwise it is type 2 when
	 * a switch listener exists for its id, and type 1 when none does.
	 */
	private int getHeaderViewType(Header header) {
		if (header.fragment == null && header.intent == null) {
			return 0; // categoryType;
		}
		return switchListeners.containsKey(header.id) ? 2 : 1; // switchType : normalType;
	}

	public HeaderAdapter(Context context, List<Header> items) {
		super(context, 0, items);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getItemViewType(int position) {
		Header header = getItem(position);
		return getHeaderViewType(header);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only category rows (type 0) are disabled. This is why areAllItemsEnabled must return
		// false.
		return getItemViewType(position) != 0;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three values getHeaderViewType can return, so the list only hands getView
		// recycled rows of the same type and the holder's fields fit.
		return 3;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		Header header = getItem(position);
		int headerType = getHeaderViewType(header);
		View itemView = null;

		// A new row gets only the holder fields its type needs. A category row has no summaryView
		// or switchView, so the binding below must not touch them for type 0.
		if (view == null) {
			holder = new ViewHolder();
			switch (headerType) {
				case 0:
					itemView =
							new TextView(getContext(), null, android.R.attr.listSeparatorTextViewStyle);
					holder.titleView = (TextView) itemView;
					break;

				case 1:
					itemView = inflater.inflate(R.layout.preference_header_item, parent, false);
					holder.titleView = (TextView) itemView.findViewById(android.R.id.title);
					holder.summaryView = (TextView) itemView.findViewById(android.R.id.summary);
					break;

				case 2:
					itemView = inflater.inflate(R.layout.preference_header_switch_item, parent, false);
					holder.titleView = (TextView) itemView.findViewById(android.R.id.title);
					holder.summaryView = (TextView) itemView.findViewById(android.R.id.summary);
					holder.switchView = (CompoundButton) itemView.findViewById(R.id.switchWidget);
					break;
			}

			if (itemView != null) {
				itemView.setTag(holder);
			}
		} else {
			itemView = view;
			holder = (ViewHolder) view.getTag();
		}

		// Type 2 has no break and falls through into case 1. Switch rows therefore get the same
		// title and summary binding as plain rows after their switch is set up.
		switch (headerType) {
			case 0:
				holder.titleView.setText(header.getTitle(getContext().getResources()));
				break;

			case 2:
				if (switchListeners.containsKey(header.id)) {
					HeaderSwitchListener listener = switchListeners.get(header.id);
					// The checked state is set before the listener is attached, so a recycled
					// row's previous listener, if any, is the one that sees this change.
					holder.switchView.setChecked(listener.isChecked());
					holder.switchView.setOnCheckedChangeListener(listener);
				}

			case 1:
				holder.titleView.setText(header.getTitle(getContext().getResources()));
				CharSequence summary = header.getSummary(getContext().getResources());
				// An empty or null summary hides the summary view with GONE, so the title takes
				// the full row height.
				if (!TextUtils.isEmpty(summary)) {
					holder.summaryView.setVisibility(View.VISIBLE);
					holder.summaryView.setText(summary);
				} else {
					holder.summaryView.setVisibility(View.GONE);
				}
				break;
		}

		return itemView;
	}
}
