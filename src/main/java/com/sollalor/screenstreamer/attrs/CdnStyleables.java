package com.sollalor.screenstreamer.attrs;

import com.sollalor.screenstreamer.R;

/**
 * The custom preference attributes (res/values/attrs.xml), in the index order that the
 * preferences read them with obtainStyledAttributes.
 */
public final class CdnStyleables {
    /** 0 cdn index, 1 icon, 2 icon background, 3 summary hidden */
    public static final int[] CdnPreference = R.styleable.CdnPreference;

    /** 0 icon button hidden, 1 switch hidden */
    public static final int[] CdnChooserPreference = R.styleable.CdnChooserPreference;

    /** 0 settings source (app mode), 1 entries, 2 values */
    public static final int[] VideoBitratePreference = R.styleable.VideoBitratePreference;

    private CdnStyleables() {
    }
}
