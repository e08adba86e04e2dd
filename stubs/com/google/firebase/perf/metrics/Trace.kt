// Stand-in for Firebase Performance's custom trace: it logs its name when started and its duration
// when stopped.
package com.google.firebase.perf.metrics

import android.os.SystemClock
import android.util.Log

class Trace internal constructor(private val name: String) {
    private var startedAt = 0L

    fun start() {
        startedAt = SystemClock.elapsedRealtime()
        Log.i(TAG, "Trace $name started")
    }

    /**
     * Unlike the real Trace, this logs repeated or unstarted stops.
     */
    fun stop() {
        Log.i(TAG, "Trace $name stopped after ${SystemClock.elapsedRealtime() - startedAt} ms")
    }

    private companion object {
        const val TAG = "FirebasePerformance"
    }
}
