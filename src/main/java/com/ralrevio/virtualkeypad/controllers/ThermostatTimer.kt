/*
 * Countdown that does nothing on ticks and, once its full duration elapses, calls updateThermostat
 * inside the controller's uiTryTo wrapper.
 */
package com.ralrevio.virtualkeypad.controllers

import android.os.CountDownTimer

class ThermostatTimer(private val controller: NewThermostatController, millisInFuture: Long, countDownInterval: Long)
        : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onFinish() {
        controller.uiTryTo {
            controller.updateThermostat()
        }
    }

    override fun onTick(millisUntilFinished: Long) { }
}
