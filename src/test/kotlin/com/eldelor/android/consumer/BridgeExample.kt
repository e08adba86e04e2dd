/*
 * Runs the app's native modules end to end on Robolectric and prints what each returns or logs. It
 * builds the modules as the bridge would and prints their constants. It then drives analytics, the
 * legacy device id lookup and performance traces, echoing the Android log to standard output.
 */
package com.eldelor.android.consumer

import com.eldelor.android.consumer.modules.GoogleAnalytics
import com.eldelor.android.consumer.modules.IPropertyMigration
import com.eldelor.android.consumer.modules.performance.PerformanceMonitorModule
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The app started by Android (Robolectric) from its manifest, and its native modules called as
 * JavaScript would through the bridge. Run with `mvn -q test -Dtest=BridgeExample`.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeExample {
    @Test
    fun run() {
        // Sending the log to stdout makes the analytics and performance calls show up in the
        // printed run.
        ShadowLog.stream = System.out // what the Firebase stand-ins log
        val modules = appModules()
        println("Modules: ${modules.keys}")
        val analytics = modules.getValue("GoogleAnalytics") as GoogleAnalytics
        // Analytics is left out here because its constants need a worker thread; on the main
        // thread the app instance id comes back empty.
        modules.values.filter { it !== analytics }.forEach { println("${it.name} constants: ${(it as BaseJavaModule).constants}") }
        println("GoogleAnalytics constants: ${onModulesThread { analytics.constants }}")

        analytics.logScreen("Home", JavaOnlyMap.of("source", "deeplink"))
        analytics.logEvent("add_to_cart", JavaOnlyMap.of("item_id", "SKU-1", "quantity", 2.0))
        // Run on a worker thread, as NativeModulesTest does, where the app instance id that
        // setUserProperty sets last can be had.
        onModulesThread { analytics.setUserProperty(JavaOnlyMap.of("market", "singapore")) }
        println("getSessionId: ${RecordingPromise().also(analytics::getSessionId).await().value}")

        val migration = modules.getValue("IPropertyMigration") as IPropertyMigration
        // The id is asked for before and after a legacy id is stored, to show both outcomes.
        println("getLegacyDeviceId, none stored: ${RecordingPromise().also(migration::getLegacyDeviceId).await().value}")
        storeLegacyDeviceId("legacy-device-1234")
        println("getLegacyDeviceId, stored: ${RecordingPromise().also(migration::getLegacyDeviceId).await().value}")

        val performance = modules.getValue("PerformanceMonitorModule") as PerformanceMonitorModule
        // These promises are read without await, since the performance module's calls have settled
        // them by the time they return.
        println("startTrace: ${RecordingPromise().also { performance.startTrace("checkout", it) }.value}")
        performance.stopTrace("checkout", RecordingPromise())
        println("getNativeStartTime: ${RecordingPromise().also(performance::getNativeStartTime).value}")
        performance.nativeAppTrace(false)
        performance.nativeAppTrace(true)
    }
}
