/*
 * Shows one toggle button whose activated state mirrors the privacy flag in AppPreferences.
 * onCreate loads the preferences before any view exists. onViewCreated wires the button and seeds
 * its state from the stored flag. Each click flips the button and writes the new state straight
 * back, so the stored flag and the button stay in step.
 */
package com.sollalor.screenstreamer.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sollalor.screenstreamer.AppPreferences
import com.sollalor.screenstreamer.R

class SettingsPersonalFragment : BaseFragment() {
    /**
     * Assigned in onCreate, which the fragment lifecycle runs before onViewCreated, so the button
     * code can read it without a null check.
     */
    private lateinit var prefs: AppPreferences

    override fun getScreenName() = getString(R.string.ga_screen_settings_privacy)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = AppPreferences.getInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_settings_personal, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the layout has no android.R.id.button1, no listener is attached and the stored
        // preference is never changed here.
        view.findViewById<View>(android.R.id.button1)?.let { button ->
            button.setOnClickListener { togglePrivacy(it) }
            button.isActivated = prefs.isPrivacyEnabled
        }
    }

    private fun togglePrivacy(view: View) {
        // The view's own activated flag supplies the new value: flipping it first and then copying
        // it means a press on an activated button stores false.
        view.isActivated = !view.isActivated
        prefs.isPrivacyEnabled = view.isActivated
    }
}
