/*
 * A settings screen that uses activity_settings as its content and names SplashActivity as its
 * splash intent.
 */
package com.sollalor.screenstreamer.activity

import android.content.Intent
import com.sollalor.screenstreamer.R

class SettingsActivity : AccountActivityViewModels() {
    override fun createSplashIntent(): Intent = Intent(this, SplashActivity::class.java)

    override fun setupContent() {
        setContentView(R.layout.activity_settings)
    }
}
