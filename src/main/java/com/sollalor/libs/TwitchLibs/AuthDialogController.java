/*
 * Sets up the OAuth dialog that TwitchAuthFragment uses, with a fixed localhost redirect URI and a
 * request to clear earlier cookies.
 */
package com.sollalor.libs.TwitchLibs;

import android.support.v4.app.FragmentManager;

import com.sollalor.libs.AvtOAuthLib.auth.AvtDialogFragmentController;

class AuthDialogController extends AvtDialogFragmentController {

    AuthDialogController(FragmentManager fragmentManager) {
        super(fragmentManager, false, false);
    }

    @Override
    public String getRedirectUri() {
        return "http://localhost/Callback";
    }

    @Override
    public boolean removePreviousCookie() {
        return true;
    }
}
