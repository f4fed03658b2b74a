/*
 * Shows the video quality settings as a list of preset and custom quality rows, plus a quick-pick
 * dialog opened from the preview toolbar. Both views refill the one shared qualityItems list and
 * then call buildQualityAdapter, which replaces qualityAdapter and routes row clicks to
 * onQualityItemClick. Standard rows are marked through refreshQualityItem; custom rows open the
 * base class dialog and store its result in prefs.videoFormat. applySelectedFormat then pushes the
 * chosen VideoFormat into the activity-scoped view model. prefs must be set in onCreate before any
 * of this runs.
 */
package com.sollalor.screenstreamer.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.sollalor.screenstreamer.AppPreferences
import com.sollalor.screenstreamer.CdnProvider
import com.sollalor.screenstreamer.R
import com.sollalor.screenstreamer.VideoFormat
import com.sollalor.screenstreamer.activity.ToolbarActivity
import d9.b_2
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager
import messaging.MainServiceMessenger
import options.QualityOptions
import options.QualitySelection
import quality.QualityDialog
import quality.QualityItems
import tracking.FormatTracker

/**
 * 影片設定 Fragment
 * 包含：Video 品質設定（品質選擇、自訂編碼參數）
 */
class SettingsVideoFragment : SettingsQualityFragment() {

    /**
     * Assigned in onCreate. Reading it earlier throws UninitializedPropertyAccessException, so
     * every builder and click handler depends on onCreate having run.
     */
    private lateinit var prefs: AppPreferences

    /**
     * Scoped to the host activity, so a format written by applySelectedFormat is seen by the
     * activity and by any fragment sharing this view model.
     */
    private val viewModel: ToolbarActivity.ToolbarViewModel by activityViewModels()

    /**
     * 品質選項列表
     */
    private val qualityItems = ArrayList<QualityItems.QualityItem>()

    /**
     * 品質選項 Adapter
     */
    private var qualityAdapter = b_2(qualityItems)

    private val resolutionAdapter = b_2(emptyList<QualityItems.ResolutionItem>())

    private val bitrateAdapter = b_2(emptyList<QualityItems.BitrateItem>())

    private val fpsAdapter = b_2(emptyList<QualityItems.FpsItem>())

    companion object {
        private const val TAG = "SettingsVideoFragment"
    }

    override fun getScreenName(): String = getString(R.string.ga_screen_settings_video)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = AppPreferences.getInstance(requireContext())
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The stored preset is passed to QualityItems before the list below is built from it.
        QualityItems.selectPreset(prefs.qualityPreset)
        // 初始化影片品質 RecyclerView
        view.findViewById<RecyclerView>(android.R.id.list)?.let { recyclerView ->
            QualityOptions.reset()
            // The list must be filled before buildQualityAdapter runs, because that call creates
            // the adapter from qualityItems.
            buildQualityListForFragment()
            // Here onFormat runs after the custom dialog is confirmed or cancelled and reattaches
            // the current qualityAdapter. onOther runs after a standard row is picked: it applies
            // that row at once and sends message 68012 to the main service.
            buildQualityAdapter(
                onFormat = {
                    recyclerView.adapter = qualityAdapter
                },
                onOther = {
                    applySelectedFormat("settings_video_format_change")
                    MainServiceMessenger.sendMessageToMainService(this, 68012)
                }
            )
            // Attached after buildQualityAdapter, because that call replaces the qualityAdapter
            // field; the instance made by the field initializer is never attached here.
            recyclerView.adapter = qualityAdapter
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = SmoothScrollLinearLayoutManager(requireContext())
        }

        // 設定 YouTube 直播碼率說明按鈕
        view.findViewById<View>(android.R.id.button1)?.setOnClickListener {
            openUrlFromConfig(CdnProvider.YouTube, "youtube_bitrate_guide")
        }

        // 設定 Twitch 直播碼率說明按鈕
        view.findViewById<View>(android.R.id.button2)?.setOnClickListener {
            openUrlFromConfig(CdnProvider.NoProvider, "twitch_bitrate_guide")
        }

