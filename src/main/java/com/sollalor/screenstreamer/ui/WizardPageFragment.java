/*
 * Shows one page of the first-run wizard, chosen by a layout resource id. For wizard_page2 it
 * wires two handlers: the terms text opens the terms screen, and the agree button marks the tour
 * complete, starts the sign-in activity and finishes the host activity. Any other layout is
 * inflated with no handlers.
 */
package com.sollalor.screenstreamer.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollalor.screenstreamer.AppSettings;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.pref.AppSettingsActivity;
import com.sollalor.util.WizardHelper;

public class WizardPageFragment extends Fragment {
    /**
     * Both fields are zero after the no-argument constructor, which the fragment manager uses when
     * recreating the page; onCreate then restores them from the saved state.
     */
    private int layout, position;

    /**
     * Public constructor is required, otherwise the fragment manager can't create
     * instances of this fragment properly.
     */
    public WizardPageFragment() { }

    @SuppressLint("ValidFragment")
    public WizardPageFragment(final int position, final int layout) {
        super();
        this.position = position;
        this.layout = layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring here, before onCreateView runs, gives a recreated page a real layout id to
        // inflate instead of zero.
        if (savedInstanceState != null) {
            layout = savedInstanceState.getInt("layout");
            position = savedInstanceState.getInt("position");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("layout", layout);
        outState.putInt("position", position);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(layout, container, false);
        switch (layout) {
            case R.layout.wizard_page2:
                final TextView termsView = (TextView) view.findViewById(R.id.agreement_terms);
                termsView.setText(Html.fromHtml(getString(R.string.text_terms_and_conditions)), TextView.BufferType.SPANNABLE);
                termsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(AppSettingsActivity.buildTermsIntent(getActivity()));
                    }
                });

                TextView agreeButton = (TextView) view.findViewById(R.id.ButtonAgree);
                agreeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        launchSignIn();
                    }
                });
                break;
        }
        return view;
    }

    /**
     * Finishing the host activity after starting sign-in means that pressing back from sign-in
     * does not return to the wizard.
     */
    private void launchSignIn() {
        // A click that arrives after the fragment has detached finds no activity, and it returns
        // without marking the tour complete.
        if (getActivity() == null) {
            Log.e("WizardFragment", "this shouldn't happen!");
            return;
        }

        AppSettings mPrefHelper = AppSettings.getInstance(getActivity());

        mPrefHelper.markTourComplete();
        startActivity(WizardHelper.getO111SignInIntent(getActivity()));
        getActivity().finish();
    }
}
