/*
 * Shows a single settings guide screen picked by the "target" extra. A SparseArray maps each
 * target id to a title string and a fragment class, and FragmentInfo creates that fragment by
 * reflection. The title view and container are filled in onCreate, and the companion's
 * createIntent builds the matching launch intent. Unknown targets leave only the toolbar.
 */
package com.sollalor.screenstreamer.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.sollalor.screenstreamer.R
import com.sollalor.screenstreamer.fragment.BaseFragment
import com.sollalor.screenstreamer.fragment.SettingsGuideAndroidFragment
import com.sollalor.screenstreamer.fragment.SettingsGuideObsFragment
import logging.Log

class DirectSettingsActivity : ToolbarActivity() {
    /**
     * createFragment calls the class's no-argument constructor. A failing constructor is logged,
     * and a failing constructor or a result that is not a BaseFragment ends in
     * IllegalArgumentException.
     */
    data class FragmentInfo(val title: Int, private val cls: Class<*>) {
        fun createFragment(): BaseFragment {
            try {
                val fragment = cls.getDeclaredConstructor().newInstance()
                if (fragment is BaseFragment) {
                    return fragment
                }
            } catch (e: Exception) {
                Log.forTag("SettingsActivity").error(e, "Incorrect constructor")
            }

            throw IllegalArgumentException("incorrect ${cls.canonicalName}")
        }
    }

    /**
     * Keys are the target ids that callers pass to createIntent.
     */
    private val fragmentInfos = SparseArray<FragmentInfo>()

    init {
        fragmentInfos.put(
            R.id.guideAndroidFragment,
            FragmentInfo(R.string.settings_guide_android_title, SettingsGuideAndroidFragment::class.java)
        )

        fragmentInfos.put(
            R.id.guideObsFragment,
            FragmentInfo(R.string.settings_guide_usage003_text001, SettingsGuideObsFragment::class.java)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_direct_settings)

        y0(findViewById<Toolbar>(R.id.toolbar))
        q0()?.apply {
            // Turn on the Up button
            t(false)
            s(true)

            // Customize the back button
            v(R.drawable.button_closed)
        }

        // A null intent or a missing extra both give 0, which matches no key, so no title or
        // fragment is set.
        val target = intent?.getIntExtra("target", 0) ?: 0
        // Checking indexOfKey first keeps get from returning null for an unknown target.
        if (fragmentInfos.indexOfKey(target) >= 0) {
            val fragmentInfo = fragmentInfos.get(target)
            findViewById<TextView>(R.id.settingsTitle)?.text = getString(fragmentInfo.title)

            val fragment = fragmentInfo.createFragment()
            g0().m().p(R.id.container, fragment).h()
        }
    }

    companion object {
        fun createIntent(context: Context, target: Int): Intent {
            return Intent(context, DirectSettingsActivity::class.java).apply {
                putExtra("target", target)
            }
        }
    }

    override fun getScreenKey() = "settings"
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Go to the previous activity
                onBackPressed()
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
