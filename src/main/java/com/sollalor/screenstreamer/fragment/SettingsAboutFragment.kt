/*
 * A settings About screen that shows the version, the user agreement text and links, and a
 * developer area. The privacy, FAQ and contact links resolve the region from Country and open in a
 * view intent. A long press on the contact link sets debug logging and the developer entry's
 * visibility from prefs.developerMode. A click on that entry emails the log file through a
 * chooser, but only in developer mode. prefs is loaded in onCreate, which runs before
 * onViewCreated reads it.
 */
package com.sollalor.screenstreamer.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import geo.Country
import com.sollalor.screenstreamer.AppPreferences
import com.sollalor.screenstreamer.Links
import com.sollalor.screenstreamer.R
import info.AppInfo
import region.Regions
import support.logEvent
import logging.AppLog

class SettingsAboutFragment : BaseFragment() {

    /**
     * Assigned in onCreate. The click handlers and onViewCreated read it, and both run only after
     * onCreate.
     */
    private lateinit var prefs: AppPreferences

    private fun getDeviceInfo() = AppInfo.deviceInfo(requireActivity())

    /**
     * For example, version name 1.0 gives "<app name> v1.0 logs".
     */
    private fun getLogSubject(): String {
        val version = AppInfo.versionName(requireActivity())
        return "${getString(R.string.app_name)} v$version logs"
    }

    /**
     * The activated state flips on each click, and the app flag is set to match it.
     */
    private fun onDeveloperToggleClick(v: View) {
        v.isActivated = !v.isActivated
        getApp().developerEnabled = v.isActivated
    }

    private fun onLicensesClick(v: View) {
        logEvent("settings_about_licenses")
        navigate(R.id.action_setting_about_to_license_list)
    }

    private fun onPrivacyClick(v: View) {
        logEvent("settings_about_privacy")
        openUrl(Links.privacy(Regions.resolve(Country)))
    }

    private fun onFaqClick(v: View) {
        logEvent("settings_about_faq")
        openUrl(Links.faq(Regions.resolve(Country)))
    }

    private fun onContactClick(v: View) {
        logEvent("settings_about_contact")
        openUrl(Links.contact(Regions.resolve(Country)))
    }

    // Long press flips debug logging and refreshes the developer entry's visibility.
    private fun onReportLongClick(rootView: View, v: View): Boolean {
        // debugLogging is set to the opposite of prefs.developerMode rather than flipped from its
        // previous value. prefs is not changed here, so the visibility below reflects the current
        // developerMode.
        val app = getApp()
        app.debugLogging = !prefs.developerMode

        rootView.findViewById<View>(R.id.developer)?.visibility = if (prefs.developerMode) View.VISIBLE else View.GONE

        // Returning true consumes the long press, so the click listener does not also fire.
        return true
    }

    /**
     * The click does nothing unless developer mode is on.
     */
    private fun onReportClick(v: View) {
        if (prefs.developerMode) {
            sendLogReport()
        }
    }

    private fun sendLogReport() {
        // When the uri is null, no email is built, but the toast below is still shown.
        val uri = getApp().getOutputUri()

        if (uri != null) {
            val mail = Intent(Intent.ACTION_SEND)
            mail.type = "message/rfc822"
            mail.putExtra(Intent.EXTRA_EMAIL, arrayOf("developer@reports.example"))
            mail.putExtra(Intent.EXTRA_SUBJECT, getLogSubject())
            mail.putExtra(Intent.EXTRA_TEXT, getDeviceInfo())
            mail.putExtra(Intent.EXTRA_STREAM, uri)
            // If no app can handle the chooser, the exception is logged and execution continues to
            // the toast.
            try {
                startActivity(Intent.createChooser(mail, getString(R.string.main_share_title)))
            } catch (ex: ActivityNotFoundException) {
                AppLog.error(ex, "reportLogs")
            }
        }

        // The toast is shown on every path through this method, including when there is no log
        // uri.
        Toast.makeText(requireActivity(), "report log", Toast.LENGTH_SHORT).show()
    }

    /**
     * The url is parsed as given, and FLAG_ACTIVITY_NEW_TASK starts the viewer in a new task.
     */
    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = Uri.parse(url)
        intent.setData(uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = AppPreferences.getInstance(requireActivity())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(android.R.id.text1)?.let {
            it.text = AppInfo.versionName(requireContext())
        }

        view.findViewById<TextView>(android.R.id.text2)?.let {
            val link = SpannableString(getString(R.string.settings_about_user_agreement_more))
            // Both spans cover the full string, from 0 to its length, with flags 0. They are an
            // underline and the OnboardingPage styling.
            link.setSpan(UnderlineSpan(), 0, link.length, 0)
            link.setSpan(OnboardingPage.span(requireContext()), 0, link.length, 0)

            it.text = link

            it.setOnClickListener(this::onPrivacyClick)
        }

        view.findViewById<View>(android.R.id.button1)?.let {
            it.setOnClickListener(this::onFaqClick)
        }

        // This button shows the report text, but a short click opens the contact page. A long
        // press passes the root view so the developer entry can be found.
        view.findViewById<TextView>(android.R.id.button2)?.let {
            val link = SpannableString(getString(R.string.settings_about_report_button_text))
            link.setSpan(UnderlineSpan(), 0, link.length, 0)
            link.setSpan(OnboardingPage.span(requireContext()), 0, link.length, 0)

            it.text = link

            it.setOnClickListener(this::onContactClick)
            it.setOnLongClickListener { v ->
                return@setOnLongClickListener onReportLongClick(view, v)
            }
        }

        view.findViewById<View>(R.id.developer)?.let {
            // The initial visibility follows the same rule that the long press applies later.
            it.visibility = if (prefs.developerMode) View.VISIBLE else View.GONE
            it.setOnClickListener(this::onReportClick)
        }

        view.findViewById<View>(android.R.id.button3)?.let {
            it.setOnClickListener(this::onDeveloperToggleClick)
            // The activation state is restored from app.developerEnabled so that it matches the
            // toggle.
            it.isActivated = getApp().developerEnabled
        }

        view.findViewById<View>(android.R.id.custom)?.let {
            it.setOnClickListener(this::onLicensesClick)
        }

        view.findViewById<TextView>(android.R.id.message)?.let {
            // The {app_name} placeholder is replaced with the app's name.
            it.text = getString(R.string.settings_about_user_agreement_summary).replace("{app_name}", getString(R.string.app_name))
        }
    }

    override fun getScreenName(): String {
        return getString(R.string.ga_screen_settings_about)
    }
}
