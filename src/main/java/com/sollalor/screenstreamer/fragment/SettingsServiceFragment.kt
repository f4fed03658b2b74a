/*
 * Shows the streaming-destination settings list: an SRT section, then an RTMP section with
 * provider accounts and custom servers, all rendered as one flat list of settings items.
 * rebuildItems fills the shared items list from AppPreferences, and createAdapter wraps it in a
 * multi-select adapter with the current SRT and RTMP rows preselected. Every click is routed by
 * the tapped view's tag to add, delete or select handlers. Adding a provider account or deleting
 * one is done by sending a message to the main service, and the result comes back through the
 * overridden callbacks. Adding an SRT receiver first caches the capture source and subject in the
 * activity-scoped view model and switches to test mode; onSrtReceiverResult later restores them.
 */
package com.sollalor.screenstreamer.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.sollalor.screenstreamer.AppPreferences
import com.sollalor.screenstreamer.CaptureSource
import com.sollalor.screenstreamer.CdnProvider
import com.sollalor.screenstreamer.R
import com.sollalor.screenstreamer.SubjectType
import com.sollalor.screenstreamer.SubjectType.Rtmp
import com.sollalor.screenstreamer.SubjectType.Srt
import com.sollalor.screenstreamer.activity.AccountActivityViewModels.AccountViewModel
import com.sollalor.screenstreamer.activity.AuthActivity
import com.sollalor.screenstreamer.fragment.SettingsItems.AddSrtItem
import com.sollalor.screenstreamer.fragment.SettingsItems.CdnProviderItem
import com.sollalor.screenstreamer.fragment.SettingsItems.CdnTitleItem
import com.sollalor.screenstreamer.fragment.SettingsItems.CustomRtmpItem
import com.sollalor.screenstreamer.fragment.SettingsItems.CustomRtmpTitleItem
import com.sollalor.screenstreamer.fragment.SettingsItems.DividerItem
import com.sollalor.screenstreamer.fragment.SettingsItems.NoCustomRtmpItem
import com.sollalor.screenstreamer.fragment.SettingsItems.NoSrtReceiverItem
import com.sollalor.screenstreamer.fragment.SettingsItems.PaddingItem
import com.sollalor.screenstreamer.fragment.SettingsItems.RtmpAccountItem
import com.sollalor.screenstreamer.fragment.SettingsItems.SectionHeaderItem
import com.sollalor.screenstreamer.fragment.SettingsItems.SettingsItem
import com.sollalor.screenstreamer.fragment.SettingsItems.SpacerItem
import com.sollalor.screenstreamer.fragment.SettingsItems.SrtEntryItem
import com.sollalor.screenstreamer.fragment.SettingsItems.SrtReceiverItem
import com.sollalor.screenstreamer.fragment.SettingsItems.SrtReceiverTitleItem
import com.sollalor.screenstreamer.fragment.SettingsItems.SubjectSettingsItem
import com.chauthai.swipereveallayout.ViewBinderHelper
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager
import o4.i_2

class SettingsServiceFragment: BaseSettingsFragment() {
	companion object {
		const val TAG = "SettingsServiceFragment"
	}

	/**
	 * Assigned only in onViewCreated, so refreshAdapter must not run before the view exists.
	 */
	private lateinit var recyclerView: RecyclerView
	private lateinit var prefs: AppPreferences
	/**
	 * Single backing list for the adapter; click positions are looked up here, so it must match
	 * what the adapter currently shows.
	 */
	private val items = ArrayList<SettingsItem>()
	private var adapter: FlexibleAdapter<*>? = null
	/**
	 * Kept so onCleanUp can dismiss the add-provider dialog if it is still open.
	 */
	private var addCdnDialog: i_2? = null
	/**
	 * Set when an account request is sent so onRequestAuthResult can log how long the reply took.
	 */
	private var authRequestStartTime: Long = 0L

