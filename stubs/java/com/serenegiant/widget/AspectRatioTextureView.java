/*
 * Stand-in for libcommon's AspectRatioTextureView (com.serenegiant.widget), not served by any
 * package registry: the TextureView that the app's USB camera view extends.
 */
package com.serenegiant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AspectRatioTextureView extends TextureView {
    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
