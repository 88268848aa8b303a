/*
 * Builds the arming overview tab from the features the current control system offers, then keeps
 * those sections' data fresh. configureGroups chooses the sections, sorts them by the saved grid
 * order or by priority, records each in groupMap under its priority and loads it through uiTryTo.
 * refresh reads groupMap to decide which managers to reload, so it only does work after
 * configureGroups has filled the map. While the tab is resumed, a receiver listens for successful
 * arm or disarm broadcasts.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.IntentFilter
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.CameraFirmwareManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.EventManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.GridManager
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager
import com.ralrevio.virtualkeypad.models.AreaArmedStatus
import com.ralrevio.virtualkeypad.sections.AreaArmingSection
import com.ralrevio.virtualkeypad.sections.ArmingSection
import com.ralrevio.virtualkeypad.sections.CameraSection
import com.ralrevio.virtualkeypad.sections.DoorSection
import com.ralrevio.virtualkeypad.sections.FavoriteSection
import com.ralrevio.virtualkeypad.sections.HikDoorbellSection
import com.ralrevio.virtualkeypad.sections.HistorySection
import com.ralrevio.virtualkeypad.sections.LightSection
import com.ralrevio.virtualkeypad.sections.Section
import com.ralrevio.virtualkeypad.sections.ThermostatSection
import org.json.JSONException

class ArmingTab : AbstractOverviewTab(){

    companion object {
        fun key(): String {
            return "Arming" }
    }

    /**
     * Null until the first onResume. A new receiver is created on each resume and unregistered in
     * onPause.
     */
    var armDisarmRecevier: ArmDisarmReceiver? = null
    override val bundle: String
        get() = "SystemOverViewBundle"
    override val coverPath: String
        get() = "cover_photo_" + ControlSystemsManager.currentSystem?.id
    /**
     * Falls back to 0 when no system is selected.
     */
    override val gridKey: Int
        get() = ControlSystemsManager.currentSystem?.id ?: 0


    override fun name(): String {
        return VirtualKeypadApplication.getInstance().getString(R.string.arming)!!
    }

    override fun icon(): String {
        return VirtualKeypadApplication.getInstance().getString(R.string.dmpicon_arming_armed)!!
    }

    override fun available(): Boolean {
        return ControlSystemsManager.connected
    }

    override suspend fun refresh() {
        // Each block returns early when its section is missing or empty, so only sections that
        // show items trigger network reloads.
        awaitAll(
            suspend {
                //update history
                EventManager.refresh(ControlSystemsManager.currentSystem?.id)
            },

            video@{
                //clear video cache
                val videoGroup = groupMap[Section.CAMERA_KEY] ?: return@video Unit
                // Cached device, channel and JPEG promises are kept when the camera section is
                // absent or has nothing included.
                if (videoGroup.included.isNullOrEmpty()) return@video Unit
                // Clearing the cached promises first makes getChannels and the manufacturer
                // refresh fetch new results instead of reusing old ones.
                VideoManager.devicePromises.clear()
                VideoManager.channelPromises.clear()
                CameraFirmwareManager.jpegPromises.clear()
                VideoManager.getChannels()
                val manufacturers = SharedVideoManager.getAvailableCameraManufacturers()
                // Video channels are refreshed only when at least one manufacturer is reported.
                if (manufacturers.isNotEmpty()) {
                    SharedVideoManager.refreshVideoChannels(manufacturers = manufacturers)
                }
            },

            suspend {
                //refresh favorites
                val favGroup = groupMap[Section.FAVORITE_KEY]
                if (favGroup != null) {
                    val items = favGroup.included
                    if (!items.isNullOrEmpty()) {
                        FavoriteManager.refresh()
                    }
                }
            },

            zwave@{
                //refresh zwave when any light, door or thermostat section has items

                val lightGroup = groupMap[Section.LIGHT_KEY]
                val lightItems = lightGroup?.included
                // The nested checks refresh Z-Wave if any of the light, door or thermostat
                // sections has items. For example, with no lights, no doors and two thermostats,
                // it refreshes; if all are empty or the thermostat section is missing, it returns.
                if (lightItems.isNullOrEmpty()) {
                    val doorGroup = groupMap[Section.DOOR_KEY]
                    val doorItems = doorGroup?.included
                    if (doorItems.isNullOrEmpty()) {
                        val thermostatGroup = groupMap[Section.THERMOSTAT_KEY] ?: return@zwave Unit
                        val thermostatItems = thermostatGroup.included
                        if (thermostatItems.isNullOrEmpty()) return@zwave Unit
                    }
                }

                ZWaveDeviceManager.refresh()
            },

            suspend {
                //refresh zwave device status
                val doorGroup = groupMap[Section.DOOR_KEY]
                val doorItems = doorGroup?.included
                // When the door section has items, ZWaveDeviceManager.refresh is awaited together
                // with DoorManager.refresh.
                if (doorItems?.isNotEmpty() == true) {
                    awaitAll(
                        suspend {
                            ZWaveDeviceManager.refresh()
                        },
                        suspend{
                            DoorManager.refresh()
                        }
                    )
                }
            }
        )
    }

    @Throws(JSONException::class)
    override fun configureGroups(): List<Section> {
        val ordered: MutableList<Section> =
            ArrayList()

        // arming section/area section depend on whether system supports areas or not
        val armedStatus = ArmedStatusManager.armedStatus
        // No arming section is added without an armed status whose levels text is non-blank. An
        // AreaArmedStatus selects the area variant.
        if (armedStatus != null &&
            !armedStatus.levels.isNullOrBlank()
        ) {
            if (ArmedStatusManager.armedStatus is AreaArmedStatus) {
                ordered.add(AreaArmingSection(activity))
            } else {
                ordered.add(ArmingSection(activity))
            }
        }

        if (EventManager.eventsEnabled()) {
            ordered.add(HistorySection(activity))
        }
        if (CamerasTab.available()) {
            ordered.add(CameraSection(activity, false))
        }

        if (FavoriteManager.available()) {
            ordered.add(FavoriteSection(activity, false))
        }

        if (LightsTab.available()) {
            ordered.add(LightSection(activity, false, this))
        }

        if (DoorsTab.available()) {
            ordered.add(DoorSection(activity, false))
        }

        if (ThermostatsTab.available()) {
            ordered.add(ThermostatSection(activity, false))
        }

        if(HikvisionDoorbellTab.available()) {
            ordered.add(HikDoorbellSection(activity, false))
        }

        // load saved group order, falling back to section priorities
        val gm = GridManager.getOrderedList(bundle, ControlSystemsManager.currentSystem!!.id)
        savedGroupOrder = gm.map { it.id}
        if (savedGroupOrder.isEmpty()) {
            // With no saved order, priorities are sorted ascending. For example, priorities 3, 1,
            // 2 give the order 1, 2, 3.
            savedGroupOrder = ordered.map { it.priority }.sortedBy { it }
        }

        val collected: MutableList<Section> = ordered.sortedWith(
            compareBy<Section> {
                // Priorities missing from the saved order get index -1 and sort first, and ties
                // keep the order in which sections were added. For example, with saved order [5,
                // 2] and priorities 2, 5, 7, the result is 7, 5, 2.
                savedGroupOrder.indexOf(it.priority)
            }
        ).toMutableList()

        for (group in collected) {
            // Registered before the UI work runs, so refresh sees every returned section,
            // including ones skipped below.
            groupMap[group.priority] = group
            uiTryTo {
                // A changeable section with nothing included is neither collected nor loaded, but
                // it is still returned.
                if(group.supportsChange) {
                    if(group.included.isEmpty())return@uiTryTo
                }

                group.collect()
                // Each section's data is collected first, then the controller is updated, then
                // onLoad runs, and only then is the master list rendered.
                updateController()
                group.onLoad()
                renderMasterList()
            }
        }
        return collected
    }

    override val loggingKey: String
        get() = key()

    override fun onResume() {
        super.onResume()
        armDisarmRecevier = ArmDisarmReceiver(activity)
        val armFilter = IntentFilter(ArmedStatusManager.ARM_DISARM_SUCCESSFUL)
        // The receiver is not registered when the fragment has no context.
        context?.registerReceiver(armDisarmRecevier, armFilter)
    }

    override fun onPause() {
        // Unregisters before super.onPause, pairing with the registration made in onResume.
        context?.unregisterReceiver(armDisarmRecevier)
        super.onPause()
    }

}
