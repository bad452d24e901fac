package com.oplus.signal

import android.content.Context

object SignalEnvironment {
    @Volatile
    private var context: Context? = null

    val appContext: Context?
        get() = context

    fun setAppContext(context: Context) {
        this.context = context.applicationContext
    }
}
