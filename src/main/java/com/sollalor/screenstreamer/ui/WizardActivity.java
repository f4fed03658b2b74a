/*
 * Shows the terms agreement screen shown before the portal can be reached. Agreeing marks the tour
 * complete, starts the intent WizardHelper builds from this activity's intent, and finishes. The
 * layout depends on the o110 feature flag, and the theme depends on the app mode. When the layout
 * contains a viewPager, pages come from pageLayouts and dots from indicatorIds, PageChangeListener
 * keeps the dots in step with the page, and Back steps back one page before leaving.
 */
package com.sollalor.screenstreamer.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.sollalor.screenstreamer.AppSettings;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.pref.AppSettingsActivity;
import com.sollalor.util.AnalyticsHelper;
import com.sollalor.util.WizardHelper;

public class WizardActivity extends FragmentActivity {

    /**
     * Indexed by pager position in getItem, as indicatorIds is in updateIndicators, so both arrays
     * must cover every position the pager reports.
     */
    private static final int [] pageLayouts = {
        R.layout.wizard_page1,
        R.layout.wizard_page2,
    };

    private static final int [] indicatorIds = {
        R.id.indicator1,
        R.id.indicator2,
    };

    private android.support.v4.view.ViewPager pager;
    private View[] indicators;
    private PageChangeListener pageListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so the views below are created with this
        // theme.
        if (((StreamerApplication) getApplication()).getAppMode() == 79111) {
            setTheme(R.style.AppTheme_Activity);
        }
        super.onCreate(savedInstanceState);
        AnalyticsHelper ga = new AnalyticsHelper(this, getString(R.string.ga_screen_wizard));
        ga.setup();
        ga.dispose();

        if (getResources().getBoolean(R.bool.feature_enable_o110_support)) {
            setContentView(R.layout.wizard_app_page1);
        } else {
            setContentView(R.layout.wizard_page1);
        }

        // Both layouts must contain agreement_terms, agreement_terms_google and ButtonAgree, since
        // each lookup is used without a null check.
        TextView terms = (TextView) findViewById(R.id.agreement_terms);
        terms.setText(Html.fromHtml(getString(R.string.text_terms_and_conditions)), TextView.BufferType.SPANNABLE);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(AppSettingsActivity.buildTermsIntent(WizardActivity.this));
            }
        });
        TextView googleTerms = (TextView) findViewById(R.id.agreement_terms_google);
        googleTerms.setText(Html.fromHtml(getString(R.string.text_terms_and_conditions_google)), TextView.BufferType.SPANNABLE);
        googleTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(AppSettingsActivity.buildPrivacyPolicyIntent(WizardActivity.this));
            }
        });
        findViewById(R.id.ButtonAgree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAgreeClicked();
            }
        });
        // The pager is optional; without it indicators stays null and Back always leaves the
        // activity.
        pager = (android.support.v4.view.ViewPager) findViewById(R.id.viewPager);
        if (pager != null) {
            pager.setAdapter(new WizardPagerAdapter(getSupportFragmentManager()));
            pageListener = new PageChangeListener();
            pager.addOnPageChangeListener(pageListener);
            indicators = new View[indicatorIds.length];
            for (int i = 0; i < indicatorIds.length; i++) {
                indicators[i] = findViewById(indicatorIds[i]);
            }
            // The first page starts highlighted, since onPageSelected does not fire for the
            // initial page.
            updateIndicators(0);
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener so the pager no longer calls into this destroyed activity.
        if (pager != null && pageListener != null) {
            pager.removeOnPageChangeListener(pageListener);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (pager != null) {
            // Example: on page 1 Back moves to page 0; on page 0 it leaves the activity.
            if (pager.getCurrentItem() == 0) {
                super.onBackPressed();
            } else {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        } else {
            super.onBackPressed();
        }
    }

    private class WizardPagerAdapter extends FragmentPagerAdapter {
        public WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is created for each position, carrying the layout for that position.
            return new WizardPageFragment(position, pageLayouts[position]);
        }
    }

    private class PageChangeListener implements android.support.v4.view.ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            updateIndicators(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Resets every dot to unselected, then highlights the one at position; dots whose ids are
     * missing from the layout are null and skipped.
     */
    private void updateIndicators(int position) {
        if (indicators.length > 0) {
            // make all unselected
            for (View indicator : indicators) {
                if (indicator != null) {
                    indicator.setBackgroundResource(R.drawable.wizard_indicator_unchoose);
                }
            }
            // make choose selected
            View chosen = indicators[position];
            if (chosen != null) {
                chosen.setBackgroundResource(R.drawable.wizard_indicator_choose);
            }
        }
    }

    private void onAgreeClicked() {
        // Once marked, SplashActivity.proceedToNextScreen sends later starts to the portal instead
        // of this screen.
        AppSettings.getInstance(this).markTourComplete();
        startActivity(WizardHelper.getAgreeAndContinueIntent(this, getIntent()));
        // Finishing removes the wizard from the back stack so Back from the next screen does not
        // return here.
        finish();
    }
}
