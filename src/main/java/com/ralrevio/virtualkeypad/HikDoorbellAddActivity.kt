/*
 * Runs a four-step flow for adding a doorbell, showing one step fragment at a time and moving
 * forward or back based on the Bundle each step reports. init reads the system id and wires the
 * back button, then sets the SDK access token before run shows the first step. Each step's run()
 * result is relayed into tutorialPromise as a progress notification, and a step failure rejects
 * it. The progress handler in run then advances, goes back or returns the final result, while a
 * rejection recreates the activity.
 */
package com.ralrevio.virtualkeypad

import android.content.Intent
import android.os.Bundle
import android.view.View


import com.ralrevio.virtualkeypad.fragments.hik_doorbell_fragments.AddDeviceStep
import com.ralrevio.virtualkeypad.fragments.hik_doorbell_fragments.CheckStatusStep
import com.ralrevio.virtualkeypad.fragments.hik_doorbell_fragments.ProgrammingFragment
import com.ralrevio.virtualkeypad.fragments.hik_doorbell_fragments.ScanQRCodeStep
import com.ralrevio.virtualkeypad.fragments.hik_doorbell_fragments.WifiConfigStep
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.videogo.openapi.EZGlobalSDK

import org.jdeferred.Deferred
import org.jdeferred.impl.DeferredObject

class HikDoorbellAddActivity : ExtendedActivity() {

    override var contentViewId = R.layout.activity_doorbell_program
    /**
     * Index into stepsToShow of the visible step; -1 means none yet, so the first toNext
     * pre-increments it to 0.
     */
    var currentProgress = -1
    var systemId = 0
    lateinit var backButton: View
    internal var stepsToShow: List<ProgrammingFragment> = listOf()
    /**
     * Shared channel that every step reports into, so one handler registered in run drives all
     * navigation.
     */
    internal var tutorialPromise : Deferred<Void, Void, Bundle> = DeferredObject()

    override fun init() {
        systemId = intent.getIntExtra("systemId", 0)

        backButton = findViewById<View>(R.id.back_button)!!
        backButton.setOnClickListener {
            toPrevious()
        }

        stepsToShow = findStepsToShow()
        uiTryTo({
            EZGlobalSDK.getInstance().setAccessToken(HikvisionDoorbellManager.getBigToken(systemId))
            run()
        })
    }

    fun findStepsToShow() : List<ProgrammingFragment>{
        val tmpList = mutableListOf<ProgrammingFragment>()
        tmpList += ScanQRCodeStep()
        tmpList += CheckStatusStep()
        tmpList += WifiConfigStep()
        tmpList += AddDeviceStep()

        return tmpList
    }

    fun toPrevious(){
        // Pre-decrement moves the index back before lookup, so going back from index 2 shows index
        // 1.
        val previousFragment = stepsToShow[--currentProgress]

        changeFragment(previousFragment, R.anim.slide_in_left, R.anim.slide_out_right)
        previousFragment.run().done {
            tutorialPromise.notify(it)
        }.fail {
            tutorialPromise.reject(it)
        }
    }

    fun toNext(args: Bundle = Bundle()){
        val nextFragment = stepsToShow[++currentProgress]

        // Carries the previous step's result Bundle forward as the new fragment's arguments.
        nextFragment.arguments = args

        changeFragment(nextFragment, R.anim.slide_in_right, R.anim.slide_out_left)
        nextFragment.run().done {
            tutorialPromise.notify(it)
        }.fail {
            tutorialPromise.reject(null)
        }
    }

    fun changeFragment(fragment: ProgrammingFragment, inAnim: Int?, outAnim: Int?) {

        val transaction = supportFragmentManager.beginTransaction()

        if (inAnim != null && outAnim != null) {
            transaction.setCustomAnimations(inAnim, outAnim)
        }

        transaction.replace(R.id.fragment_holder, fragment, "step")
        // Allowing state loss lets the step swap go through even if it happens after the activity
        // state is saved.
        transaction.commitAllowingStateLoss()

        // INVISIBLE rather than GONE keeps the button's layout space.
        if (fragment.showBack()) {
            backButton.visibility = View.VISIBLE
        } else {
            backButton.visibility = View.INVISIBLE
        }
    }

    fun run(){

        toNext()

        tutorialPromise.progress {
            // Stamping systemId into every result makes the final Intent carry it back to the
            // caller.
            it.putInt("systemId", systemId)
            if (it?.getBoolean("passed") == true){
                // With four steps the last index is 3: passing there returns RESULT_OK with the
                // Bundle, passing at 0 to 2 advances, and any non-passed result goes back one
                // step.
                if (currentProgress == stepsToShow.size - 1){
                    val i = Intent()
                    i.putExtras(it)
                    setResult(RESULT_OK, i)
                    finish()
                }else{
                    toNext(it)
                }
            }else{
                toPrevious()
            }
        }.fail {
            // Recreating restarts the flow with currentProgress back at -1 and a new promise.
            recreate()
        }
    }
}
