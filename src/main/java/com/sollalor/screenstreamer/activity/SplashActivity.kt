/*
 * A launch activity with a two-page onboarding pager and an update prompt. The pager shows the
 * settings page first and the auth page second, and the open methods start Main2Activity or
 * Auth2Activity. showAdWidget inflates the prompt into ad_container, then posts the wiring of
 * three buttons: open Google Play, ignore for now, or ignore forever. Both ignore paths hide the
 * prompt view and call onDismiss. Only the ignore-forever path also tells the widget not to show
 * again.
 */
package com.sollalor.screenstreamer.activity

import android.content.Intent
import android.view.View
import android.view.ViewStub
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.sollalor.screenstreamer.R
import com.sollalor.screenstreamer.fragment.OnboardingPage
import update.UpdateWidget
import support.openActivity
import logging.AppLog

class SplashActivity : SplashBaseActivity() {
    /**
     * If the fragment is not attached to a SplashActivity, the as? cast yields null and the click
     * does nothing.
     */
    class AuthPageFragment : OnboardingPage.Auth() {
        override fun onNext() {
            (activity as? SplashActivity)?.openAuthActivity()
        }
    }

    class SettingsPageFragment : OnboardingPage.Settings() {
        /**
         * This value is computed on each access. requireActivity throws if the fragment is not
         * attached at that point.
         */
        override val nextIntent: Intent
            get() = Intent(requireActivity(), SettingsActivity::class.java)
    }

    override fun createPagerAdapter(): FragmentStateAdapter {
        return object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = 2

            /**
             * Position 0 is the settings page. Every other position, which is only 1 given the
             * count of 2, is the auth page.
             */
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> SettingsPageFragment()
                else -> AuthPageFragment()
            }

        }
    }

    override fun openMainActivity() {
        openActivity(Main2Activity::class.java)
    }

    override fun openAuthActivity() {
        openActivity(Auth2Activity::class.java)
    }

    /**
     * Each button lookup is nullable, so a button missing from the layout simply gets no listener.
     */
    private fun setupDialogButtons(dialogView: View, widget: UpdateWidget, activity: SplashActivity, onDismiss: ()->Unit) {
        val dialogButton1: View? = dialogView.findViewById(R.id.dialogButton1)
        val dialogButton2: View? = dialogView.findViewById(R.id.dialogButton2)
        val dialogButton3: View? = dialogView.findViewById(R.id.dialogButton3)

        dialogButton1?.setOnClickListener {
            onGooglePlayUpdateClick(widget, activity, it)
        }

        dialogButton2?.setOnClickListener {
            onIgnoreClick(dialogView, onDismiss, it)
        }

        dialogButton3?.setOnClickListener {
            onIgnoreForeverClick(widget, dialogView, onDismiss, it)
        }
    }

    override fun showAdWidget(widget: UpdateWidget, onDismiss: ()->Unit) {
        val dialogStub: View = findViewById(R.id.ad_container)
        // On the first call, ad_container is still a ViewStub, so it receives the update layout
        // and is inflated into a new view. If the found view is not a ViewStub, the elvis operator
        // falls back to the found view itself.
        val dialogView: View? = (dialogStub as? ViewStub)?.let {
            it.layoutResource = R.layout.viewstub_new_app
            it.inflate()
        } ?: dialogStub

        // Posting defers the button wiring to the view's message queue, so it runs after
        // inflation.
        dialogView?.post {
            setupDialogButtons(dialogView, widget, this, onDismiss)
        }
    }

    private fun onGooglePlayUpdateClick(widget: UpdateWidget, activity: SplashActivity, view: View) {
        AppLog.tag("SplashActivity").log("show Google Play update")

        widget.openGooglePlay(activity, "com.sollalor.livestreamer")
    }

    private fun onIgnoreForeverClick(widget: UpdateWidget, dialogView: View, onDismiss: ()->Unit, view: View) {
        AppLog.tag("SplashActivity").log("ignore and never show again")

        // The choice is recorded with the widget before the view is hidden. This is the only
        // difference from onIgnoreClick.
        widget.neverShowAgain()
        dialogView.visibility = View.GONE
        onDismiss()
    }

    private fun onIgnoreClick(dialogView: View, onDismiss: ()->Unit, view: View) {
        AppLog.tag("SplashActivity").log("ignore for now")

        dialogView.visibility = View.GONE
        onDismiss()
    }

    companion object {

    }

    /**
     * Builds an intent that relaunches this same activity.
     */
    override fun createLaunchIntent(): Intent {
        return Intent(this, SplashActivity::class.java)
    }
}
