package com.oplus.log

object SignalTree {
    @Volatile
    var isLogOn = false
        private set

    /** Called when the phone's QE log switch changes: the switch is on when either flag is. */
    fun refreshLog(isQELogOn: Boolean, isQELogOnMTK: Boolean) {
        isLogOn = isQELogOn || isQELogOnMTK
    }
}
