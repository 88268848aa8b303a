/*
 * Holds a process-wide cached list of Z-Wave devices and runs the server jobs that load, refresh,
 * rename, add, remove and optimize them, each awaited through JobStatusManager. Loads go through
 * nodePromise, and new lists are stored by setDevices, which notifies every registered listener.
 * One of those listeners clears nodePromise, so any list change makes the next getNodes fetch
 * again. Adding and deleting return once their job reaches the "listen_ready" stage; findDevice
 * and watchDeviceFoundJob keep waiting on that same job.
 */
package com.ralrevio.virtualkeypad.managers

import android.app.Activity
import android.content.Intent
import com.ralrevio.virtualkeypad.AddDeviceActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.RemoveDeviceActivity
import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.NodeAPI
import com.ralrevio.virtualkeypad.api.ZWaveDevicesAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.ZWaveDevice

object ZWaveDeviceManager {
    var zWaveDevices: List<ZWaveDevice> = listOf()
    val nodePromise = Promissory<List<ZWaveDevice>> {
        val job =  NodeAPI.get()
        val statusPayload = JobStatusManager.waitOnJob(job)

        // Any parse failure is rethrown as the error APIParser.errorFor builds, so callers see one
        // kind of failure whether the job or the parsing failed.
        val devices = try {
            APIParser.responseArrayParser.parse(statusPayload, ZWaveDevice::class.java)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }

        setDevices(devices)
        return@Promissory devices;
    }
    val listeners = ArrayList<() -> Unit>()

    /**
     * Changing control systems empties the list, and through the listener below that also clears
     * the cached promise.
     */
    init {
        // Switching control systems drops the cached device list
        ControlSystemsManager.onChange { _, _ ->
            setDevices(listOf())
        }
        // This listener runs on every setDevices call, so the next getNodes call starts a new
        // NodeAPI.get job instead of reusing a stale result.
        onChange {
            nodePromise.clear()
        }
    }

    val MAX_NAME_LENGTH = 16

    /**
     * Listeners are never removed and run synchronously, in the order they were added, inside
     * setDevices.
     */
    fun onChange(listener: () -> Unit) {
        listeners.add(listener)
    }

    private fun setDevices(devices: List<ZWaveDevice>) {
        zWaveDevices = devices
        listeners.forEach { listener ->
            listener()

        }
    }

    private suspend fun startAdding(name: String): APIResponse {
        val jobStatus = ZWaveDevicesAPI.create(name).await()
        // Returns while the job is still running, at its "listen_ready" stage; pass the result to
        // findDevice to keep following it.
        return JobStatusManager.waitOnStagedJob(jobStatus, "listen_ready")
    }

    suspend fun startDeleting(): APIResponse {
        val jobStatus = ZWaveDevicesAPI.delete().await()
        return JobStatusManager.waitOnStagedJob(jobStatus, "listen_ready")
    }


    suspend fun uiStartAdding(name: String): APIResponse {
        Logger.log(Logger.Level.ANALYTICS, "Z_WAVE", "Deviced Added")
        return startAdding(name)
    }

    suspend fun findDevice(jobResponse: APIResponse): APIResponse {
        return JobStatusManager.waitOnStagedJob(jobResponse, "device_found")
    }

    suspend fun watchDeviceFoundJob(jobResponse: APIResponse): APIResponse {
        return JobStatusManager.waitOnJob(jobResponse)
    }

    suspend fun startOptimizing() {
        NodeAPI.beginOptimize()
    }

    suspend fun endOptimizing() {
        val job =  NodeAPI.endOptimize()
        JobStatusManager.waitOnJob(job)
    }

    /**
     * Returns the server's updated list but neither stores it in zWaveDevices nor notifies
     * listeners.
     */
    suspend fun rename(device: ZWaveDevice): List<ZWaveDevice> {
        val job =  ZWaveDevicesAPI.rename(device.number, device.name)
        val statusPayload = JobStatusManager.waitOnJob(job)

        val devices = try {
            APIParser.responseArrayParser.parse(statusPayload, ZWaveDevice::class.java)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }

        return devices
    }

    suspend fun getNodes(): List<ZWaveDevice> {
        return nodePromise.get();
    }

    suspend fun refresh(): List<ZWaveDevice> {
        val job =  NodeAPI.refresh()
        val statusPayload = JobStatusManager.waitOnJob(job)

        val devices = try {
            APIParser.responseArrayParser.parse(statusPayload, ZWaveDevice::class.java)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }

        setDevices(devices)
        // Must follow setDevices, whose listener clears nodePromise; setting it afterwards keeps
        // the fresh list cached.
        nodePromise.set(devices);
        return devices
    }

    suspend fun cancel(): APIResponse {
        return ZWaveDevicesAPI.cancel().await()
    }

    /**
     * Linear scan that returns the first device with a matching number, or null when none matches
     * or the list is empty.
     */
    fun getByNumber(number: Int): ZWaveDevice? {
        zWaveDevices.forEach { device ->
            if (device.number == number)
                return device
        }

        return null
    }

    fun addDeviceActivity(activity: Activity?) {
        val intent = Intent(activity, AddDeviceActivity::class.java)
        activity?.startActivity(intent)
        // If activity is null, no activity starts; otherwise the new screen slides in from the top
        // with no exit animation.
        activity?.overridePendingTransition(R.anim.abc_slide_in_top, 0)
    }

    fun removeDevice(activity: Activity?){
        val intent = Intent(activity, RemoveDeviceActivity::class.java)
        activity?.startActivity(intent)
        activity?.overridePendingTransition(R.anim.abc_slide_in_top, 0)
    }


}
