/*
 * A list preference whose choice dialog shows each entry as two lines, split at ';', beside a
 * radio button. Each row handles its own clicks: the tapped position goes to selectEntry, which
 * offers the value to the change listener, stores it if accepted and closes the dialog.
 * getDisplayEntry and updateSummary use the same split to show only the first part of an entry as
 * the summary.
 */
package com.sollalor.screenstreamer.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sollalor.screenstreamer.R;

public class TwoLineListPreference extends ListPreference {

	/**
	 * Position of the current value, or -1 when it matches no entry. The adapter reads it to
	 * decide which radio is checked.
	 */
	private int selectedIndex;
	private boolean dialogEnabled = true;
	
	public TwoLineListPreference(Context context) {
		super(context);
	}

	public TwoLineListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		TwoLineChoiceAdapter adapter = new TwoLineChoiceAdapter(getContext(), this.getEntries()); 
		this.selectedIndex = this.findIndexOfValue(getValue());
		// The builder's item listener only logs. Selection is done by the row click handler that
		// getView installs.
		builder.setSingleChoiceItems(adapter, this.selectedIndex, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Log.v("AvtPreference", "do nothing");
				}
			}
		);
		
	}

	public void setDialogEnabled(boolean enable) {
		this.dialogEnabled = enable;
	}
	
	/**
	 * When setDialogEnabled(false) has been called, tapping the preference only logs a warning and
	 * opens nothing.
	 */
	@Override
	protected void showDialog(Bundle state) {
		if (this.dialogEnabled) {
			super.showDialog(state);
		} else {
			Log.w("AvtPreference", "dialog disabled");
		}
	}

	/**
	 * entryId indexes getEntryValues, so it must be in range. The dialog is dismissed whether or
	 * not the change listener accepts the value.
	 */
	private void selectEntry(int entryId) {
		this.selectedIndex = entryId;
		String newValue = this.getEntryValues()[this.selectedIndex].toString();
		if (callChangeListener(newValue)) {
			setValue(newValue);
		}
		this.getDialog().dismiss();
	}

	/**
	 * Returns the part before the first ';' of the matching entry; for example "High;1080p" gives
	 * "High". A value with no matching entry is returned unchanged.
	 */
	public String getDisplayEntry(String value) {
		int idx = this.findIndexOfValue(value);
		if (idx >= 0) {
			value = getEntries()[idx].toString();
			if (value.contains(";")) {
				value = value.split(";")[0];
			}
		}

		return value;
	}
	
	public void updateSummary() {
		setSummary(getDisplayEntry(getValue()));
	}
	
	private class TwoLineChoiceAdapter extends ArrayAdapter<CharSequence> implements View.OnClickListener {

		TwoLineChoiceAdapter(Context context, CharSequence[] entries) {
			super(context, android.R.layout.simple_list_item_1, entries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View row;
			if (convertView == null) {
				row = inflater.inflate(R.layout.listitem_two_line_choice, parent, false);
			} else {
				row = convertView;
			}
			
			TextView first = (TextView)row.findViewById(android.R.id.text1);
			TextView second = (TextView)row.findViewById(android.R.id.text2);
			// Only the first two ';' parts are shown. An entry with no ';' fills the first line
			// and hides the second.
			String[] texts = getItem(position).toString().split(";");
			if (texts.length > 1) {
				first.setText(texts[0]);
				second.setText(texts[1]);
				second.setVisibility(View.VISIBLE);
			} else {
				first.setText(getItem(position));
				second.setVisibility(View.GONE);
			}
			RadioButton radio = (RadioButton)row.findViewById(android.R.id.toggle);
			radio.setChecked(position == selectedIndex); 

			row.setOnClickListener(this);
			// The position is stored as a string tag and parsed back in onClick to find which
			// entry was tapped.
			row.setTag(String.valueOf(position));
			return row;
		}

		@Override
		public void onClick(View view) {
			int pos = Integer.parseInt(view.getTag().toString());
			selectEntry(pos);
		}
	}

	
}
