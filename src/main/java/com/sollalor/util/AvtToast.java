/*
 * Creates toasts that either use an app layout with an icon or fall back to the platform default,
 * chosen on each call by the feature_custom_toast boolean resource. The makeText pair inflates
 * toast_with_icon and the makeText0 pair inflates toast_with_icon_o110; apart from that the four
 * methods are identical, and each puts its text into the view with id android.R.id.message through
 * Builder. Builder wraps one AvtToast. setView or setContentView must come first, because the
 * text, image and visibility setters edit the inflated layout and do nothing while none is set.
 */
package com.sollalor.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollalor.screenstreamer.R;

/**
 * The constructor is private, so instances only come from Builder.
 */
public class AvtToast extends Toast {
    private AvtToast(Context context) {
        super(context);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        if (context.getResources().getBoolean(R.bool.feature_custom_toast)) {
            return new Builder(context)
                    .setView(R.layout.toast_with_icon)
                    .setTextViewText(android.R.id.message, resId)
                    .setDuration(duration)
                    .create();
        } else {
            // With the flag off, the platform toast is returned, so callers get a plain Toast
            // rather than an AvtToast.
            return Toast.makeText(context, resId, duration);
        }
    }

    public static Toast makeText0(Context context, int resId, int duration) {
        if (context.getResources().getBoolean(R.bool.feature_custom_toast)) {
            return new Builder(context)
                    .setView(R.layout.toast_with_icon_o110)
                    .setTextViewText(android.R.id.message, resId)
                    .setDuration(duration)
                    .create();
        } else {
            return Toast.makeText(context, resId, duration);
        }
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        if (context.getResources().getBoolean(R.bool.feature_custom_toast)) {
            return new Builder(context)
                    .setView(R.layout.toast_with_icon)
                    .setTextViewText(android.R.id.message, text)
                    .setDuration(duration)
                    .create();
        } else {
            return Toast.makeText(context, text, duration);
        }
    }

    public static Toast makeText0(Context context, CharSequence text, int duration) {
        if (context.getResources().getBoolean(R.bool.feature_custom_toast)) {
            return new Builder(context)
                    .setView(R.layout.toast_with_icon_o110)
                    .setTextViewText(android.R.id.message, text)
                    .setDuration(duration)
                    .create();
        } else {
            return Toast.makeText(context, text, duration);
        }
    }

    /**
     * All setters return this for chaining and act on the single toast created in the constructor.
     */
    public static class Builder {
        private final Context mContext;
        private final AvtToast mToast;

        private View mLayout;

        public Builder(Context context) {
            mContext = context;
            mToast = new AvtToast(mContext);
        }

        public Builder setView(int layoutResId) {
            // The layout is inflated with no parent. A later setView or setContentView replaces it
            // and discards any text already set on the previous layout.
            mLayout = LayoutInflater.from(mContext).inflate(layoutResId, null);
            mToast.setView(mLayout);
            return this;
        }

        public Builder setContentView(int layoutResId) {
            // Inflates the wrapper layout and takes its message view as the container for the
            // caller's layout; that view must be a FrameLayout for the cast below.
            View v = setView(R.layout.toast_with_icon_and_view)
                    .mLayout.findViewById(android.R.id.message);
            if (v != null) {
                // Attaches the inflated content as a child of the container; if the wrapper has no
                // view with the message id, the toast keeps the bare wrapper.
                LayoutInflater.from(mContext).inflate(layoutResId, (FrameLayout) v);
            }
            return this;
        }

        public Builder setGravity(int gravity, int xOffset, int yOffset) {
            mToast.setGravity(gravity, xOffset, yOffset);
            return this;
        }

        public Builder setImageViewResource(int viewId, int resId) {
            if (mLayout != null) {
                ImageView iv = mLayout.findViewById(viewId);
                if (iv != null) {
                    iv.setImageResource(resId);
                }
            }
            return this;
        }

        public Builder setTextViewText(int viewId, int resId) {
            // The string is resolved at call time from the builder's context.
            return setTextViewText(viewId, mContext.getString(resId));
        }

        public Builder setTextViewText(int viewId, CharSequence txt) {
            if (mLayout != null) {
                TextView tv = mLayout.findViewById(viewId);
                if (tv != null) {
                    tv.setText(txt);
                }
            }
            return this;
        }

        public Builder setViewVisibility(int viewId, int visibility) {
            if (mLayout != null) {
                View v = mLayout.findViewById(viewId);
                if (v != null) {
                    v.setVisibility(visibility);
                }
            }
            return this;
        }

        public Builder setDuration(int duration) {
            mToast.setDuration(duration);
            return this;
        }

        public AvtToast create() {
            // Returns the same instance on every call, so repeated create calls share one toast.
            return mToast;
        }

        public void show() {
            mToast.show();
        }
    }
}
