package com.sollalor.screenstreamer.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.sollalor.screenstreamer.R;

/**
 * Shown instead of screen streaming on devices older than Android 5.0, which have no
 * MediaProjection: it tells the user that screen streaming needs a newer Android.
 */
public class O111IntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.cdn_preference_padding);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.o111_intro_requires_lollipop);
        setContentView(text);
    }
}
