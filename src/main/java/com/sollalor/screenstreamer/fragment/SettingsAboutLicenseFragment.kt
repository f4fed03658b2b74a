/*
 * Shows one open-source license text. The navigation argument supplies a file name, and that file
 * is read from the assets folder under licenses/ into the message TextView. The view shows empty
 * text when the file cannot be read.
 */
package com.sollalor.screenstreamer.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.navArgs
import com.sollalor.screenstreamer.R
import navargs.LicenseArgs
import java.io.IOException
import java.io.InputStreamReader

class SettingsAboutLicenseFragment : BaseFragment() {
    /**
     * Despite its name, this holds the navigation arguments read by navArgs. Only fileName is
     * used.
     */
    private val licenseViewModel by navArgs<LicenseArgs>()

    /**
     * Reads in 1024-char chunks and appends only the count actually read, so 2500 chars arrive as
     * 1024, 1024 and 452. It trims characters up to and including space from both ends. Any
     * IOException, such as a missing asset, gives null.
     */
    private fun readAssetText(context: Context, path: String, charset: String = "UTF8"): String? {
        return try {
            val stream = context.assets.open(path)
            val streamReader = InputStreamReader(stream, charset)
            val text = StringBuilder()
            while (true) {
                val buf = CharArray(1024)
                val len = streamReader.read(buf)
                // read returns -1 at end of stream. A zero count also ends the loop.
                if (len <= 0) break
                text.append(buf, 0, len)
            }

            streamReader.close()

            text.toString().trim { it <= ' ' }
        } catch (ex: IOException) {
            null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_empty, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(android.R.id.message)?.let {
            // A missing or unreadable asset gives null, which is shown as empty text.
            val text = readAssetText(requireContext(), "licenses/${licenseViewModel.fileName}")
            it.text = text ?: ""
        }
    }

    override fun getScreenName(): String {
        return getString(R.string.ga_screen_settings_open_source)
    }
}
