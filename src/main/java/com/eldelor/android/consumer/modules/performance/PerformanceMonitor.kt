/*
 * Holds Firebase Performance traces open between start and stop calls, keyed by identifier, plus
 * one separate native application load trace.
 */
package com.eldelor.android.consumer.modules.performance

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

class PerformanceMonitor {
    private val traces = mutableMapOf<String, Trace>()

    // Trace for the native application load, kept so a later stop call ends the same trace
    private var appTrace: Trace? = null

    fun startTrace(identifier: String): Trace {
        // A repeated start for a running identifier returns the stored trace without restarting
        // it.
        val trace: Trace = traces[identifier] ?: FirebasePerformance.getInstance().newTrace(identifier).apply { start() }

        traces[identifier] = trace
        return trace
    }

    fun stopTrace(identifier: String) {
        // Unknown identifiers do nothing; removal lets the next start create a fresh trace.
        traces[identifier]?.apply {
            stop()
            traces.remove(identifier)
        }
    }

    fun nativeAppTrace(stopTrace: Boolean) {
        if (!stopTrace) {
            val trace: Trace = FirebasePerformance.getInstance().newTrace("nativeApplicationLoad")
            trace.start()
            appTrace = trace
        } else {
            appTrace?.stop()
            appTrace = null
        }
    }
}