        // 設定 Facebook 直播碼率說明按鈕
        view.findViewById<View>(android.R.id.button3)?.setOnClickListener {
            openUrlFromConfig(CdnProvider.Facebook, "facebook_bitrate_guide")
        }
    }

    /**
     * 顯示自訂品質對話框（供 internal 存取）
     */
    internal fun showVideoQualityCustomDialog(onCancel: (() -> Unit)? = null, onConfirm: (VideoFormat) -> Unit) {
        // The base method takes the confirm callback first and the cancel callback second, the
        // reverse of this method's parameter order.
        showCustomQualityDialog(onConfirm, onCancel)
    }

    // === 預覽畫面快速調整 ===

    /**
     * 顯示影片品質快速選擇對話框
     * @param dimAmount 背景暗度 (0.0-1.0)
     * @param onDismiss dismiss 回調
     */
    internal fun showVideoQualityDialog(
        dimAmount: Float = 0.9f,
        onDismiss: (() -> Unit)? = null,
        onPicked: ((VideoFormat) -> Unit)? = null,
        onToolbar: ((VideoFormat) -> Unit)? = null
    ) {
        MainServiceMessenger.logEvent(this, "preview_toolbar_quality")

        // Wraps the nullable callbacks in non-null lambdas, so showQualityDialog can pass them on
        // unchanged when it reopens itself.
        showQualityDialog(
            dimAmount = dimAmount,
            onDismiss = {
                onDismiss?.invoke()
            },
            onToolbar = { format ->
                onToolbar?.invoke(format)
            },
            onPicked = onPicked
        )
    }

    /**
     * Builds the dialog list and a fresh adapter, then shows the dialog. After the custom dialog
     * is confirmed or cancelled, onFormat calls this method again, so each round rebuilds
     * qualityItems and qualityAdapter and shows a new dialog.
     */
    private fun showQualityDialog(
        dimAmount: Float,
        onDismiss: () -> Unit,
        onToolbar: (VideoFormat) -> Unit,
        onPicked: ((VideoFormat) -> Unit)?
    ) {
        // Declared before the adapter so the onCustom lambda can capture it. It stays null when
        // there is no activity, and the dismiss is then skipped.
        var dialog: QualityDialog? = null
        buildQualityListForDialog()

        buildQualityAdapter(
            onCustom = {
                dialog?.dismiss()
            },
            onFormat = { newFormat ->
                if (newFormat != null) {
                    // Only a confirmed custom format is reported; a cancel passes null and just
                    // reopens the dialog.
                    onPicked?.invoke(newFormat)
                }
                showQualityDialog(dimAmount, onDismiss, onToolbar, onPicked)
            }
        )

        activity?.supportFragmentManager?.let { fragmentManager ->
            dialog = QualitySelection.attach(
                QualityDialog.Builder(requireActivity())
                    .setTitle(R.string.dialog_video_quality_title),
                qualityAdapter
            )
                .setToolbarAction {
                    // onOther is not passed in this flow, so tapped rows are only marked; the
                    // format is applied here, under its own change event name.
                    applySelectedFormat("toolbar_video_format_change")
                    // Reports the view model format applied just above.
                    onToolbar.invoke(viewModel.format.value ?: prefs.videoFormat)
                }
                .setActionButton {
                    onDismiss.invoke()
                }
                .setOnDismiss { qualityDialog ->
                    qualityDialog.dismiss()
                    // The dismiss listener closes the dialog itself before reporting, while the
                    // action button only reports.
                    onDismiss.invoke()
                }
                .setDimAmount(dimAmount)
                .show(fragmentManager, "VideoQualityDialog")
        }
    }

    /**
     * 建立品質選項列表
     */
    internal fun buildQualityListForDialog(withCustom: Boolean = false): List<QualityItems.QualityItem> {
        // Refills the shared list in place and returns that same list, so a caller's reference
        // changes on the next build. This variant has no header or divider and always ends with a
        // CustomFormatItem.
        qualityItems.clear()
        qualityItems.addAll(QualityItems.buildDialogItems(requireContext(), withCustom))
        qualityItems.add(QualityItems.CustomFormatItem(requireContext()))
        return qualityItems
    }

    /**
     * Rows come in this order: header, preset rows, divider, CustomBitrateItem, CustomFormatItem,
     * space. For example, with four preset rows the header is at 0, presets at 1-4, the divider at
     * 5, custom bitrate at 6, custom format at 7 and space at 8.
     */
    internal fun buildQualityListForFragment(withCustom: Boolean = false): List<QualityItems.QualityItem> {
        qualityItems.clear()
        qualityItems.add(QualityItems.HeaderItem(getString(R.string.settings_video_header)))
        qualityItems.addAll(QualityItems.buildFragmentItems(requireContext(), withCustom))
        qualityItems.add(QualityItems.DividerItem)
        qualityItems.add(QualityItems.CustomBitrateItem())
        qualityItems.add(QualityItems.CustomFormatItem(requireContext()))
        qualityItems.add(QualityItems.SpaceItem)
        return qualityItems
    }

    /**
     * Maps each option from the base class's custom resolution list to a ResolutionItem in the
     * same order; the bitrate and fps builders below work the same way.
     */
    internal fun buildResolutionList(withCustom: Boolean = false): List<QualityItems.ResolutionItem> {
        val result = mutableListOf<QualityItems.ResolutionItem>()
        makeCustomResolutionList(withCustom).forEach { option ->
            result.add(QualityItems.ResolutionItem(option.width, option.height))
        }
        return result
    }

    internal fun buildBitrateList(withCustom: Boolean = false): ArrayList<QualityItems.BitrateItem> {
        val result = ArrayList<QualityItems.BitrateItem>()
        makeCustomBitrateList(withCustom).forEach { option ->
            result.add(QualityItems.BitrateItem(option.bitrate))
        }
        return result
    }

    internal fun buildFpsList(withCustom: Boolean = false): List<QualityItems.FpsItem> {
        val result = mutableListOf<QualityItems.FpsItem>()
        makeCustomFpsList(withCustom).forEach { option ->
            result.add(QualityItems.FpsItem(option.fps))
        }
        return result
    }

    /**
     * A null format means the stored prefs.videoFormat. The index is searched in qualityItems as
     * it was last built.
     */
    internal fun findSelectedQualityIndex(format: VideoFormat? = null): Int {
        return QualityItems.findFormatIndex(qualityItems, format ?: prefs.videoFormat)
    }

    internal fun findCustomBitrateIndex(bitrate: Int): Int {
        return indexOfBitrate(bitrate)
    }

    internal fun findCustomFpsIndex(fps: Int): Int {
        return indexOfFps(fps)
    }

    internal fun findCustomResolutionIndex(videoFormat: VideoFormat): Int {
        return findResolutionIndex(videoFormat.width, videoFormat.height)
    }

    private fun findResolutionIndex(width: Int, height: Int): Int {
        return indexOfResolution(width, height)
    }

    /**
     * Replaces qualityAdapter with one built from qualityItems that marks prefs.videoFormat as
     * current. The listener's a(view, position) forwards every click to onQualityItemClick with
     * these callbacks and returns true. Reattach the adapter after calling this.
     */
    private fun buildQualityAdapter(
        onCustom: (() -> Unit)? = null,
        onFormat: ((VideoFormat?) -> Unit)? = null,
        onOther: (() -> Unit)? = null
    ) {
        qualityAdapter = QualityItems.createAdapter(qualityItems, prefs.videoFormat)
        qualityAdapter.T(object : b_2.l_2 {
            override fun a(view: View?, position: Int): Boolean {
                za.a_2.a.q(TAG).a("onItemClick: $position")
                onQualityItemClick(position, onCustom, onFormat, onOther)
                return true
            }
        })
    }

    private fun onQualityItemClick(
        position: Int,
        onCustom: (() -> Unit)?,
        onFormat: ((VideoFormat?) -> Unit)?,
        onOther: (() -> Unit)?
    ) {
        // oldValue is the first entry returned by p(), captured before the click is handled so
        // that row can be redrawn afterwards.
        val selectedPositions = qualityAdapter.p()
        val oldValue = selectedPositions?.first()

        // position indexes qualityItems directly; this lines up because the adapter was built from
        // this same list.
        val selected = qualityItems[position]
        when (selected) {
            is QualityItems.CustomBitrateItem -> {
                onCustom?.invoke()
                // prefs.videoFormat is written before onFormat, so an adapter rebuilt inside
                // onFormat selects the new format. In the dialog flow onFormat refills
                // qualityItems and replaces qualityAdapter, so the custom row update then acts on
                // the rebuilt list. Both builders append a CustomFormatItem, so indexOfFirst finds
                // one.
                showVideoQualityCustomDialog(
                    onCancel = {
                        onFormat?.invoke(null)
                    },
                    onConfirm = { format ->
                        za.a_2.a.q(TAG).a("onConfirm: from $oldValue to $format")
                        prefs.videoFormat = format

                        onFormat?.invoke(format)

                        // 更新自订位元率项目
                        val customIndex = qualityItems.indexOfFirst { it is QualityItems.CustomFormatItem }
                        (qualityItems[customIndex] as QualityItems.CustomFormatItem).setFormat(format)
                        qualityAdapter.notifyItemChanged(customIndex)

                        // 取消之前的选择
                        oldValue?.let { oldValue -> qualityAdapter.notifyItemChanged(oldValue) }
                    }
                )
            }
            else -> {
              // 标准解析度项目
                refreshQualityItem(position, oldValue)
                // Null in the dialog, where applying waits for the toolbar action.
                onOther?.invoke()
            }
        }
    }

    /**
     * Calls w on the clicked position, then redraws that row and the previously selected one. When
     * oldValue equals position, the same row is redrawn twice.
     */
    private fun refreshQualityItem(position: Int, oldValue: Int?) {
        qualityAdapter.w(position)

        qualityAdapter.notifyItemChanged(position)

        // 取消之前的選擇
        oldValue?.let { oldValue -> qualityAdapter.notifyItemChanged(oldValue) }
    }

    /**
     * Maps the first selected row to a format: a FormatItem gives its own format, and any other
     * row, such as the header or divider, gives null. The view model is updated and the change
     * tracked under changeEvent only when the format differs from its current value; otherwise
     * only a log line is written.
     */
    private fun applySelectedFormat(changeEvent: String) {
        val selectedPositions = qualityAdapter.p()
        val index = selectedPositions.first()
        val item = qualityItems[index]

        // The custom format row maps to the user's stored custom format.
        val format = if (item is QualityItems.CustomFormatItem) {
            prefs.videoFormat
        } else {
            (item as? QualityItems.FormatItem)?.format
        }

        if (format != null) {
            if (format != viewModel.format.value) {
                viewModel.updateFormat(format)
                FormatTracker.track(this, format, changeEvent)
            } else {
                za.a_2.a.q(TAG).n("format not changed")
            }
        } else {
            za.a_2.a.q(TAG).n("unable to set new video format")
        }
    }

}
