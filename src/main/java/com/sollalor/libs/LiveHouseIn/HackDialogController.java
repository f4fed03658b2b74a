/*
 * Adapts the auth library's dialog fragment controller with a fixed local redirect address, and
 * answers true when asked whether to remove the previous cookie.
 */
package com.sollalor.libs.LiveHouseIn;

import android.support.v4.app.FragmentManager;

import com.sollalor.libs.AvtOAuthLib.auth.AvtDialogFragmentController;

class HackDialogController extends AvtDialogFragmentController {

    public HackDialogController(FragmentManager activity) {
        super(activity);
    }

    @Override
    public String getRedirectUri() {
        return "https://localhost/Callback";
    }

    @Override
    public boolean removePreviousCookie() {
        return true;
    }
}
