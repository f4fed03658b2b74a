/*
 * Shows the account settings screen with the stored user name and email, and turns the main
 * service's replies into UI and navigation changes. The Compose view reads two LiveData fields
 * that loadProfileInfo fills from AppPreferences. Once the view exists it asks the main service
 * for the profile, unless the arguments set "refresh" to false. Replies come through message
 * contracts registered in init: a successful query reloads the fields. A revoke reply, whether it
 * succeeded or failed, resets the app's capture state and restarts at AuthActivity.
 */
package com.sollalor.screenstreamer.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import com.sollalor.screenstreamer.AppPreferences
import com.sollalor.screenstreamer.CaptureSource
import com.sollalor.screenstreamer.R
import com.sollalor.screenstreamer.SubjectType
import com.sollalor.screenstreamer.activity.AccountActivityViewModels
import com.sollalor.screenstreamer.activity.AuthActivity
import ui.AppTheme
import ui.SettingsAccountScreen

class SettingsAccountFragment3 : BaseFragment() {

    companion object

    private lateinit var prefs: AppPreferences
    private val viewModel: AccountActivityViewModels.AccountViewModel by activityViewModels()

    /**
     * Set from the arguments in setArguments, which the fragment receives before its view is
     * created. A missing bundle or key leaves it true.
     */
    private var shouldRefresh = true

    private val userNameLiveData = MutableLiveData("")
    private val emailLiveData = MutableLiveData("")

    init {
        // result of the account revoke request
        addMessageContract(87013) { data ->
            if (data?.getBoolean("result", false) == true) {
                za.a_2.a.q("SettingsAccountFragment").n("account revoked...")
                revokeLocalAccount()
            } else {
                za.a_2.a.q("SettingsAccountFragment").n("revoke account failed!")
                setLoading(false)
                prefs.clearAccount()
                revokeLocalAccount()
            }
            true
        }
        // result of the account profile query
        addMessageContract(87014) { data ->
            za.a_2.a.q("SettingsAccountFragment").a("MSG_QUERY_AVT_ACCOUNT ${data?.getBoolean("result")}")
            if (data?.getBoolean("result", false) == true) {
                loadProfileInfo()
                setLoading(false)
            } else {
                za.a_2.a.q("SettingsAccountFragment").n("failed to get data")
                if (data?.getBoolean("login", false) == true) {
                    za.a_2.a.q("SettingsAccountFragment").n("refresh token invalid, require login")
                    // The refresh token is dropped before navigating, so the login flow starts
                    // without the one just rejected.
                    prefs.refreshToken = null
                    navigateToLogin()
                } else {
                    showNetworkErrorUi("fail to fetch profile from ACCS")
                }
            }
            true
        }
    }

    /**
     * Resets the app's capture source, subject type and streaming flag, then sends 90202 to the
     * main service and opens login. Loading is cleared last, after navigation has started.
     */
    private fun revokeLocalAccount() {
        requireApp().apply {
            setCaptureSource(CaptureSource.NoSource)
            setSubjectType(SubjectType.Desktop.DESKTOP)
            setStreaming(false)
        }
        sendMessageToMainService(90202)
        navigateToLogin()
        setLoading(false)
    }

    private fun scheduleProfileRefresh() {
        // Posting to the main looper with a 20 ms delay runs the loading flag and the query after
        // onViewCreated and the current main-thread work have returned.
        Handler(Looper.getMainLooper()).postDelayed({
            setLoading(true)
            sendMessageToMainService(87014)
        }, 20)
    }

    private fun loadProfileInfo() {
        // A missing profile or a null field gives an empty string, so the screen shows blanks
        // rather than keeping old text.
        userNameLiveData.value = prefs.profile?.userName ?: ""
        emailLiveData.value = prefs.profile?.email ?: ""
    }

    private fun navigateToLogin() {
        requireActivity().let { act ->
            Intent(act, AuthActivity::class.java).apply {
                // CLEAR_TASK together with NEW_TASK empties the current task, so Back from the
                // login screen cannot return to this settings screen.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                act.startActivity(this)
            }
        }
    }

    private fun setLoading(value: Boolean) {
        // The view model is scoped to the activity, so this flag is shared with the activity and
        // its other fragments.
        viewModel.loading.value = value
    }

    private fun requestRevoke() {
        setLoading(true)
        sendMessageToMainService(87013)
    }

    override fun getScreenName() = getString(R.string.ga_screen_settings_account)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = AppPreferences.get(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        setContent {
            AppTheme {
                SettingsAccountScreen(
                    Modifier.fillMaxSize(),
                    userNameLiveData.observeAsState().value ?: "",
                    emailLiveData.observeAsState().value ?: ""
                ) {
                    // Called by the screen's revoke action. Loading stays on until the 87013 reply
                    // is handled in init.
                    requestRevoke()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadProfileInfo()
        if (shouldRefresh) {
            scheduleProfileRefresh()
        }
    }

    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        shouldRefresh = args?.getBoolean("refresh", true) ?: true
    }
}
