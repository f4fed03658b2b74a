/*
 * Shows the account settings list (account details, separators and a sign-out row) and handles the
 * main service's replies to two messages. After the view is created, a 20 ms delayed refresh
 * builds the list from stored prefs, turns loading on and sends 87014. A true reply rebuilds the
 * list. A failed reply either drops the credentials and restarts at AuthActivity, or shows a
 * network error. Confirming sign-out sends 87013, and both outcomes of that reply end in logout.
 * Loading state goes through a view model shared with the host activity.
 */
package com.sollalor.screenstreamer.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.sollalor.screenstreamer.AppPreferences
import com.sollalor.screenstreamer.CaptureSource
import com.sollalor.screenstreamer.R
import com.sollalor.screenstreamer.SubjectType
import com.sollalor.screenstreamer.activity.AccountActivityViewModels
import com.sollalor.screenstreamer.activity.AuthActivity
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager
import ui.MessageDialog

class SettingsAccountFragment : BaseFragment() {

    /**
     * Assigned in onCreate, but the message handlers registered in init read it, so replies must
     * not be handled before onCreate runs.
     */
    private lateinit var prefs: AppPreferences
    /**
     * Scoped to the activity, so the loading flag set here is shared with the host activity and
     * outlives this fragment.
     */
    private val viewModel: AccountActivityViewModels.AccountViewModel by activityViewModels()

    /**
     * Assigned in onViewCreated; setupRecyclerView would throw before that because the property is
     * lateinit.
     */
    private lateinit var recyclerView: RecyclerView

    init {
        // Both branches end in logout. On failure the local account data is cleared first, so
        // signing out still completes on the device.
        addMessageContract(87013) { msg ->
            if (msg?.getBoolean("result", false) == true) {
                za.a_2.q("SettingsAccountFragment").n("account revoked...")
                logout()
            } else {
                za.a_2.q("SettingsAccountFragment").n("revoke account failed!")
                setLoading(false)
                // Clear the user data even though revoking failed
                prefs.clearAccountData()
                logout()
            }
            true
        }
        addMessageContract(87014) { msg ->
            za.a_2.q("SettingsAccountFragment").a("MSG_QUERY_AVT_ACCOUNT ${msg?.getBoolean("result")}")
            if (msg?.getBoolean("result", false) == true) {
                // Update list
                setupRecyclerView()
                setLoading(false)
            } else {
                za.a_2.q("SettingsAccountFragment").n("failed to get data")
                // The login flag separates a failure that needs a new sign-in from a plain network
                // failure.
                if (msg?.getBoolean("login", false) == true) {
                    // The refresh token is invalid, so the user has to sign in again
                    za.a_2.q("SettingsAccountFragment").n("refresh token invalid, require login")
                    prefs.saveCredentials(null)
                    openMainActivity()
                } else {
                    showNetworkErrorUi("fail to fetch profile from ACCS")
                }
            }
            true
        }
    }

    /**
     * Resets the capture source to NoSource and the subject to Desktop, calls resetState(true),
     * notifies the main service with 90202, then starts AuthActivity. Loading is turned off last.
     */
    private fun logout() {
        val app = this.requireApp()
        app.captureSource = CaptureSource.NoSource
        app.subjectType = SubjectType.Desktop
        app.resetState(true)
        sendMessageToMainService(90202)
        openMainActivity()
        setLoading(false)
    }

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = AppPreferences.getInstance(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(android.R.id.list)
        // Posting to the main looper with a 20 ms delay runs the first refresh after onViewCreated
        // has returned.
        Handler(Looper.getMainLooper()).postDelayed({ delayedRefresh() }, 20)
    }

    /**
     * Builds the list from cached prefs first so rows appear at once. The 87014 reply then
     * rebuilds it with updated data.
     */
    private fun delayedRefresh() {
        setupRecyclerView()
        setLoading(true)
        sendMessageToMainService(87014)
    }

    private fun setupRecyclerView() {
        // Each call installs a new adapter with four items. The lambda ignores both of its
        // arguments and returns true, so whatever triggers it opens the sign-out dialog.
        recyclerView.adapter = d9.b_2(arrayListOf<SettingsItem>(AccountDetailItem(prefs), SeparatorItem(), SignOutItem(), SeparatorItem()), d9.b_2.l_2 {
            _: View?, _: Int ->
            showSignOutDialog()
            true
        })
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = SmoothScrollLinearLayoutManager(requireContext())
    }

