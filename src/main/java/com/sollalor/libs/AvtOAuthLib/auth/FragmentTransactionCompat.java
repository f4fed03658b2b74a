/*
 * Wraps one fragment transaction, either a platform or a support-library one, chosen by the
 * constructor used; the other field is always null. remove dispatches to whichever is set and
 * returns this for chaining.
 */
package com.sollalor.libs.AvtOAuthLib.auth;

import android.annotation.TargetApi;
import android.app.FragmentTransaction;
import android.os.Build;
import android.support.v4.app.Fragment;

class FragmentTransactionCompat {
    private final FragmentTransaction nativeFragmentTransaction;
    private final android.support.v4.app.FragmentTransaction supportFragmentTransaction;

    FragmentTransactionCompat(FragmentTransaction nativeFragmentTransaction) {
        this.nativeFragmentTransaction = nativeFragmentTransaction;
        this.supportFragmentTransaction = null;
    }

    FragmentTransactionCompat(android.support.v4.app.FragmentTransaction supportFragmentTransaction) {
        this.supportFragmentTransaction = supportFragmentTransaction;
        this.nativeFragmentTransaction = null;
    }

    Object getFragmentTransaction() {
        // With the native constructor the support field is null, so the native transaction is
        // returned.
        if (supportFragmentTransaction == null) {
            return nativeFragmentTransaction;
        } else {
            return supportFragmentTransaction;
        }
    }

    /**
     * The platform FragmentTransaction exists only from Honeycomb on.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FragmentTransactionCompat remove(final FragmentCompat fragment) {
        if (supportFragmentTransaction != null) {
            // The cast requires the FragmentCompat to wrap the same kind of fragment as the
            // transaction; a mismatch throws ClassCastException.
            supportFragmentTransaction.remove((Fragment) fragment.getFragment());
        } else {
            nativeFragmentTransaction.remove((android.app.Fragment)fragment.getFragment());
        }

        return this;
    }
}
