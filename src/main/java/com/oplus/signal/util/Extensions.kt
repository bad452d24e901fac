package com.oplus.signal.util

import com.oplus.log.SignalLog

/** Runs [block]; a throwable is logged under [tag] with [msg] instead of thrown. */
inline fun runCatch(tag: String, msg: String, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        SignalLog.e(tag, msg, e)
    }
}

inline fun Boolean.yes(block: () -> Unit) {
    if (this) block()
}
