// Stand-in for the signal service of the games app com.oplus.games, which can't be had here:
// it does the other end's work for the tests and the example, and is no part of the SDK.
package com.oplus.signal

import android.app.Service
import android.content.Intent
import android.os.RemoteCallbackList
import com.oplus.signal.export.IAssistantCallback
import com.oplus.signal.export.ISignalInterface
import java.util.concurrent.CopyOnWriteArrayList

class SignalService : Service() {
    /** What sendGameInfo was handed: game package to JSON, in order. */
    val received = CopyOnWriteArrayList<Pair<String, String>>()

    private val callbacks = RemoteCallbackList<IAssistantCallback>()

    val binder = object : ISignalInterface.Stub() {
        override fun getServerVersionCode() = VERSION_CODE

        override fun sendGameInfo(gamePkg: String, json: String) {
            received.add(gamePkg to json)
        }

        override fun registerAssistantCallback(callback: IAssistantCallback) {
            callbacks.register(callback)
        }

        override fun unregisterAssistantCallback(callback: IAssistantCallback) {
            callbacks.unregister(callback)
        }
    }

    override fun onBind(intent: Intent?) = binder

    /** Tells every registered callback that the phone's QE log switch changed. */
    fun switchLog(isQELogOn: Boolean, isQELogOnMTK: Boolean) {
        val count = callbacks.beginBroadcast()
        try {
            for (i in 0 until count) {
                callbacks.getBroadcastItem(i).onLogStateChange(isQELogOn, isQELogOnMTK)
            }
        } finally {
            callbacks.finishBroadcast()
        }
    }

    companion object {
        const val VERSION_CODE = 2
    }
}
