/*
 * Shows one CDN as a preference row with an icon, title and summary, and tracks whether that CDN
 * is authorized. The constructors read the CDN id, icon and icon background from XML attributes,
 * ask CdnFactory whether that id is authorized, and then hand over to the subclass's initialize.
 * Binding finds the standard icon1, text1 and text2 views. refreshViews keeps those views in step
 * with the title, the summary and the enabled flag, and it runs again whenever the title or
 * summary changes.
 */
package com.sollalor.screenstreamer.pref;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.attrs.CdnStyleables;
import com.sollalor.screenstreamer.cdn.CdnFactory;

/**
 * CDN Enable/Disable Preference
 */
public abstract class CdnStatePreference extends Preference implements SettingsValueSource {

	private TextView titleView;
	private TextView summaryView;
	ImageView iconView;

	/**
	 * Icon and background come from XML. With no icon the launcher icon is shown. With no
	 * background an active row gets a transparent background.
	 */
	Drawable icon = null;
	Drawable iconBackground = null;
	/**
	 * CDN id from styled attribute 0. It stays -1 when no attributes are given, and getMode passes
	 * it to CdnFactory.
	 */
	int cdnId = -1;
	private boolean cdnEnabled;
	
	CdnStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
	}

	CdnStatePreference(Context context) {
        super(context);
        readAttributes(context, null);
	}

    CdnStatePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CdnStatePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
	}
	
	/**
	 * Attribute indices follow CdnStyleables.CdnPreference: 0 is the id, 1 the icon and 2 the
	 * background. The authorization check has to come after the id is read, because getMode
	 * returns cdnId.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
	        TypedArray a = context.obtainStyledAttributes(attrs, 
	        		CdnStyleables.CdnPreference);
	        icon = a.getDrawable(1);
	        iconBackground = a.getDrawable(2);
	        
	        cdnId = a.getInteger(0, -1);
	        
	        a.recycle();
		}

        cdnEnabled = CdnFactory.checkAuthorized(context, getMode());
        // initialize runs inside this class's constructor, so a subclass's own field initializers
        // have not yet run when it is called.
        initialize(context);
        
	}
	
	@Override
    protected void onBindView(View view) {
        super.onBindView(view);

        this.iconView = (ImageView)view.findViewById(android.R.id.icon1);
        if (iconView != null) {
	        	if (icon != null) {
	        		iconView.setImageDrawable(icon);
	        	} else {
	        		iconView.setImageResource(R.drawable.ic_launcher);
	        	}
        }
        this.titleView = (TextView)view.findViewById(android.R.id.text1);
        this.summaryView = (TextView)view.findViewById(android.R.id.text2);
        refreshViews();
	}

	/**
	 * Hides the title or summary view when its text is null or empty, instead of leaving a blank
	 * line. Before onBindView the view fields are null, so calls made then only store the text.
	 */
	void refreshViews() {
        if (this.titleView != null) {
        	if (getTitle() == null || getTitle().toString().isEmpty()) {
        		titleView.setVisibility(View.GONE);
        	} else {
	        	titleView.setText(getTitle());
	        	titleView.setVisibility(View.VISIBLE);
        	}
        }
        if (this.summaryView != null) {
        	if (getSummary() == null || getSummary().toString().isEmpty()) {
        		summaryView.setVisibility(View.GONE);
        	} else {
        		summaryView.setText(getSummary());
        		summaryView.setVisibility(View.VISIBLE);
        	}
        }
        // An inactive CDN always gets the fixed button background. An active one gets its XML
        // background, or transparent if it has none.
        if (this.iconView != null) {
    		if (!isActive()) {
    			iconView.setBackgroundResource(R.drawable.component_btn_type2_n);
    		} else {
    			if (iconBackground != null) {
    				iconView.setBackground(iconBackground);
    			} else {
    				iconView.setBackgroundResource(android.R.color.transparent);
    			}
    		}
        }
	}

    @Override
    public void setSummary(CharSequence summary) {
    	super.setSummary(summary);
    	refreshViews();
    }
    
    @Override
    public void setTitle(CharSequence title) {
    	super.setTitle(title);
    	refreshViews();
    }

	@Override
	public int getMode() {
		return cdnId;
	}

	@Override
	public boolean isActive() {
		return cdnEnabled;
	}
	
	/**
	 * Only updates the flag. Bound views show the new state the next time refreshViews runs, for
	 * example on setTitle, setSummary or a rebind.
	 */
	public void refreshCdnState() {
		cdnEnabled = CdnFactory.checkAuthorized(getContext(), getMode());
	}
	
	protected abstract void initialize(Context context);
	
}
