/*
 * Lists the account's mobile devices that have location enabled and a uuid, and lets the user
 * delete any row except the current device. init wires the back button, then inside uiTryTo asks
 * the manager for this device before building the adapter. The adapter keeps a filtered snapshot
 * of accountDevices, which is rebuilt when it is created and on every notifyDataSetChanged, so a
 * delete is followed by a fresh read from the manager.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.MobileDeviceManager
import com.ralrevio.virtualkeypad.models.MobileDevice

class MobileDevicesActivity: ApplicationActivity() {
    override fun init() {
        findViewById<View>(R.id.back_button)?.setOnClickListener {
            finish()
        }
        deviceList = findViewById<View>(R.id.devices_list) as ListView
        // getThisDevice runs before the adapter exists, because getView later reads thisDevice
        // with !! and would throw if it were still null.
        uiTryTo {
            MobileDeviceManager.getThisDevice()
            initList()
        }
    }

    override var contentViewId = R.layout.dialog_mobile_devices

    private fun initList() {
        deviceList.adapter = DeviceAdapter()
    }

    inner class DeviceAdapter: BaseAdapter() {

        lateinit var devices: List<MobileDevice>

        init {
            updateDevices()
        }

        /**
         * The snapshot is recomputed before super tells the list to redraw; calling super alone
         * would redraw the stale list.
         */
        override fun notifyDataSetChanged() {
            updateDevices()
            super.notifyDataSetChanged()
        }

        private fun updateDevices() {
            // A device whose features is null counts as not location-enabled and is dropped.
            devices = MobileDeviceManager.accountDevices.filter { it.features?.locationEnabled == true && it.uuid != null }
        }

        override fun getCount() = devices.size

        override fun getItem(i: Int) = devices[i]

        /**
         * The position doubles as the id, so ids shift after a deletion.
         */
        override fun getItemId(i: Int) = i.toLong()

        override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(i)
            // A recycled row may keep old state, so the text, listener and both visibilities are
            // set again on every call.
            val row = convertView ?: LayoutInflater.from(this@MobileDevicesActivity).inflate(R.layout.list_item_device, parent, false)
            (row.findViewById<View>(R.id.name) as TextView).text = item.name.trim()
            val deleteButton = row.findViewById<View>(R.id.delete_button) as TextView
            val currentLabel = row.findViewById<View>(R.id.current_label) as TextView

            deleteButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // If the user declines the confirmation, nothing else happens. Otherwise the
                    // progress dialog is dismissed in finally whether the delete succeeds or
                    // throws APIError. Other exceptions pass up to uiTryTo.
                    uiTryTo {
                        if (!DialogHelper.confirm(this@MobileDevicesActivity, R.string.confirm_delete_device))
                            return@uiTryTo
                        val dialog = ProgressDialog(this@MobileDevicesActivity)
                        dialog.setTitle(R.string.deleting)
                        dialog.show()
                        try {
                            MobileDeviceManager.delete(item)
                            this@DeviceAdapter.notifyDataSetChanged()
                        }
                        catch (e: APIError) {
                            DialogHelper.alert(this@MobileDevicesActivity, e)
                        }
                        finally {
                            dialog.dismiss()
                        }
                    }
                }
            })

            // The current device shows its label instead of a delete button, so it cannot be
            // removed from this screen.
            val isThisDevice = item.id == MobileDeviceManager.thisDevice!!.id
            deleteButton.visibility = if (isThisDevice) View.GONE else View.VISIBLE
            currentLabel.visibility = if (isThisDevice) View.VISIBLE else View.GONE

            return row
        }

    }

    internal lateinit var deviceList: ListView
}
