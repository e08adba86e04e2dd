/*
 * Exposes the trace monitor to React Native JavaScript, resolving or rejecting a promise for each
 * start and stop, and reports the native start time held by MainApplication.
 */
package com.eldelor.android.consumer.modules.performance

import com.eldelor.android.consumer.MainApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class PerformanceMonitorModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        private const val REACT_CLASS = "PerformanceMonitorModule"
        /**
         * Held in the companion so all module instances share one monitor and its open traces.
         */
        val performanceMonitor = PerformanceMonitor()
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    @ReactMethod
    fun startTrace(identifier: String, promise: Promise) {
        try {
            performanceMonitor.startTrace(identifier)
            // Resolves with the identifier it was given.
            promise.resolve(identifier)
        } catch (e: Exception) {
            promise.reject("StartTraceError", e)
        }
    }

    @ReactMethod
    fun stopTrace(identifier: String, promise: Promise) {
        try {
            performanceMonitor.stopTrace(identifier)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("StopTraceError", e)
        }
    }

    @ReactMethod
    fun getNativeStartTime(promise: Promise) {
        try {
            val startTime = MainApplication.nativeStartTime
            // Converted because the React Native bridge carries numbers as doubles, not Longs.
            promise.resolve(startTime.toDouble())
        } catch (e: Exception) {
            promise.reject("ERROR", "Failed to retrieve native launch time", e)
        }
    }

    @ReactMethod
    fun nativeAppTrace(stopTrace: Boolean) {
        performanceMonitor.nativeAppTrace(stopTrace)
    }
}
