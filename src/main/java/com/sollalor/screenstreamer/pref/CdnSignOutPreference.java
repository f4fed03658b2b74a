/*
 * A CDN account row that shows a sign-out button only while the account is signed in and passes
 * taps on it, with the row's CDN index, to an OnSignOutClickListener. onBindView caches the button
 * and sets the container background. refreshCdnState runs the base refresh and then updates the
 * button's visibility. initialize is empty, so this row sets no summary.
 */
package com.sollalor.screenstreamer.pref;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.sollalor.screenstreamer.R;

public class CdnSignOutPreference extends CdnStatePreference {
    public interface OnSignOutClickListener {
        void onSignOutClick(View view, int cdnIndex);
    }

    /**
     * ICONS and BUTTON_BACKGROUNDS each hold six drawables, and entries at the same position
     * belong together.
     */
    public static final int[] ICONS = { R.drawable.component_icon_twitch_n
            , R.drawable.component_icon_youtube_n
            , R.drawable.component_icon_livehousein_n
            , R.drawable.component_icon_ustream_n
            , R.drawable.component_icon_niconico_n
            , R.drawable.login_icon_facebook_n};
    public static final int[] BUTTON_BACKGROUNDS = { R.drawable.component_btn_twitch_n
            , R.drawable.component_btn_youtube_n
            , R.drawable.component_btn_livehousein_n
            , R.drawable.component_btn_ustream_n
            , R.drawable.component_btn_niconico_n
            , R.drawable.component_btn_facebook_n};

    private View signOutButton;
    private OnSignOutClickListener signOutListener;
    private View containerView;
    /**
     * A resource id of 0 means none, so the color is used instead; with the color also 0,
     * setBackgroundColor(0) gives a fully transparent background.
     */
    private int containerBackgroundRes = 0;
    private int containerBackgroundColor = 0;

    public CdnSignOutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The sign-out button is found under the text2 id; the listener reads getMode at tap time.
        signOutButton = view.findViewById(android.R.id.text2);
        if (signOutButton != null) {
            // Customize the cdn sign-out button
            signOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (signOutListener != null) {
                        signOutListener.onSignOutClick(view, getMode());
                    }
                }
            });
            signOutButton.setVisibility(isActive() ? View.VISIBLE : View.GONE);
        }

        containerView = view.findViewById(R.id.cdn_signout_preference_container);
        if (containerView != null) {
            if (containerBackgroundRes > 0) {
                containerView.setBackgroundResource(containerBackgroundRes);
            } else {
                containerView.setBackgroundColor(containerBackgroundColor);
            }
        }
    }

    @Override
    public void refreshCdnState() {
        super.refreshCdnState();
        // The button is null until the row is bound, so a refresh before binding only updates the
        // base state.
        if (signOutButton != null) {
            signOutButton.setVisibility(isActive() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void initialize(Context context) {
    }
}
