/*
 * Shows the open-source license list as Compose content inside this fragment. Tapping an entry
 * opens a LicenseDocumentPage for that entry's name and asset through openPage.
 */
package com.sollalor.screenstreamer.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import com.sollalor.screenstreamer.R
import theme.AppTheme
import ui.LicenseDocumentPage
import ui.OpenSourceLicenseList
import ui.openSourceLicenses

class SettingsAboutOpenSourceFragment : BaseFragment() {

    private fun showDocument(name: String, asset: String) {
        openPage(LicenseDocumentPage.newInstance(name, asset))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = ComposeView(requireContext()).apply {
        setContent {
            AppTheme {
                // remember keyed on the fragment keeps one lambda instance across recompositions,
                // so the list gets the same callback each time instead of a fresh one.
                OpenSourceLicenseList(openSourceLicenses(), remember(this@SettingsAboutOpenSourceFragment) {
                    { name: String, asset: String ->
                        showDocument(name, asset)
                    }
                })
            }
        }
    }

    /**
     * The screen title comes from a string resource, so it follows the device language.
     */
    override fun getTitle(): String = getString(R.string.ga_screen_settings_open_source)
}
