/*
 * Stores the application context of a given context, visible across threads.
 */
package com.oplus.signal

import android.content.Context

object SignalEnvironment {
    @Volatile
    var appContext: Context? = null
        private set

    fun setAppContext(context: Context) {
        appContext = context.applicationContext
    }
}
