package com.sollalor.libs.AvtOAuthLib.auth;

/**
 * A fragment, native or support, as FragmentManagerCompat and FragmentTransactionCompat see it.
 */
interface FragmentCompat {
    /** The fragment itself. */
    Object getFragment();
}
