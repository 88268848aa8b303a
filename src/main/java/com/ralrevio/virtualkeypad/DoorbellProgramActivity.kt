/*
 * Runs a step-by-step doorbell setup wizard while bound to BluetoothLeService. Each step's run()
 * promise reports to the shared tutorialPromise. Success sends a Bundle as progress, which
 * advances to the next step with that Bundle as its arguments, or finishes with RESULT_OK after
 * the last step. Failure sends a Boolean: true rebuilds the list and starts over, and false goes
 * back one step. currentProgress indexes stepsToShow and starts at -1, so the first toNext() shows
 * index 0.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View

import androidx.annotation.AnimRes

import com.ralrevio.virtualkeypad.fragments.doorbell_fragments.BluetoothFragment
import com.ralrevio.virtualkeypad.fragments.doorbell_fragments.DoorbellProgramStep
import com.ralrevio.virtualkeypad.fragments.doorbell_fragments.InstallDoorbellStep
import com.ralrevio.virtualkeypad.fragments.doorbell_fragments.SearchBluetoothStep
import com.ralrevio.virtualkeypad.fragments.doorbell_fragments.WifiProgramStep
import com.ralrevio.virtualkeypad.fragments.doorbell_fragments.WifiSelectStep
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.DataManager
import com.ralrevio.virtualkeypad.services.BluetoothLeService

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

import org.jdeferred.Deferred

class DoorbellProgramActivity : ApplicationActivity() {
    lateinit var backButton: View
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
        }
    }
    var doSkip: Boolean = false
    /**
     * Stays 0 (RESULT_CANCELED) unless the last step completes.
     */
    var resultValue: Int = 0
    internal var stepsToShow: MutableList<BluetoothFragment> = ArrayList()
    var currentProgress: Int = -1
    /**
     * Progress carries a Bundle and rejection carries a Boolean restart flag.
     */
    internal var tutorialPromise: Deferred<Void, Boolean, Bundle> = org.jdeferred.impl.DeferredObject()

    override var contentViewId: Int = R.layout.activity_doorbell_program

    override fun init() {
        bindService(Intent(this, BluetoothLeService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)

        backButton = findViewById<View>(R.id.back_button)!!
        backButton.setOnClickListener { toPrevious() }

        // The confirm dialog is awaited inside this coroutine, so doSkip is settled before
        // getStepsToShow() reads it.
        GlobalScope.launch(Dispatchers.Main) {
            if (DataManager.contains(BluetoothFragment.PACKAGE_KEY, BluetoothFragment.CAMERA_MAC_KEY)) {
                doSkip = DialogHelper.confirm(this@DoorbellProgramActivity, R.string.doorbell_reentry_prompt, null, R.string.do_continue, R.string.start_over)
            }
            getStepsToShow()
            run()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        setResult(resultValue)
        unbindService(mServiceConnection)
    }

    /**
     * With doSkip the list has 2 steps (install, program); otherwise it has 5 steps, and the last
     * index is 4.
     */
    fun getStepsToShow() {
        stepsToShow.add(InstallDoorbellStep())
        if (!doSkip) {
            stepsToShow.add(SearchBluetoothStep())
            stepsToShow.add(WifiSelectStep())
            stepsToShow.add(WifiProgramStep())
        }
        stepsToShow.add(DoorbellProgramStep())
    }

    fun run() {
        toNext(null)
        listenToSteps()
    }

    private fun listenToSteps() {
        tutorialPromise.progress {
            // Example: with 2 steps, finishing step 0 gives 0 ≠ 1, so the wizard advances;
            // finishing step 1 gives 1 == 1, so it finishes.
            if (currentProgress == stepsToShow.size - 1) {
                resultValue = Activity.RESULT_OK
                // The result must be set before finish() for the caller to receive it
                setResult(resultValue)
                finish()
            } else {
                toNext(it)
            }
        }.fail {
            // A rejected jdeferred promise cannot report again, so a fresh one replaces it and its
            // handlers are attached anew.
            tutorialPromise = org.jdeferred.impl.DeferredObject()
            if (it) {
                // A restart resets the index and rebuilds the list; doSkip keeps its earlier
                // value.
                currentProgress = -1
                stepsToShow.clear()
                getStepsToShow()
                run()
            } else {
                // Handlers go on the new promise before toPrevious() starts the earlier step, so
                // that step's outcome is handled.
                listenToSteps()
                toPrevious()
            }
        }
    }

    fun toNext(args: Bundle?) {
        currentProgress++
        val fragment = stepsToShow[currentProgress]
        // Null for the first step; later it is the Bundle reported by the step before.
        fragment.arguments = args
        changeFragment(fragment, R.anim.slide_in_right, R.anim.slide_out_left)
        // The callbacks read tutorialPromise when they fire, so they reach whichever promise is
        // current at that moment.
        fragment.run().done {
            tutorialPromise.notify(it)
        }.fail {
            tutorialPromise.reject(it)
        }
    }

    fun toPrevious() {
        currentProgress--
        val fragment = stepsToShow[currentProgress]
        changeFragment(fragment, R.anim.slide_in_left, R.anim.slide_out_right)
        fragment.run().done {
            tutorialPromise.notify(it)
        }.fail {
            tutorialPromise.reject(it)
        }
    }

    fun changeFragment(fragment: BluetoothFragment, @AnimRes inAnim: Int?, @AnimRes outAnim: Int?) {
        val transaction = supportFragmentManager.beginTransaction()
        // Custom animations are applied only when both ids are given.
        if (inAnim != null && outAnim != null)
            transaction.setCustomAnimations(inAnim, outAnim)
        transaction.replace(R.id.fragment_holder, fragment, "step")
        // commitAllowingStateLoss lets the swap go through even when promise callbacks arrive
        // after the state was saved.
        transaction.commitAllowingStateLoss()
        // INVISIBLE rather than GONE keeps the button's layout space.
        backButton.visibility = if (fragment.showBack()) View.VISIBLE else View.INVISIBLE
    }
}
