package com.sollalor.libs.AvtOAuthLib.auth;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Wraps the support fragment manager the dialog controller shows its dialog with.
 */
class FragmentManagerCompat {
    private final FragmentManager supportFragmentManager;

    FragmentManagerCompat(FragmentManager supportFragmentManager) {
        this.supportFragmentManager = supportFragmentManager;
    }

    boolean isDestroyed() {
        return supportFragmentManager.isDestroyed();
    }

    FragmentTransactionCompat beginTransaction() {
        return new FragmentTransactionCompat(supportFragmentManager.beginTransaction());
    }

    /** Returns the fragment with the tag, or null when there is none or it is of another type. */
    <T extends FragmentCompat> T findFragmentByTag(Class<T> type, String tag) {
        Fragment fragment = supportFragmentManager.findFragmentByTag(tag);
        return type.isInstance(fragment) ? type.cast(fragment) : null;
    }
}
