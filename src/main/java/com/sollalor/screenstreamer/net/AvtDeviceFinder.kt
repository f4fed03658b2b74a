/*
 * Listens on a UDP multicast group for JSON announcements and parses them into Device records. A
 * caller should first call joinGroup, which takes the optional Wi-Fi multicast lock and joins the
 * group. Next comes discover, which polls receivePacket in 100 ms slices until the timeout and
 * collects distinct parsed devices. Last, leaveGroup leaves the group and releases the lock. The
 * socket is bound to the port when the object is built, so construction throws if the host cannot
 * be resolved or the port cannot be bound.
 */
package com.sollalor.screenstreamer.net

import android.content.Context
import android.net.wifi.WifiManager
import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket

class AvtDeviceFinder constructor(
    host: String = "224.0.0.1",
    private val port: Int = 1234,
    private val tag: String = "finder",
    context: Context? = null,
) {
    private val gson: Gson = Gson()
    private val group: InetAddress = InetAddress.getByName(host)
    private val socket: MulticastSocket = MulticastSocket(port)

    /**
     * Created only when a context is passed; with a null context or no WifiManager it stays null
     * and the lock calls below are skipped. Reference counting is off, so one release frees the
     * lock after any number of acquires.
     */
    private val multicastLock = context?.applicationContext?.let { context ->
        (context.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.run {
            val lock = createMulticastLock(tag)?.apply {
                setReferenceCounted(false)
                timber.log.Timber.tag("AvtDeviceFinder").d("lock: $this")
            }
            lock
        }
    }

    /**
     * Time is checked only between receives, so the call can run up to about 100 ms past
     * timeoutInMs. With no traffic, a 1000 ms timeout gives roughly ten receive attempts; a
     * timeout of zero or less returns an empty list at once.
     */
    fun discover(timeoutInMs: Int): ArrayList<Device> {
        val start = System.currentTimeMillis()
        val results = ArrayList<Device>()
        while ((System.currentTimeMillis() - start) < timeoutInMs) {
            // A null result, from a timeout or an empty datagram, just starts the next slice.
            val ret = receivePacket(100) ?: continue
            val avtDevice: Device? = try {
                // Every Device parameter has a default, so the class has a no-argument constructor
                // and fields missing from the JSON keep their defaults, such as port 8888.
                gson.fromJson(
                    ret, Device::class.java
                )
            } catch (e: JsonSyntaxException) {
                timber.log.Timber.tag("AvtDeviceFinder").e(e, "parse")
                null
            }
            avtDevice?.let {
                timber.log.Timber.tag("AvtDeviceFinder")
                    .i("found ${it.name} (${it.ip}:${it.port})")
                // contains uses data-class equality over all four fields: a repeat announcement
                // with the same name, ip, port and type is kept once, while a change in any field
                // adds a second entry.
                if (!results.contains(it)) {
                    results.add(it)
                }
            }
        }

        timber.log.Timber.tag("AvtDeviceFinder")
            .d("Locating stop after ${System.currentTimeMillis() - start} ms")

        return results
    }

    fun joinGroup() {
        // A failed join is only logged; the lock taken here is released by leaveGroup.
        multicastLock?.acquire()

        try {
            socket.joinGroup(group)
            timber.log.Timber.tag("AvtDeviceFinder")
                .i("[$tag] join ${group.hostAddress}:$port")
        } catch (e: Exception) {
            timber.log.Timber.tag("AvtDeviceFinder")
                .e(e, "joinGroup")
        }
    }

    fun leaveGroup() {
        try {
            socket.leaveGroup(group)
            timber.log.Timber.tag("AvtDeviceFinder")
                .i("[$tag] leave ${group.hostAddress}:$port")
        } catch (e: Exception) {
            timber.log.Timber.tag("AvtDeviceFinder")
                .e(e, "leaveGroup")
        }

        // Released after leaving the group. Because the lock is not reference counted, this single
        // call frees it even after repeated joinGroup calls.
        multicastLock?.release()
    }

    fun receivePacket(timeoutInMS: Int): String? {
        var response: String? = null
        // Set on the shared socket on every call, so the latest timeout applies to any later
        // receive.
        socket.soTimeout = timeoutInMS
        // Datagrams longer than 1000 bytes are truncated to this buffer, which can cut the JSON
        // and make parsing fail.
        val ret = ByteArray(1000)
        for (i in ret.indices) ret[i] = 0
        try {
            val packetReceive = DatagramPacket(ret, ret.size)
            socket.receive(packetReceive)
            if (packetReceive.length > 0) {
                // Only the received length is decoded, so unused zero bytes at the end of the
                // buffer are not part of the string.
                response = String(packetReceive.data, 0, packetReceive.length, Charsets.UTF_8)
            }
        } catch (e: Exception) {
            // nothing received within the timeout
        }
        return response
    }

    @Keep
    data class Device(
        @SerializedName(
            value = "name", alternate = ["Name", "NAME"]
        ) val name: String = "",
        @SerializedName(
            value = "ip", alternate = ["IP"]
        ) val ip: String = "",
        @SerializedName(
            value = "port", alternate = ["Port", "PORT"]
        ) val port: Int = 8888,
        @SerializedName(
            value = "type", alternate = ["Type", "TYPE"]
        ) val type: Int = 0,
    )
}