    private fun openMainActivity() {
        val activity = requireActivity()
        val intent = Intent(activity, AuthActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the back stack, so back navigation cannot
        // return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    private fun setLoading(loading: Boolean) {
        viewModel.loading.l(loading)
    }

    /**
     * Equality and hashing use only itemId. Both separators keep the default 0 and compare equal,
     * while the detail item is 1 and sign-out is 2.
     */
    private abstract class SettingsItem(private val itemId: Int = 0, private val clickDisabled: Boolean) : g9.a_2<SettingsItem.ItemViewHolder>() {
        override fun equals(other: Any?): Boolean = (other as? SettingsItem)?.itemId == itemId

        override fun hashCode(): Int = itemId.hashCode()

        open class ItemViewHolder(view: View?, adapter: d9.b_2<g9.d_2<RecyclerView.d0_2>>?) : i9.b_2(view, adapter)

        /**
         * Only items built with clickDisabled false get onItemClick. SignOutItem passes true and
         * is left without it.
         */
        override fun t(adapter: d9.b_2<g9.d_2<RecyclerView.d0_2>>?, holder: ItemViewHolder?, position: Int, payloads: List<Any?>?) {
            if (!clickDisabled) {
                // Set a listener that ignores clicks
                holder?.M()?.setOnClickListener(::onItemClick)
            }
        }

        override fun m(view: View?, adapter: d9.b_2<g9.d_2<RecyclerView.d0_2>>?): ItemViewHolder =
            ItemViewHolder(view, adapter)

        private fun onItemClick(ignored: View) {
        }
    }

    private class SeparatorItem : SettingsItem(clickDisabled = false) {
        override fun d(): Int = R.layout.item_settings_separator
    }

    /**
     * The profile is read once when the item is constructed, so new data shows only after
     * setupRecyclerView builds a new item.
     */
    private class AccountDetailItem(prefs: AppPreferences) : SettingsItem(1, false) {

        private class AccountDetailViewHolder(
            view: View?,
            adapter: d9.b_2<g9.d_2<RecyclerView.d0_2>>?
        ) : ItemViewHolder(view, adapter) {
            val nameView: TextView? = view?.findViewById(android.R.id.text1)
            val emailView: TextView? = view?.findViewById(android.R.id.text2)
        }

        /**
         * With no stored profile, a demo account shows "demo" and any other account shows a blank
         * name.
         */
        private val userName = prefs.loadProfile()?.userName ?: if (prefs.isDemoAccount()) {
            "demo"
        } else {
            ""
        }

        /**
         * Calls loadProfile separately from userName. With no profile it falls back to "demo@mail"
         * for a demo account and to a blank email otherwise.
         */
        private val email = prefs.loadProfile()?.email ?: if (prefs.isDemoAccount()) {
            "demo@mail"
        } else {
            ""
        }

        override fun m(view: View?, adapter: d9.b_2<g9.d_2<RecyclerView.d0_2>>?): ItemViewHolder =
            AccountDetailViewHolder(view, adapter)

        /**
         * Calls super first so the base click rule applies. The TextViews are nullable, so a
         * layout missing text1 or text2 skips that field.
         */
        override fun t(adapter: d9.b_2<g9.d_2<RecyclerView.d0_2>>?, holder: ItemViewHolder?, position: Int, payloads: List<Any?>?) {
            super.t(adapter, holder, position, payloads)
            (holder as? AccountDetailViewHolder)?.let {
                it.nameView?.text = userName
                it.emailView?.text = email
            }
        }

        override fun d(): Int = R.layout.item_settings_account_detail
    }

    private class SignOutItem : SettingsItem(2, true) {
        override fun d(): Int = R.layout.item_settings_account_signout
    }

    override fun getTitle(): String = getString(R.string.ga_screen_settings_account)

    /**
     * Joins the two message strings with a newline. The dialog is shown only while an activity is
     * attached. Cancel just closes it, and confirm starts the revoke.
     */
    private fun showSignOutDialog() {
        val message = String.format("%s\n%s", getString(R.string.dialog_logout_message1), getString(R.string.dialog_logout_message2))
        activity?.supportFragmentManager?.let { fm ->
            MessageDialog.Builder(
                requireActivity()
            ).setTitle(R.string.dialog_logout_title).setMessage(message)
                .setNegativeButton(R.string.dialog_logout_cancel)
                .setPositiveButton(R.string.dialog_logout_confirm) {
                    requestRevoke()
                }.setCancelable(true).show(fm, "SignOutConfirm")
        }
    }

    /**
     * Loading stays on until the 87013 handler, whose branches both reach logout, which turns it
     * off.
     */
    private fun requestRevoke() {
        setLoading(true)
        sendMessageToMainService(87013)
    }
}
