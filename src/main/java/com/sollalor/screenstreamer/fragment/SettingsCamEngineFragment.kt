/*
 * Lists CamEngine devices found by a multicast scan that runs in the main service, and saves the
 * one the user picks. While the fragment is resumed, deviceScanner asks the main service to scan a
 * multicast group and port, and it stops the scan on pause. Setting "scan" to false in the
 * arguments turns this off. Each 87054 reply passes through addDevice, which skips duplicates and
 * publishes a fresh copy of the list to LiveData for the Compose list. Choosing an entry stores it
 * in AppPreferences and goes back.
 */
package com.sollalor.screenstreamer.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.MutableLiveData
import com.sollalor.screenstreamer.AppPreferences
import com.sollalor.screenstreamer.SubjectType
import com.sollalor.screenstreamer.camEngineMulticastGroup
import com.sollalor.screenstreamer.camEngineMulticastPort
import com.sollalor.screenstreamer.net.AvtDeviceFinder
import java.util.ArrayList
import ui.AppTheme
import com.sollalor.screenstreamer.fragment.CamEngineList
import ui.DeviceScanner

class SettingsCamEngineFragment :
    BaseFragment() {

    companion object {

    }

    private lateinit var prefs: AppPreferences

    private var shouldScan = true

    /**
     * Every scanner action goes to the main service as a message. Selection is handled locally.
     */
    private val deviceScanner = object : DeviceScanner {
        override fun selectDevice(device: SubjectType.Srt.CamEngine) {
            prefs.addDevice(device)
            requireActivity().onBackPressed()
        }

        override fun startScan() {
            // fall back to the default multicast group when the remote config is unavailable
            var ip = "224.17.24.17"
            // The two lookups are caught separately, so a failure in one still lets the other
            // supply its value.
            try {
                ip = camEngineMulticastGroup(r8.a_2.a(c8.a_2.a))
            } catch (e: IllegalStateException) {
            }
            var port = 22417
            try {
                port = camEngineMulticastPort(r8.a_2.a(c8.a_2.a))
            } catch (e: IllegalStateException) {
            }
            // The group and port go to the main service in the bundle sent with 87052.
            val data = Bundle().apply {
                putString("ip", ip)
                putInt("port", port)
            }
            sendMessageToMainService(
                87052,
                data
            )
        }

        override fun stopScan() {
            sendMessageToMainService(
                87053
            )
        }
    }
    /**
     * Holds every distinct device seen so far. The LiveData only ever gets copies of it.
     */
    private val deviceList = arrayListOf<SubjectType.Srt.CamEngine>()
    private val deviceListLiveData = MutableLiveData<ArrayList<SubjectType.Srt.CamEngine>>()

    init {
        // a CamEngine device was discovered
        addMessageContract(87054) { data ->
            data?.getString("device")?.let {
                val device = s8.d_2().h(it, AvtDeviceFinder.Device::class.java)
                addDevice(device)
            }
            true
        }
    }

    private fun addDevice(device: AvtDeviceFinder.Device) {
        za.a_2.a.q("CamEngineUi").a("${device.name}: ${device.ip}:${device.port}")
        val item = SubjectType.Srt.CamEngine(device.name, device.ip, device.port)
        // Entries equal to one already listed are skipped, so repeated announcements of the same
        // device do not grow the list.
        if (!deviceList.contains(item)) {
            deviceList.add(item)
            // A new list is published each time because Compose compares the new state value with
            // the old one. Republishing the same mutated list would compare equal and would not
            // redraw.
            deviceListLiveData.value = arrayListOf<SubjectType.Srt.CamEngine>().apply {
                addAll(deviceList)
            }
        }
    }

    override fun getScreenName() = "CamEngineList"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = AppPreferences.get(requireActivity())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        ComposeView(requireContext()).apply {
            setContent {
                AppTheme {
                    // The value is null until the first device arrives, and then an empty list is
                    // shown.
                    val list = deviceListLiveData.observeAsState().value
                    CamEngineList(list ?: arrayListOf()) { device ->
                        deviceScanner.selectDevice(device)
                    }
                }
            }
        }

    override fun onPause() {
        // Stopping on pause and starting on resume keeps the scan running only while the screen is
        // in the foreground.
        if (shouldScan) {
            deviceScanner.stopScan()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (shouldScan) {
            deviceScanner.startScan()
        }
    }

    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        // A missing bundle or key counts as true, so scanning is on by default.
        shouldScan = args?.getBoolean("scan", true) ?: true
    }
}