	/**
	 * One helper is shared by every swipeable row, which lets it keep only one row open at a time.
	 */
	private val viewBinderHelper = ViewBinderHelper()
	private val viewModel: AccountViewModel by activityViewModels()

	override val analyticsScreenName: String
		get() = getString(R.string.ga_screen_settings_platform)

	override val authIntent: Intent
		get() = Intent(requireActivity(), AuthActivity::class.java)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		prefs = AppPreferences.from(requireContext())
	}

	override fun onCreateView(
			inflater: LayoutInflater, container: ViewGroup?,
			savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.fragment_settings_service, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		val rv = view.findViewById<RecyclerView>(android.R.id.list)
		rebuildItems()

		rv.adapter = createAdapter()
		rv.setHasFixedSize(true)
		rv.layoutManager = SmoothScrollLinearLayoutManager(requireContext())

		recyclerView = rv
	}

	fun createAdapter(): FlexibleAdapter<*> {
		// The view tag picks the action: "delete" asks to confirm removal, "new" opens the add
		// flow for that header, and any other tap selects the row.
		val listener = FlexibleAdapter.OnItemClickListener { view, position: Int ->
			when (view?.tag) {
				"delete" -> handleDeleteClick(position)
				"new" -> handleNewItemClick(view, position)
				else -> onSubjectItemClick(position)
			}
			true
		}

		val adapter = FlexibleAdapter(items, listener).apply {
			setMode(2) // Mode.MULTI

			// select current selected SRT/RTMP
			val srt = app.subjectType as? Srt ?: prefs.selectedSrt()
			val srtIdx = indexOfSubject(srt)
			// A match at index 0 is never preselected, and -1 (not found) is skipped.
			if (srtIdx > 0) {
				toggleSelection(srtIdx)
			}

			val rtmp = app.subjectType as? Rtmp ?: prefs.selectedRtmp()
			val rtmpIdx = indexOfSubject(rtmp)
			if (rtmpIdx > 0) {
				toggleSelection(rtmpIdx)
			}
		}

		this.adapter = adapter
		return adapter
	}

	/** Rebuild the items in the list. */
	fun rebuildItems(supportSceenCaptures: Boolean = true, supportRtmp: Boolean = true): ArrayList<SettingsItem> {
		// Clearing first means each rebuild starts from the current preferences and leaves no rows
		// behind.
		items.clear()
		if (supportSceenCaptures) addSrtItems()
		if (supportRtmp) addRtmpItems()
		return items
	}

	/** Rebuilds the items and sets a new adapter. */
	override fun refreshAdapter() {
		rebuildItems()
		recyclerView.adapter = createAdapter()
	}

	/** Returns the index of item for the given subject or -1 if not found. */
	fun indexOfSubject(subject: SubjectType? ): Int {
		// Only subject rows are compared, so headers and spacers are never matched; the first
		// match wins.
		items.filterIsInstance<SubjectSettingsItem>().firstOrNull {
			it.subjectType == subject }?.let { return items.indexOf(it) }
		return -1
	}

	private fun addSrtItems() {
		// SRT section
		items.add(SectionHeaderItem(getString(R.string.settings_platform_srt_section_header)))
		// Since isSrtSupported returns false, the add row and the engine entries are skipped, and
		// the section starts straight with the receiver title.
		if (isSrtSupported()) {
			items.add(AddSrtItem())
			for (t in prefs.camEngines()) {
				items.add(SrtEntryItem(t, viewBinderHelper))
			}
		}

		// SRT Receiver
		items.add(SrtReceiverTitleItem(getString(R.string.settings_platform_srt_receiver_title)))
		viewBinderHelper.setOpenOnlyOne(true) // only one opened item per time
		// A placeholder row is shown instead of an empty block when no receivers are saved.
		if (prefs.srtReceivers().isEmpty()) {
			items.add(NoSrtReceiverItem())
		} else {
			for (item in prefs.srtReceivers()) {
				items.add(SrtReceiverItem(receiver = item, viewBinderHelper = viewBinderHelper))
			}
		}
		items.add(PaddingItem(requireContext(), 10f))
	}

	private fun addRtmpItems() {
		// RTMP section
		items.add(SpacerItem())
		items.add(SectionHeaderItem(getString(R.string.settings_platform_rtmp_section_header)))

		// add internet RTMP CDN accounts
		items.add(CdnTitleItem(getString(R.string.settings_platform_rtmp_cdn_title)))
		for (account in prefs.rtmpAccounts()) {
			items.add(RtmpAccountItem(account=account, viewBinderHelper=viewBinderHelper))
		}

		// add internet custom RTMP
		items.add(PaddingItem(requireContext(), 10f))
		items.add(DividerItem())
		items.add(CustomRtmpTitleItem(getString(R.string.settings_platform_rtmp_custom_title)))
		if (prefs.customRtmps().isEmpty()) {
			items.add(NoCustomRtmpItem())
		} else {
			val list = prefs.customRtmps()
			list.forEachIndexed { i, item ->
				items.add(CustomRtmpItem(item, viewBinderHelper))
				// Dividers go only between entries: with three custom servers the rows are item,
				// divider, item, divider, item.
				if (i != prefs.customRtmps().lastIndex) items.add(DividerItem())
			}
		}
		items.add(SpacerItem())
	}

	/**
	 * Add actions come from the header rows. Each receiver or custom-server add is checked against
	 * maxAccounts first, and a limit message is shown instead of the dialog.
	 */
	private fun handleNewItemClick(view: View, position: Int) {
		val item = items[position]
		when (item) {
			is AddSrtItem -> {
				// start finder fragment
				navigate(R.id.action_service_to_finder)
			}
			is SrtReceiverTitleItem -> {
				if (prefs.srtReceivers().size >= maxAccounts()) {
					showSrtLimit()
				} else {
					showAddSrtReceiverDialog()
				}
			}
			is CustomRtmpTitleItem -> {
				if (prefs.customRtmps().size >= maxAccounts()) {
					showCustomLimit()
				} else {
					showAddCustomRtmpDialog()
				}
			}
			is CdnTitleItem -> {
				showAddCdnDialog()
			}
		}
	}

	/**
	 * Only subject rows can be deleted; a delete tag on any other row is ignored.
	 */
	private fun handleDeleteClick(position: Int) {
		val item = items[position]
		val subject = (item as? SubjectSettingsItem)?.subjectType
		if (subject != null) showDeleteConfirmation(subject)
	}

	/**
	 * Picks the same-kind filter for selectSubjectAt, so choosing an SRT row only clears another
	 * SRT row and leaves the RTMP choice intact.
	 */
	fun onSubjectItemClick(position: Int) {
		// toggle subject
		when (val item = items[position]) {
			is SubjectSettingsItem -> {
				val subject = item.subjectType
				when (subject) {
					is Srt -> selectSubjectAt(position) {
						(items[it] as? SubjectSettingsItem)?.subjectType is Srt
					}
					is Rtmp -> selectSubjectAt(position) {
						(items[it] as? SubjectSettingsItem)?.subjectType is Rtmp
					}
				}
			}
		}
	}

	override fun onBackPressed() {
		za.a_2.a.q(TAG).a("onBackPressed")
	}

	override fun onResultReceived(requestCode: Int) {
	}

	override fun updateLoadingState(srt: Boolean, rtmp: Boolean) {
		viewModel.loading.l(srt)
	}

	/**
	 * Ends the test-mode connection started by showAddSrtReceiverDialog. The receiver is saved
	 * only when connected; in both cases the cached capture source and subject are restored
	 * afterwards.
	 */
	override fun onSrtReceiverResult(connected: Boolean, error: String) {
		za.a_2.a.q(TAG).m(">>> SRT Receiver result: $connected")

		if (connected) {
			// connected and save the entry
			prefs.addSrtReceiver(app.subjectType as Srt.Receiver)
			viewModel.originalSubjectType = app.subjectType
			refreshAdapter()
		} else {
			// failed and show the Add dialog again
			val errMsg = if (error.isNotEmpty()) {
				getString(R.string.dialog_add_srt_receiver_error01)
			} else {
				""
			}
			// Taken before the subject is switched back, so the dialog can be refilled with what
			// the user typed.
			val failedItem = (app.subjectType as? Srt.Receiver)
			// switch back to the selected SRT
			prefs.selectedSrt()?.let { app.subjectType = it }
			showAddSrtReceiverDialog(failedItem, errMsg)
		}

		loadingIndicator().setVisible(false)
		za.a_2.a.q(TAG).m("restore original: ${viewModel.originalCaptureSource} ${viewModel.originalSubjectType}")
		// Runs in both branches and undoes the test-mode switch made when the dialog was
		// confirmed.
		app.captureSource = viewModel.originalCaptureSource
		app.subjectType = viewModel.originalSubjectType

		sendSubjectStateMessage()
		showProgress(false)
	}

	override fun onDeviceFound(isUsbDevice: Boolean, elapsedMs: Long) {
		za.a_2.a.q(TAG).m("device found: $isUsbDevice, $elapsedMs ms")
		sendSubjectStateMessage()
		p4.b(this, isUsbDevice, "settings_platform_add_custom_srt")
	}

	/**
	 * A successful fetch rebuilds the list from the updated preferences; a failure shows the
	 * network error screen and leaves the progress indicator as it is.
	 */
	override fun onDataFetched(success: Boolean) {
		if (success) {
			refreshAdapter()
			showProgress(false)
		} else {
			showNetworkErrorUi("fetch data failed")
		}
	}

	override fun onRequestAuthResult(result: Int) {
		val latency = System.currentTimeMillis() - authRequestStartTime
		za.a_2.a.q(TAG).m("onRequestAuthResult: $latency ms")
		// 0 means the account request succeeded and a follow-up message goes to the main service.
		// Any other value hides the progress, and only -2 also shows the connection-lost screen.
		if (result == 0) {
			sendMessageToMainService(90102)
		} else {
			showProgress(false)
			if (result == -2) {
				showNetworkErrorUi(getString(R.string.dialog_connection_lost_message))
			}
		}
	}

	override fun onCleanUp() {
		super.onCleanUp()
		addCdnDialog?.dismiss()
	}

	/**
	 * Works as a radio choice within one kind. For example, with SRT row 5 already selected,
	 * tapping row 7 turns 5 off and 7 on. Tapping 5 itself toggles it off and then back on, so it
	 * stays selected.
	 */
	private fun selectSubjectAt(position: Int, condition: (Int) -> Boolean) {
		// unselect the previous selected on first
		val first = adapter?.selectedPositions?.filter { i -> condition(i) }
		if (first?.isNotEmpty() == true) {
			adapter?.toggleSelection(first.first())
			adapter?.notifyItemChanged(first.first())
		}

		// select the clicked one
		adapter?.toggleSelection(position)
		adapter?.notifyItemChanged(position)
		switchSubjectType((items[position] as SubjectSettingsItem).subjectType)
	}

	/**
	 * The limit counts only accounts of the chosen provider, so each provider has its own
	 * maxAccounts quota.
	 */
	private fun startAddPlatformAccount(platform: CdnProvider) {
		val platformAccounts = prefs.rtmpAccounts().filter { it.provider == platform }
		if (platformAccounts.size >= maxAccounts()) {
			showAccountLimit(platform)
		} else {
			showProgress(true)

			// Request a new account of this platform from MainService
			authRequestStartTime = System.currentTimeMillis()
			logEvent("cdn_add") { putString("platform", platform.typeName) }
			// The provider's type name is the only data the main service receives to start the
			// account request.
			val bundle = Bundle().apply { putString("type", platform.typeName) }
			sendMessageToMainService(87022, bundle)
		}
	}

	/**
	 * Saved receivers and custom servers are changed locally and the list is rebuilt at once.
	 * Provider accounts are sent as JSON to the main service, and any other subject type throws.
	 */
	fun deleteSubject(receiver: SubjectType) {
		when (receiver) {
			is Srt.Receiver -> {
				prefs.updateSrtReceiver(receiver)
				refreshAdapter()
			}
			is Rtmp.Custom -> {
				prefs.updateCustomRtmp(receiver)
				refreshAdapter()
			}
			is Rtmp.RtmpAccount -> {
				showProgress(true)

				// Ask MainService to delete the account
				sendMessageToMainService(
						87023, Bundle().apply {
					putString("account", receiver.toJson())
				})
				logEvent("cdn_delete") { putString("platform", receiver.provider.typeName) }
			}
			else -> throw NotImplementedError("TODO: ${receiver.name} ${receiver.toInt()}")
		}
	}

	private fun showDeleteConfirmation(subject: SubjectType) {
		// Each kind builds its message from two localized lines joined by a newline, with the
		// placeholder text replaced by that subject's address, email or URL.
		val (titleId, msg) = when (subject) {
			is Srt.Receiver -> {
				val message1 = getString(R.string.dialog_delete_srt_receiver_confirmation_message1)
				val message2 = getString(R.string.dialog_delete_srt_receiver_confirmation_message2)
				val fullMsg = String.format("%s\n%s", message1, message2).replace("xxxxx.xxxxx.xxx: xxxxx", subject.shortString)
				R.string.dialog_delete_srt_receiver_confirmation_title to fullMsg
			}
			is Rtmp.RtmpAccount -> {
				val message1 = getString(R.string.dialog_delete_account_confirmation_message1)
				val message2 = getString(R.string.dialog_delete_account_confirmation_message2)
				val fullMsg = String.format("%s\n%s", message1, message2).replace("xxxxxx@gmail.com", subject.email)
				R.string.dialog_delete_account_confirmation_title to fullMsg
			}
			is Rtmp.Custom -> {
				val message1 = getString(R.string.dialog_delete_custom_rtmp_confirmation_message1)
				val message2 = getString(R.string.dialog_delete_custom_rtmp_confirmation_message2)
				val fullMsg = String.format("%s\n%s", message1, message2).replace("xxx.x.x.x:xxxx/xxxxxx/", subject.rtmpUrl)
				R.string.dialog_delete_custom_rtmp_confirmation_title to fullMsg
			}
			else -> 0 to getString(R.string.dialog_delete_account_confirmation_message1)
		}

		// Nothing is shown when the fragment is no longer attached to an activity.
		activity
				?.supportFragmentManager
				?.let {
					i_2.a_2(requireActivity())
							.s(titleId)
							.i(msg)
							.p(R.string.dialog_delete_account_confirmation_ok) {
								// If the subject being deleted is the active one, the app first
								// falls back to Desktop for SRT or Internet for RTMP. This keeps
								// the app from being left on a removed destination.
								if (app.subjectType == subject) {
									val dest = when (val type = app.subjectType) {
										is Srt -> SubjectType.Desktop
										is Rtmp -> SubjectType.Internet
										else -> throw IllegalArgumentException("unknown type: ${type.name}")
									}
									app.subjectType = dest
									sendSubjectStateMessage()
								}
								deleteSubject(subject)
							}
							.k(R.string.dialog_delete_account_confirmation_cancel)
							.t(it, "ReceiverDeleteConfirmation")
				}
	}

	/**
	 * The toInt check compares the new subject with the active one. If they match, the change
	 * applies live and is announced; otherwise it is only saved as the preferred SRT or RTMP
	 * choice.
	 */
	private fun switchSubjectType(subjectType: SubjectType) {
		// only change the type with the same type
		if (subjectType.toInt() == app.subjectType.toInt()) {
			app.subjectType = subjectType
			za.a_2.a.q(TAG).a("switch to ${app.subjectType}")
			sendSubjectStateMessage()
		} else {
			when (subjectType) {
				is Srt -> prefs.setSrt(subjectType)
				is Rtmp -> prefs.setRtmp(subjectType)
			}
		}
	}

	/**
	 * Tells the main service about the subject change, with one message code for the Receiver and
	 * TestMode capture sources and another for all others.
	 */
	private fun sendSubjectStateMessage() {
		if (app.captureSource != CaptureSource.Receiver && app.captureSource != CaptureSource.TestMode) {
			sendMessageToMainService(90202)
		} else {
			sendMessageToMainService(90201)
		}
	}

	private fun showAddCdnDialog() {
		// adapter listing the supported CDN providers
		val list = ArrayList<CdnProviderItem>()
		// The rows are built in supportedCdn order, so a selected row position below is also an
		// index into supportedCdn.
		for (provider in CdnProvider.supportedCdn) {
			list.add(CdnProviderItem(provider))
		}
		val v = r4.d_2(list)

		activity?.supportFragmentManager?.let {
			addCdnDialog = r4.a(i_2.a_2(requireActivity())
					.s(R.string.settings_platform_add_cdn_dialog_title), v)
					.o(R.string.settings_platform_add_cdn_dialog_ok, false) {
						val position = v.selectedPositions.first()
						val provider = CdnProvider.supportedCdn[position]
						startAddPlatformAccount(provider)
					}
					.k(R.string.settings_platform_add_cdn_dialog_cancel)
					.d(true)
					.t(it, "addCdnAccount")

			// Runs when the selection changes and enables the dialog button, so the confirm action
			// is reached only after a provider is picked.
			v.w1 {
				addCdnDialog?.E0(i_2.b_2.c_2.a)?.isEnabled = true
			}
		}
	}

	/**
	 * Shows the dialog to add a custom RTMP.
	 *
	 * @param account The account to prefill, or null for a new one.
	 */
	private fun showAddCustomRtmpDialog(account: Rtmp.Custom? = null) {
		// The new server becomes the current subject (or the saved RTMP choice) before it is
		// stored, and the list is rebuilt from preferences after that.
		openCustomRtmpEditor(account, onDismiss = {}) { rtmp ->
			za.a_2.a.q(TAG).m("Add custom rtmp ${rtmp.server}")
			switchSubjectType(rtmp)
			prefs.addCustomRtmp(rtmp)
			refreshAdapter()
			logEvent("settings_platform_add_custom_rtmp")
		}
	}

	/**
	 * Shows the dialog to add an SRT receiver.
	 *
	 * @param account The receiver to prefill, or null for a new one.
	 * @param message The error message to show in the dialog.
	 */
	private fun showAddSrtReceiverDialog(account: Srt.Receiver? = null, message: String = "") {
		openSrtReceiverEditor(account, message, {}) { receiver ->
			za.a_2.a.q(TAG).m("add new srt: ${receiver.ip}:${receiver.port}")
			// Caches the state that onSrtReceiverResult restores once the test connection
			// finishes.
			viewModel.originalCaptureSource = app.captureSource
			viewModel.originalSubjectType = app.subjectType
			za.a_2.a.q(TAG).m("set to TEST mode, cache original ${viewModel.originalCaptureSource} ${viewModel.originalSubjectType}")
			// The receiver is tried in test mode before it is saved; it is stored only if
			// onSrtReceiverResult reports a connection.
			app.captureSource = CaptureSource.TestMode
			app.subjectType = receiver
			onSubjectTypeChanged()
			showProgress(true)
		}
	}

	/**
	 * Hard-wired to false, which hides the SRT add row and engine entries in addSrtItems.
	 */
	fun isSrtSupported(): Boolean = false

}
