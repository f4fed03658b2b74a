/*
 * Lets the user pick a video bitrate from presets scaled to the current resolution, or set a
 * custom bitrate and I-frame interval, and stores the result in the StreamSettings store chosen by
 * settingsSource. YouTubeBitRate, picked by the smallest resolution width, supplies maximum,
 * recommended, minimum and AVT figures in kbps, and stored values are kbps times 1024. The dialog
 * has a preset page and an advanced spinner page. Choosing row 4 switches to the advanced page and
 * takes over the buttons and the back key.
 */
package com.sollalor.screenstreamer.pref;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.averstreamerapp.StreamSettings;
import com.sollalor.libs.GoogleYouTubeLibs.YouTubeBitRate;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.attrs.CdnStyleables;

import java.util.ArrayList;
import java.util.Arrays;

public class VideoBitratePreference extends DialogPreference {

	private View bitrateChooserView;
	private View advancedView;
	/**
	 * True while the advanced page is shown. The replaced button and back-key handlers branch on
	 * it.
	 */
	private boolean advancedMode = false;
	/**
	 * Current bitrate as a decimal string of kbps times 1024, compared against values.
	 */
	private String bitrateValue;
	/**
	 * Preset labels and their stored values, matched index for index. Row 0 is automatic bandwidth
	 * control, rows 1 to 3 are maximum, recommended and minimum, and row 4 is custom.
	 */
	private CharSequence[] entries;
	private CharSequence[] values;
	/**
	 * Last summary text set. getSummary uses it as a format string, with the current entry as the
	 * argument.
	 */
	private String summaryFormat;
	private ListView presetList;
	private CheckBox bandwidthControlBox;
	/**
	 * Step count from resources. Above 4, the advanced spinner uses evenly spaced steps instead of
	 * the fixed points.
	 */
	private int splitCount;
	private boolean userAdvancedAllowed;
	private int iframeMax;
	/**
	 * Preset row chosen in the dialog, from 0 to 4, where 4 means custom. It is saved to settings
	 * only by commitSelection.
	 */
	private int selectedMode;
	private boolean valueInitialized;
	private int settingsSource = 79111;
	private YouTubeBitRate bitRate;
	private EditText customBitrateInput;
	private Spinner iframeSpinner;
	private Spinner bitrateSpinner;
	/**
	 * Bitrate for each advanced spinner position, in kbps times 1024. commitCustom reads it by the
	 * selected position.
	 */
	private int[] bitrateValues;
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public VideoBitratePreference(Context context) {
		super(context);
		settingsSource = 79111;
		// values is sized to the preset array and filled with empty strings so buildPresetEntries
		// can write its first four slots. entries is loaded from the same resource there.
		values = new CharSequence[context.getResources().getTextArray(R.array.entry_preference_video_bitrate).length];
		Arrays.fill(values, "");
		loadSettings();
	}
	
	public VideoBitratePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(
                attrs, CdnStyleables.VideoBitratePreference);

