package com.oplus.log

import android.util.Log

/** The SDK's logging: info lines only while the QE log switch is on, warnings and errors always. */
object SignalLog {
    @Volatile
    private var pkgName = ""

    fun initLog(pkgName: String) {
        this.pkgName = pkgName
    }

    fun i(tag: String, msg: String) {
        if (SignalTree.isLogOn) Log.i(tag, "[$pkgName] $msg")
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, "[$pkgName] $msg")
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, "[$pkgName] $msg", tr)
    }
}
