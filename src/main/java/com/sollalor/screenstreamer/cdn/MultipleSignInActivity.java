package com.sollalor.screenstreamer.cdn;

import android.content.Intent;
import android.os.Bundle;

import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.util.WizardHelper;

/**
 * Sign-in screen, opened when the app mode has no streaming service chosen (switch state -1) or
 * after a sign-out: the service list of CdnChooseActivity, where a service that is not signed in
 * opens its sign-in. Once one is signed in and chosen, the mode's main screen opens. Started with
 * "cdn_action" 2302, it first signs out of the mode's current service.
 */
public class MultipleSignInActivity extends CdnChooseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && getIntent().getIntExtra("cdn_action", 0) == 2302) {
            int appMode = ((StreamerApplication) getApplication()).getAppMode();
            Intent signOut = new Intent(this, CdnConfigActivity.class);
            signOut.putExtra("cdn_index", new CdnFactory(this).getSwitchState(appMode));
            signOut.putExtra("cdn_action", 2302);
            startActivityForResult(signOut, 2302);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2302 && resultCode == RESULT_OK && data != null) {
            onItemRemoved(data.getIntExtra("cdn_index", -1));
            CdnPreferenceFragment list = (CdnPreferenceFragment) getFragmentManager().findFragmentById(android.R.id.custom);
            if (list != null) {
                list.populateCdnPreferences();
                list.refreshCdnStates();
            }
        }
    }

    @Override
    public void onItemSelected(int index) {
        super.onItemSelected(index);
        StreamerApplication app = (StreamerApplication) getApplication();
        switch (app.getAppMode()) {
            case 79111:
                startActivity(WizardHelper.getO111MainActivityIntent(this, app));
                break;
            case 79110:
            case 6667310:
                startActivity(WizardHelper.getO110MainActivityIntent(this, null));
                break;
        }
        // Hands the choice to the bound streamer service and finishes.
        onBackPressed();
    }
}
