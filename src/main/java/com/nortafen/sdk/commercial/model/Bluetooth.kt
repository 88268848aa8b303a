/*
 * Turns Android Bluetooth adapter state broadcasts into an RxJava stream and reports whether the
 * adapter can advertise right now. Each subscription registers its own broadcast receiver and
 * unregisters it on dispose. Implementing Provider lets the injector hand out that stream wherever
 * an Observable<Notification> is needed.
 */
package com.nortafen.sdk.commercial.model

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.nortafen.sdk.common.rxadapter.Notification

import dagger.Reusable

import io.reactivex.Observable

import javax.inject.Inject
import javax.inject.Provider

@Reusable
class Bluetooth @Inject constructor(private val context: Context) : Provider<Observable<Notification>> {

    /**
     * Each call builds a new cold stream. Nothing is shared between callers.
     */
    override fun get(): Observable<Notification> = statusObservable()

    val isAdvertisingAvailable: Boolean get() {
        // A null default adapter means the device has no Bluetooth, so the block is skipped and
        // the result is false. Otherwise multi-advertisement support and an enabled adapter are
        // both required.
        BluetoothAdapter.getDefaultAdapter()?.also { adapter ->
            return adapter.isMultipleAdvertisementSupported && adapter.isEnabled
        }

        return false
    }

    fun statusObservable(): Observable<Notification> {
        return Observable.create { emitter ->
            // Emits once each time the adapter starts turning off
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) {
                    // A missing extra yields -1, which matches no branch. Every other state is
                    // ignored too.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            emitter.onNext(Notification)
                        }
                    }
                }
            }

            // Registration happens when a subscriber subscribes, not when the stream is built.
            context.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))

            // The stream never completes or errors on its own, so disposal is the only thing that
            // unregisters the receiver.
            emitter.setCancellable { context.unregisterReceiver(receiver) }
        }
    }
}
