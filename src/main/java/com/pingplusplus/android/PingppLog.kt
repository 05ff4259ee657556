/*
 * Writes debug messages to logcat under a single fixed tag.
 */
package com.pingplusplus.android

import android.util.Log

object PingppLog {
    fun d(msg: String) {
        Log.d("PingppLog", msg)
    }
}
