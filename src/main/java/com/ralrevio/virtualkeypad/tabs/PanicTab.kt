/*
 * Shows up to three press-and-hold panic buttons (police, emergency, fire), hiding each one the
 * current user's permissions for the current control system don't enable. Each shown button gets
 * its own PanicHandler, which starts a three-second CountDownTimer on touch-down and cancels it on
 * release or cancel. While it runs, every tick writes the seconds remaining into the shared header
 * text. When it finishes, the device vibrates, the panic goes through PanicManager, and the header
 * reports sent or error. The tab counts as available only while connected to a system that can
 * panic and that allows at least one panic type.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.PanicManager
import com.ralrevio.virtualkeypad.managers.UserManager
import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.backgroundColor

class PanicTab : Tab() {
	private lateinit var vibe: Vibrator
	var headerText: TextView? = null
	/**
	 * Sent along with every panic request, whichever button fires it.
	 */
	var location:Location? = null
	override fun onCreateView(inflater: LayoutInflater,
	                          container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {
		val v: View = inflater.inflate(R.layout.tab_remote_panic, container, false)
		setDefaultViews(v, true)
		
		headerText = v.findViewById(R.id.header_text)
		// Must be set before any handler runs, because both onTouch and onFinish vibrate through
		// it.
		vibe = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
		
		// The lookup is keyed by the current system's id, so a null system or a missing permission
		// entry gives null, which is not true, and the button is hidden.
		if (UserManager.user.userPermissions[ControlSystemsManager.currentSystem?.id]?.remotePanicPoliceEnabled == true) {
			object : PanicHandler(R.string.police) {
				override suspend fun sendPanic() {
					PanicManager.panic(ControlSystemsManager.currentSystem, PanicManager.PanicType.POLICE, location)
				}
			}.also {v.findViewById<View>(R.id.police_layout).setOnTouchListener(it) }
		}
		else
			v.findViewById<View>(R.id.police_layout).visibility = View.GONE
		
		if (UserManager.user.userPermissions[ControlSystemsManager.currentSystem?.id]?.remotePanicEmergencyEnabled == true) {
			object : PanicHandler(R.string.emergency) {
				override suspend fun sendPanic() {
					PanicManager.panic(ControlSystemsManager.currentSystem, PanicManager.PanicType.BURG, location)
				}
			}.also {v.findViewById<View>(R.id.emergency_layout).setOnTouchListener(it) }
		}
		else
			v.findViewById<View>(R.id.emergency_layout).visibility = View.GONE

		if (UserManager.user.userPermissions[ControlSystemsManager.currentSystem?.id]?.remotePanicFireEnabled == true) {
			object : PanicHandler(R.string.fire) {
				override suspend fun sendPanic() {
					PanicManager.panic(ControlSystemsManager.currentSystem, PanicManager.PanicType.FIRE, location)
				}
			}.also {v.findViewById<View>(R.id.fire_layout).setOnTouchListener(it) }
		}
		else
			v.findViewById<View>(R.id.fire_layout).visibility = View.GONE
		
		return v
		
	}
	
	
	
	/**
	 * Inner, so each handler can reach the fragment's vibe, headerText and getString; panicType is
	 * a string resource id substituted for ${type} in the header messages.
	 */
	inner abstract class PanicHandler(val panicType: Int):View.OnTouchListener {
		val duration: Long = 3000
		val timer = MyCountDownTimer()
		
		/**
		 * Runs 3000 ms with a tick every 500 ms; each handler owns one timer, so a fresh
		 * touch-down restarts it.
		 */
		inner class MyCountDownTimer: CountDownTimer(duration, 500) {
			var isRunning = false

			override fun onFinish() {
				isRunning = false
				uiTryTo({

					vibe.vibrate(100)
					val s = context?.getString(R.string.panic_sending)
					var valueMap: MutableMap<String, String> = HashMap()
					valueMap["type"] = getString(panicType)
					val substitutor = StrSubstitutor(valueMap)
					val message = substitutor.replace(s)
					headerText?.text = message
					// The sending message is shown before this call, and the sent message is set
					// only after it returns.
					sendPanic()
					valueMap = HashMap()
					valueMap["type"] = getString(panicType)
					valueMap["name"] = ControlSystemsManager.panelName
					headerText?.text =
						StrSubstitutor(valueMap).replace(context?.getString(R.string.panic_sent))
				},{
					// Error path: shows panic_error with the type label and returns false.
					val s = context?.getString(R.string.panic_error)
					var valueMap: MutableMap<String, String> = HashMap()
					valueMap["type"] = getString(panicType)
					val substitutor = StrSubstitutor(valueMap)
					val message = substitutor.replace(s)
					headerText?.text = message
					return@uiTryTo false

				}, {})
			}

			override fun onTick(millisUntilFinished: Long) {
				isRunning = true
				val s = context?.getString(R.string.time_until_panic)
				val valueMap: MutableMap<String, String> = HashMap()
				valueMap["type"] = getString(panicType)
				// Integer division floors the remaining time, e.g. 2500 ms gives "2" and 900 ms
				// gives "0".
				valueMap["until"] = (millisUntilFinished/1000).toString()
				val substitutor = StrSubstitutor(valueMap)
				val message = substitutor.replace(s)
				headerText?.text = message
			}
			
			// Does nothing until the first onTick has set isRunning, or after onFinish has cleared
			// it, so a release after the panic is sent leaves the sent message in place.
			fun doCancel(v: View?) {
				if (!isRunning)
					return
				headerText?.text = getString(R.string.press_and_hold_panic)
				// Restores the touched view's section background and the press-and-hold prompt.
				v?.backgroundColor = ContextCompat.getColor(VirtualKeypadApplication.instance, R.color.section_background)
				isRunning = false
				cancel()
			}
			
		}
		
		abstract suspend fun sendPanic()
		
		// on down, start the countdown that sends the panic; on up or cancel, stop it
		override fun onTouch(v: View?, event: MotionEvent?): Boolean {
			// A null event or any other action, such as a move, is ignored.
			when (event?.actionMasked) {
				MotionEvent.ACTION_DOWN -> {
					vibe.vibrate(10)
					timer.start()

				}
				MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> timer.doCancel(v)
			}
			// Consuming every event keeps the later ACTION_UP coming to this listener.
			return true
		}
	}
	
	override fun onStart() {
		super.onStart()
	}
	
	/**
	 * All three permission checks use the same system-id lookup as onCreateView, so the tab shows
	 * exactly when at least one button would.
	 */
	override fun available(): Boolean =
		( ControlSystemsManager.connected && ControlSystemsManager.currentSystem?.capabilities?.canPanic == true)
		&& (UserManager.user.userPermissions[ControlSystemsManager.currentSystem?.id]?.remotePanicEmergencyEnabled == true || UserManager.user.userPermissions[ControlSystemsManager.currentSystem?.id]?.remotePanicFireEnabled == true || UserManager.user.userPermissions[ControlSystemsManager.currentSystem?.id]?.remotePanicPoliceEnabled == true)

	override fun name(): String {
		return VirtualKeypadApplication.instance.getString(R.string.panic)
	}

	override fun icon(): String {
		return VirtualKeypadApplication.instance.getString(R.string.dmpicon_alarm)
	}
	
	companion object {
		fun key() = "Panic"
	}
}