        // Attribute indices follow CdnStyleables.VideoBitratePreference: 0 is the settings source,
        // 1 the entries and 2 the values.
        entries = a.getTextArray(1);
        values = a.getTextArray(2);
        settingsSource = a.getInteger(0, 79111);
        a.recycle();
        loadSettings();
	}
	
	private void loadSettings() {
        StreamSettings settings = getSettings();
        // bitRate must be set before refreshPresets, which reads its figures.
        this.bitRate = YouTubeBitRate.getBitRate(settings.getVideoResolutionSmallestWidth());

        refreshPresets(settings.isCustomVideoBitrate());
		this.bitrateValue = String.valueOf(settings.getVideoBitrate());
		// bitrateValue is assigned only after refreshPresets, so the selection is recomputed here
		// from the stored bitrate.
		this.selectedMode = getCurrentIndex();
		setSummary(describeBitrate(getBitrateValue()));
		Resources res = getContext().getResources();
		this.splitCount = res.getInteger(R.integer.feature_advanced_video_bitrate_split);
        this.userAdvancedAllowed = res.getBoolean(R.bool.feature_advanced_video_bitrate_user);
        this.iframeMax = res.getInteger(R.integer.default_preference_video_iframe);
        setDialogLayoutResource(R.layout.dialog_video_bitrate);
		setPositiveButtonText(R.string.gamelist_ok);
	}
	
	private void setEntries(CharSequence[] entries) {
		this.entries = entries;
	}
	
	private void setEntriesResource(int entriesResId) {
		setEntries(getContext().getResources().getTextArray(entriesResId));
	}
	
	private CharSequence[] getEntries() {
		return entries;
	}
	
	private CharSequence[] getValues() {
		return values;
	}
	
	public void setBitrateValue(String bitrate) {
		// Persists on the first call even when the value is unchanged, but notifies listeners only
		// on a real change.
		boolean changed = !TextUtils.equals(this.bitrateValue, bitrate);
		if (changed || !valueInitialized) {
			bitrateValue = bitrate == null ? null : bitrate;
			valueInitialized = true;
			persistString(bitrateValue);
			if (changed) {
				notifyChanged();
			}
		}
	}

	@Override
	public CharSequence getSummary() {
		final CharSequence entry = getCurrentEntry();
		// A summary containing %s has the current entry substituted for it. A summary with no
		// format specifier is returned as is.
		String summary = summaryFormat;
		if (summary == null) {
			return super.getSummary();
		} else {
			return String.format(String.valueOf(summary),
					entry == null ? "" : entry);
		}
	}

	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
		if (summary == null && summaryFormat != null) {
			summaryFormat = null;
		} else if (summary != null && !summary.equals(summaryFormat)) {
			summaryFormat = summary.toString();
		}
	}
	
	public String getBitrateValue() {
		return this.bitrateValue;
	}

	private CharSequence getCurrentEntry() {
		int index = getCurrentIndex();
		return index >= 0 && entries != null ? entries[index] : null;
	}
	
	/**
	 * When automatic bandwidth control is on, every value maps to row 0. Otherwise the search runs
	 * from the end, so when two presets share a value the higher index wins; for example, an AVT
	 * equal to the minimum gives 3, not 0. A null value or null values gives -1.
	 */
	private int findValueIndex(String value) {
		if (value != null && this.values != null) {
			StreamSettings settings = getSettings();
			if (settings.getBandwidthControlEnabled()) {
				return 0;
			}
			for (int i = this.values.length - 1; i >= 0; i--) {
				if (this.values[i].equals(value)) {
					return i;
				}
			}
		}
		return -1;
	}

	private int getCurrentIndex() {
		return findValueIndex(this.bitrateValue);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		StreamSettings settings = getSettings();
		int videoBitrate = settings.getVideoBitrate();
		int videoResolutionWidth = settings.getVideoResolutionSmallestWidth();
		int iframe = settings.getVideoIFrame();
		boolean isCustom = settings.isCustomVideoBitrate();
		boolean bandwidthControl = settings.getBandwidthControlEnabled();
		// Recomputed each time the dialog opens, so the spinners use the resolution stored now.
		this.bitRate = YouTubeBitRate.getBitRate(videoResolutionWidth);

		
		this.bitrateChooserView = view.findViewById(R.id.video_bitrate_chooser);
		if (this.bitrateChooserView != null) {
			this.bitrateChooserView.setVisibility(View.VISIBLE);
			this.presetList = (ListView)view.findViewById(android.R.id.list);
			refreshPresets(isCustom);
			
			this.bandwidthControlBox = (CheckBox)view.findViewById(android.R.id.checkbox);
			this.bandwidthControlBox.setChecked(bandwidthControl);
			// The checkbox is filled from settings but always hidden. Bandwidth control is
			// switched through preset row 0 instead.
			this.bandwidthControlBox.setVisibility(View.GONE);
		}

		
		this.advancedView = view.findViewById(R.id.video_bitrate_advanced);
		if (this.advancedView != null) {
			// The dialog always opens on the preset page. The advanced page appears only after row
			// 4 is chosen.
			this.advancedView.setVisibility(View.GONE);
			this.customBitrateInput = (EditText)view.findViewById(R.id.adv_config_video_bitrate_usr);
			this.customBitrateInput.setVisibility(userAdvancedAllowed == true ? View.VISIBLE : View.GONE);
			this.bitrateSpinner = (Spinner)view.findViewById(R.id.adv_config_video_bitrate);
			populateBitrateSpinner(videoBitrate);
			this.iframeSpinner = (Spinner)view.findViewById(R.id.adv_config_iframe_interval);
			populateIframeSpinner(iframe);
		}
	}
	
	private String formatKbps(int kbps) {
	    return getContext().getString(R.string.video_bitrate_k, kbps);
	}

	private void refreshPresets(boolean isCustom) {
		buildPresetEntries(isCustom, describeBitrate(getBitrateValue()));
	}
	
	/**
	 * entries is reloaded from resources on every call, so the ';' suffixes added below never pile
	 * up. Example: AVT 3000, maximum 6000, recommended 4000 and minimum 1500 give values 3072000,
	 * 6144000, 3072000 and 1536000. Row 2 uses AVT because AVT is above the minimum.
	 */
	private void buildPresetEntries(boolean isCustom, String custom) {
		setEntriesResource(R.array.entry_preference_video_bitrate);
	 
        if (this.bitRate == null) {
        	this.bitRate = YouTubeBitRate.getBitRate(getSettings().getVideoResolutionSmallestWidth());
        }
        int recommandedValue = bitRate.getRecommanded();
        if (bitRate.getAvtValue() > bitRate.getMinimum()) {
            recommandedValue = bitRate.getAvtValue();
        }

        //entry, value
        values[0] = String.valueOf(bitRate.getAvtValue() *1024);
        entries[1] = String.format("%s;%s", entries[1], formatKbps(bitRate.getMaximum()));
        
        values[1] = String.valueOf(bitRate.getMaximum() *1024);
        entries[2] = String.format("%s;%s", entries[2], formatKbps(recommandedValue));
        
        values[2] = String.valueOf(recommandedValue *1024);
        entries[3] = String.format("%s;%s", entries[3], formatKbps(bitRate.getMinimum()));

        values[3] = String.valueOf(bitRate.getMinimum() *1024);
		// Row 4's second line shows the custom text only in custom mode and only when that text is
		// non-empty.
		if (isCustom && custom != null && !custom.isEmpty()) {
		    entries[4] = String.format("%s;%s", entries[4], custom);
		}

        // Custom mode forces row 4. Otherwise the row follows the stored bitrate, and selectedMode
        // is left unchanged when no preset matches.
        if (isCustom) {
			selectedMode = 4;
		} else {
    		int idx = findValueIndex(getBitrateValue());
    		if (idx >= 0) {
    			selectedMode = idx;
    		}
		}
        
        // A new adapter is set so the rows show the new labels and radio state.
        if (this.presetList != null) {
        	this.presetList.setAdapter(new BitrateChoiceAdapter(getContext(), getEntries()));
        }
	}
	
	private void populateBitrateSpinner(int bitrate) {
		Context context = getContext();
		
        if (this.bitRate == null) {
        	this.bitRate = YouTubeBitRate.getBitRate(getSettings().getVideoResolutionSmallestWidth());
        }
        int maxBitrate = this.bitRate.getMaximum();
        int minBitrate = this.bitRate.getMinimum();

        String[] choices;
        int selected = 0;
        int defaultValue = 0;
        // Example: splitCount 5, maximum 6000 and minimum 2000 give an interval of 1000 and steps
        // from 6000 down to 2000. The default position is 5 / 2 = 2, which is 4000, unless a step
        // equals the stored bitrate.
        if (this.splitCount > 4) {
        	this.bitrateValues = new int[this.splitCount];
        	int interval = (maxBitrate - minBitrate) / (splitCount - 1);
        	choices = new String[this.splitCount];
        	selected = defaultValue = (int)Math.ceil(splitCount / 2);
			for (int i = 0; i < splitCount; i++) {
				int bitrateItem = maxBitrate - (interval * i);
				
				choices[i] = context.getString(R.string.video_bitrate_k, bitrateItem);
				bitrateValues[i] = bitrateItem * 1024;
				if (bitrateValues[i] == bitrate) {
					selected = i;
				}
			}
        } else {
        	// Highest to lowest: maximum, recommended and minimum, with the
        	// AVT value inserted where it falls when it lies between them
        	boolean showAutoPoint = ((bitRate.getAvtValue() != bitRate.getRecommanded()) &&
        			(bitRate.getAvtValue() > bitRate.getMinimum()) &&
        			(bitRate.getAvtValue() < bitRate.getMaximum()));
        	
        	// bitrateValues always has four slots, but only the first choices.length slots are
        	// filled and searched.
        	choices = new String[showAutoPoint == true ? 4 : 3];
        	bitrateValues = new int[4];
        	int index = 0;
        	choices[index] = context.getString(R.string.video_bitrate_k, bitRate.getMaximum());
        	bitrateValues[index] = bitRate.getMaximum() * 1024;
        	index++;
        	if (showAutoPoint == true && bitRate.getRecommanded() < bitRate.getAvtValue()) {
	        	choices[index] = getContext().getString(R.string.video_bitrate_k, bitRate.getAvtValue());
	        	bitrateValues[index] = bitRate.getAvtValue() * 1024;
	        	index++;
        	}
        	choices[index] = context.getString(R.string.video_bitrate_k, bitRate.getRecommanded());
        	bitrateValues[index] = bitRate.getRecommanded() * 1024;
        	index++;
        	
        	if (showAutoPoint == true && bitRate.getAvtValue() < bitRate.getRecommanded()) {
        		choices[index] = context.getString(R.string.video_bitrate_k, bitRate.getAvtValue());
            	bitrateValues[index] = bitRate.getAvtValue() * 1024;
            	index++;
        	}
        	choices[index] = context.getString(R.string.video_bitrate_k, bitRate.getMinimum());
        	bitrateValues[index] = bitRate.getMinimum() * 1024;

        	// Falls back to position 0, the maximum, when no choice equals the stored bitrate.
        	selected = 0;
        	for (int i = 0; i < choices.length; i++) {
        		if (bitrateValues[i] == bitrate) {
        			selected = i;
        		}
        	}
        }
        if (this.bitrateSpinner != null) {
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, choices);
            this.bitrateSpinner.setAdapter(adapter);
            if (selected >= 0 && selected < this.bitrateSpinner.getAdapter().getCount()) {
	            this.bitrateSpinner.setSelection(selected);
            } else {
            	this.bitrateSpinner.setSelection(defaultValue);
            }
        }
        // The free-entry field always starts at the AVT figure in kbps, not at the stored bitrate.
        if (this.customBitrateInput != null) {
        	this.customBitrateInput.setText(String.valueOf(bitRate.getAvtValue()));
        	this.customBitrateInput.setHint(String.valueOf(bitRate.getAvtValue()));
        }
	}

	/**
	 * Lists intervals from iframeMax down to 1, so position equals iframeMax minus the interval.
	 * For example, iframeMax 5 and interval 2 select position 3, and commitCustom reverses this.
	 */
	private void populateIframeSpinner(int iframe) {
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < this.iframeMax; i++) {
			items.add(String.valueOf(iframeMax-i));
		}
		if (this.iframeSpinner != null) {
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, items);
	        this.iframeSpinner.setAdapter(adapter);
			this.iframeSpinner.setSelection(this.iframeMax - iframe);
		}
	}
	
	/**
	 * Setting listeners on the dialog buttons replaces their default close-on-click, so OK and
	 * Cancel can switch pages while advanced mode is on.
	 */
	private void enterAdvancedMode() {
		this.advancedMode = true;
		if (this.bitrateChooserView != null) {
			this.bitrateChooserView.setVisibility(View.GONE);
		}
		if (this.advancedView != null) {
			this.advancedView.setVisibility(View.VISIBLE);
		}
		
		final AlertDialog dialog = (AlertDialog)getDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (advancedMode == true) {
					exitAdvancedMode(true);
				} else {
					dialog.dismiss();
				}
			}
		});
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (advancedMode == true) {
					// Puts the chosen spinner label on row 4 and selects custom. Nothing is saved
					// until OK is pressed on the preset page.
					buildPresetEntries(true, bitrateSpinner.getSelectedItem().toString());
					exitAdvancedMode(false);
				} else {
					// These handlers stay after returning to the preset page, so OK commits and
					// dismisses here itself.
					commitSelection();
					dialog.dismiss();
				}
			}
		});
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) &&
						(event.getAction() == KeyEvent.ACTION_UP)) {
					if (advancedMode == true) {
						exitAdvancedMode(true);
					} else {
						dialog.dismiss();
					}
					return true;
				}
				return false;
			}
		});
		// The back key and outside taps no longer cancel the dialog. The key listener above
		// handles back when the key is released.
		dialog.setCancelable(false);
	}
	
	/**
	 * With true, the advanced page's edits are discarded: the selection and both spinners are
	 * reset from stored settings. With false, the spinners keep their positions and the selection
	 * set by buildPresetEntries stays.
	 */
	private void exitAdvancedMode(boolean commit) {
		this.advancedMode = false;
		if (commit) {
			// A stored custom bitrate gives row 4, a matching preset gives its row, and no match
			// gives row 0.
			selectedMode = getSettings().isCustomVideoBitrate() ? 4 : Math.max(getCurrentIndex(), 0);
			populateBitrateSpinner(getSettings().getVideoBitrate());
			populateIframeSpinner(getSettings().getVideoIFrame());
		}
		if (this.bitrateChooserView != null) {
			this.bitrateChooserView.setVisibility(View.VISIBLE);
		}
		if (this.advancedView != null) {
			this.advancedView.setVisibility(View.GONE);
		}
		
		AlertDialog dialog = (AlertDialog)getDialog();
		// Restores the preset title that selectMode replaced when it entered advanced mode.
		dialog.setTitle(R.string.title_preference_video_bitrate);
	}
	
	/**
	 * Resets everything tied to resolution. Custom mode is turned off, bandwidth control and the
	 * I-frame interval go to their resource defaults, and the bitrate goes to the new resolution's
	 * AVT figure; for example, AVT 3000 stores 3072000.
	 */
	public void setResolution(String resolutionString) {
		Context context = getContext();
		StreamSettings settings = getSettings();
		
		boolean isAutoBandwidth = context.getResources().getBoolean(R.bool.default_preference_auto_video_bitrate);
		int iframeDefaultValue = context.getResources().getInteger(R.integer.default_preference_video_iframe);

		settings.putVideoResolution(resolutionString);
		settings.putCustomVideoBitrate(false);
		settings.setBandwidthControlEnabled(isAutoBandwidth);
		settings.putVideoIFrame(iframeDefaultValue);			//from config

        this.bitRate = YouTubeBitRate.getBitRate(settings.getVideoResolutionSmallestWidth());
        
        int videoBitrateDefaultValue = this.bitRate.getAvtValue() * 1024;
		setBitrateValue(String.valueOf(videoBitrateDefaultValue));
		settings.putVideoBitrate(videoBitrateDefaultValue);
		refreshPresets(settings.isCustomVideoBitrate());
		populateBitrateSpinner(videoBitrateDefaultValue);
		populateIframeSpinner(iframeDefaultValue);
        setSummary(describeBitrate(getBitrateValue()));
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		getSettings();
		if (positiveResult) {
			commitSelection();
		}
		
		// The summary is rebuilt from settings even when the dialog is cancelled.
		setSummary(describeBitrate(getBitrateValue()));
	}
	
	
	/**
	 * Rows 0 to 3 only mark the selection and redraw the list. Row 4 retitles the dialog and opens
	 * the advanced page.
	 */
	private void selectMode(int position) {
		selectedMode = position;
		if (selectedMode < 4) {
			if (this.presetList != null) {
				this.presetList.setAdapter(new BitrateChoiceAdapter(getContext(), getEntries()));
			}
		} else {
			getDialog().setTitle(R.string.title_preference_video_custom_bitrate_dialog);
			enterAdvancedMode();
		}
	}
	
	private void commitSelection() {
		if (selectedMode < 4) {
			StreamSettings settings = getSettings();
			// Row 0 turns automatic bandwidth control on and rows 1 to 3 turn it off, even if the
			// change listener then rejects the new value.
			settings.setBandwidthControlEnabled(selectedMode == 0);
			
			String newValue = getValues()[selectedMode].toString();
			if (callChangeListener(newValue)) {
				setBitrateValue(newValue);
				settings.putVideoBitrate(Integer.parseInt(getBitrateValue()));
				settings.putCustomVideoBitrate(false);
			}
		} else {
			commitCustom();
		}
	}
	
	/**
	 * Needs the advanced views bound, because both spinners' positions are read directly. A custom
	 * bitrate always turns bandwidth control off.
	 */
	private void commitCustom() {
		int bitrate = bitrateValues[bitrateSpinner.getSelectedItemPosition()];
		Log.v("VideoBitratePreference", "video bitrate = " + bitrate);

		int interval = iframeMax - iframeSpinner.getSelectedItemPosition();
		Log.v("VideoBitratePreference", "interval = " + interval);
		
		StreamSettings settings = getSettings();
		settings.putVideoBitrate(bitrate);
		settings.putVideoIFrame(interval);
		settings.putCustomVideoBitrate(true);
		settings.setBandwidthControlEnabled(false);
	}
	
	private String describeBitrate(final String currentValue) {
		StreamSettings settings = getSettings();
		boolean isCustom = settings.isCustomVideoBitrate();
		int customValue = settings.getVideoBitrate();

		int index = findValueIndex(currentValue);
		// Example: in custom mode the result is "Custom" plus the stored bitrate. A match at rows
		// 1 to 3 gives that preset's value, and row 0 or no match gives the automatic bandwidth
		// control title.
		if (index == 4 || isCustom) {
			return "Custom " + O111Settings.formatVideoBitrateString(getContext(), customValue);
		}
		if (index > 0) { //presets
			String value = getValues()[index].toString();
			return O111Settings.formatVideoBitrateString(getContext(), value);
		}
		return getContext().getString(R.string.title_preference_auto_bandwidth_control);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Each opening starts on the preset page. enterAdvancedMode later makes the dialog
		// non-cancelable.
		this.advancedMode = false;
		builder.setCancelable(true);
	}
	
	private StreamSettings getSettings() {
		// 79110 selects the 1.1.0 settings store, anything else the 1.1.1 one
    	if (settingsSource == 79110) {
			return O110Settings.getInstance(getContext());
		}
		return O111Settings.getInstance(getContext());
	}
	

	
	/**
	 * Uses the same two-line row layout as the list preference's adapter, but the radio follows
	 * selectedMode and a click goes to selectMode.
	 */
	private class BitrateChoiceAdapter extends ArrayAdapter<CharSequence> implements View.OnClickListener {

		public BitrateChoiceAdapter(Context context, CharSequence[] entries) {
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
			radio.setChecked(position == selectedMode); 

			row.setOnClickListener(this);
			row.setTag(String.valueOf(position));
			return row;
		}

		@Override
		public void onClick(View view) {
			int pos = Integer.parseInt(view.getTag().toString());
			selectMode(pos);
		}
	}
	
}
