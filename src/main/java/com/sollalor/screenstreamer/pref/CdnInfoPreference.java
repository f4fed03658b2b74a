/*
 * A CDN account row that adds summary text on top of CdnStatePreference. When signed in the
 * summary is the account's display name, otherwise a not-signed-in message; it is left empty when
 * the layout sets the hide-summary attribute. initialize and refreshCdnState make the same
 * three-way choice, and refreshCdnState first runs the base refresh and finishes with
 * refreshViews.
 */
package com.sollalor.screenstreamer.pref;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.attrs.CdnStyleables;
import com.sollalor.screenstreamer.cdn.CdnFactory;

public class CdnInfoPreference extends CdnStatePreference {
    /**
     * Stays false for the one-argument constructor, which reads no attributes.
     */
    private boolean emptySummary = false;

    public CdnInfoPreference(Context context) {
        super(context);
    }

    public CdnInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public CdnInfoPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, CdnStyleables.CdnPreference);
            emptySummary = array.getBoolean(3, false);
            array.recycle();
        }

        // Runs after the base constructor returns, so it replaces any summary set during base
        // construction.
        if (emptySummary) {
            setSummary("");
        }
    }

    @Override
    protected void initialize(Context context) {
        if (emptySummary) {
            setSummary("");
        } else if (isActive()) {
            setSummary(CdnFactory.readDisplayName(getContext(), getMode()));
        } else {
            setSummary(getContext().getString(R.string.app_settings_manage_cdn_not_sign_in));
        }
    }

    @Override
    public void refreshCdnState() {
        super.refreshCdnState();
        if (emptySummary) {
            setSummary("");
        } else if (isActive()) {
            setSummary(CdnFactory.readDisplayName(getContext(), getMode()));
        } else {
            setSummary(getContext().getString(R.string.app_settings_manage_cdn_not_sign_in));
        }
        refreshViews();
    }
}
