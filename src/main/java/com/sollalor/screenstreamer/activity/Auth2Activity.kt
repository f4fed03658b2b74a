/*
 * Specializes the authentication screen: it returns to SplashActivity, does not require login,
 * moves on to Main2Activity, and hosts an Auth2Fragment whose intent targets Auth2Activity again.
 */
package com.sollalor.screenstreamer.activity

import android.content.Intent
import com.sollalor.screenstreamer.fragment.BaseFragment2

class Auth2Activity : AuthActivity() {
    internal class Auth2Fragment : AuthFragment() {
        override fun createIntent(): Intent = Intent(requireActivity(), Auth2Activity::class.java)
    }

    override fun getSplashIntent(): Intent = Intent(this, SplashActivity::class.java)
    override fun isLoginRequired() = false
    override fun navigateToMain() {
        launchActivity(Main2Activity::class.java)
    }
    override fun createFragment(): BaseFragment2 = Auth2Fragment()
}
