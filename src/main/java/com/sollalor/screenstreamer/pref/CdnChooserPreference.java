/*
 * A checkbox-style row for one CDN that draws its own icon, on and off indicators, primary button
 * and info button. Taps on the two buttons are passed to listeners with the row's CDN index, while
 * a tap on the row itself does nothing. The CDN index and hide flags come from layout attributes
 * in the constructor, which also reads the signed-in state once; refreshSignInState reads it
 * again. onBindView caches the row's child views and wires the listeners. The title, summary and
 * checked setters each call updateViews, so the cached views follow the preference state.
 */
package com.sollalor.screenstreamer.pref;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.attrs.CdnStyleables;
import com.sollalor.screenstreamer.cdn.CdnFactory;

public class CdnChooserPreference extends CheckBoxPreference implements SettingsValueSource {
    private Drawable iconDrawable = null;
    private Drawable iconBackground = null;
    private boolean hideSummary;
    private boolean hideSwitch;
    private boolean hideIconButton;

    private ImageView iconView;
    private View onButton;
    private View offButton;
    private View infoButton;
    private TextView titleView;
    private TextView summaryView;

    /**
     * -1 when the attribute is absent; it is passed unchanged to CdnFactory and to the listeners.
     */
    private int cdnIndex = -1;
    private boolean signedIn;

    private OnPrimaryClickListener primaryClickListener;
    private OnSecondaryClickListener secondaryClickListener;

    public interface OnPrimaryClickListener {
        void onPrimaryClick(View view, int cdnIndex);
    }

    public interface OnSecondaryClickListener {
        void onSecondaryClick(View view, int cdnIndex);
    }

    public CdnChooserPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Two styleable arrays are read in turn, and each TypedArray is recycled before the
            // next one is obtained.
            TypedArray array = context.obtainStyledAttributes(attrs, CdnStyleables.CdnPreference);
            iconDrawable = array.getDrawable(1);
            iconBackground = array.getDrawable(2);
            cdnIndex = array.getInteger(0, -1);
            hideSummary = array.getBoolean(3, false);
            array.recycle();

            array = context.obtainStyledAttributes(attrs, CdnStyleables.CdnChooserPreference);
            hideSwitch = array.getBoolean(1, false);
            hideIconButton = array.getBoolean(0, false);
            array.recycle();
        }

        // Default values
        signedIn = CdnFactory.checkAuthorized(getContext(), getMode());

        // A hidden summary is forced empty so updateViews hides its view; a visible summary on a
        // signed-out row keeps the XML text.
        if (!isSummaryVisible()) {
            setSummary("");
        } else if (isActive()) {
            setSummary(CdnFactory.readDisplayName(getContext(), getMode()));
        }
    }

    /**
     * Left empty so a row tap never toggles the checked state; the state changes only through
     * setChecked.
     */
    @Override
    protected void onClick() {
        // Do nothing
    }

    @Override
    protected void onBindView(View view) {
        // If the base binding throws NullPointerException, the method returns before anything is
        // cached, so the fields keep views from any earlier bind.
        try {
            super.onBindView(view);
        }catch (NullPointerException e){
            return;
        }

        iconView = (ImageView)view.findViewById(android.R.id.icon1);
        if (iconView != null) {
            if (iconDrawable != null) {
                iconView.setImageDrawable(iconDrawable);
                if (iconBackground != null) {
                    iconView.setBackground(iconBackground);
                }
            } else {
                iconView.setImageResource(R.drawable.ic_launcher);
            }
        }
        onButton = view.findViewById(android.R.id.button1);
        offButton = view.findViewById(android.R.id.button2);
        View primaryButton = view.findViewById(android.R.id.button3);
        if (primaryButton != null) {
            // The click listener is attached only while the switch is visible, but the enabled
            // state always follows the signed-in state.
            if (isSwitchVisible()) {
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (primaryClickListener != null) {
                            primaryClickListener.onPrimaryClick(view, getMode());
                        }
                    }
                });
            }
            primaryButton.setEnabled(isActive());
        }
        infoButton = view.findViewById(android.R.id.icon2);
        if (infoButton != null) {
            if (isIconButtonVisible()) {
                infoButton.setVisibility(View.VISIBLE);
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (secondaryClickListener != null) {
                            secondaryClickListener.onSecondaryClick(view, getMode());
                        }
                    }
                });
            } else {
                infoButton.setVisibility(View.GONE);
            }
        }
        titleView = (TextView)view.findViewById(android.R.id.text1);
        summaryView = (TextView)view.findViewById(android.R.id.text2);

        updateViews();
    }

    /**
     * Can run from the constructor before any bind; the view fields are then null and updateViews
     * skips them.
     */
    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        updateViews();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        updateViews();
    }

    /**
     * Example: with the switch shown, checked and signed in, the on indicator is visible, the off
     * indicator is gone, the icon gets iconBackground or a transparent background, and the info
     * button is visible if allowed.
     */
    private void updateViews() {
        if (titleView != null ) {
            if (getTitle() != null && !getTitle().toString().isEmpty()) {
                titleView.setText(getTitle());
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
        if (summaryView != null ) {
            if (getSummary() == null || getSummary().toString().isEmpty()) {
                summaryView.setVisibility(View.GONE);
            } else {
                summaryView.setText(getSummary());
                summaryView.setVisibility(View.VISIBLE);
            }
        }
        if (onButton != null ) {
            // The on indicator uses INVISIBLE so its space stays reserved, while the off indicator
            // uses GONE.
            onButton.setVisibility(isSwitchVisible() && isChecked() ? View.VISIBLE : View.INVISIBLE);
        }
        if (offButton != null ) {
            offButton.setVisibility(isSwitchVisible() && !isChecked() ? View.VISIBLE : View.GONE);
        }
        if (iconView != null) {
            // A signed-out row always gets the grey button background, whatever iconBackground is
            // set.
            if (!isActive()) {
                iconView.setBackgroundResource(R.drawable.component_btn_type2_n);
            } else if (iconBackground != null) {
                iconView.setBackground(iconBackground);
            } else {
                iconView.setBackgroundResource(android.R.color.transparent);
            }
        }
        if (infoButton != null) {
            if (isIconButtonVisible()) {
                infoButton.setVisibility(isActive() ? View.VISIBLE : View.GONE);
            } else {
                infoButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getMode() {
        return cdnIndex;
    }

    @Override
    public boolean isActive() {
        return signedIn;
    }

    public boolean isSummaryVisible() {
        return !hideSummary;
    }

    public boolean isSwitchVisible() {
        return !hideSwitch;
    }

    public boolean isIconButtonVisible() {
        return !hideIconButton;
    }

    /**
     * Creates a new CdnFactory on each call. The summary becomes the display name when shown and
     * signed in, the not-signed-in text when shown and signed out, and empty when hidden.
     */
    public void refreshSignInState() {
        CdnFactory manager = new CdnFactory(getContext());
        signedIn = manager.isAuthorized(getMode());
        // Sync state
        setSummary(isSummaryVisible() ? (isActive() ? manager.getDisplayName(getMode()) : getContext().getString(R.string.app_settings_manage_cdn_not_sign_in)) : "");
        updateViews();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        updateViews();
    }

    public void setPrimaryClickListener(OnPrimaryClickListener listener) {
        primaryClickListener = listener;
    }

    public void setSecondaryClickListener(OnSecondaryClickListener listener) {
        secondaryClickListener = listener;
    }
}
