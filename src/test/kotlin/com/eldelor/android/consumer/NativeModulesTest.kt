/*
 * Checks each of the app's native modules through the same bridge-style setup as BridgeExample.
 * Modules are built lazily per test, and calls that need a worker thread go through
 * onModulesThread. Promises are awaited on the main looper, and effects are read back from the
 * Android log under the analytics and performance tags. The expected strings pin the exact log
 * formats and the default app_build_number parameter added to every event.
 */
package com.eldelor.android.consumer

import android.os.Build
import com.eldelor.android.consumer.modules.Application
import com.eldelor.android.consumer.modules.GoogleAnalytics
import com.eldelor.android.consumer.modules.IPropertyMigration
import com.eldelor.android.consumer.modules.performance.PerformanceMonitorModule
import com.facebook.react.bridge.JavaOnlyMap
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
    /**
     * Lazy, so the modules are built only when a test first uses them.
     */
    private val modules by lazy { appModules() }
    private val analytics by lazy { modules.getValue("GoogleAnalytics") as GoogleAnalytics }
    private val migration by lazy { modules.getValue("IPropertyMigration") as IPropertyMigration }
    private val performance by lazy { modules.getValue("PerformanceMonitorModule") as PerformanceMonitorModule }
    /**
     * Read fresh on each use; result is available at once because the task is already complete.
     */
    private val instanceId get() = Firebase.analytics.appInstanceId.result

    @Test
    fun applicationConstantsNameTheAppFromItsResources() {
        val constants = (modules.getValue("Application") as Application).constants

        // Name and bundle id come from the app's resources and build, so these expectations follow
        // them.
        assertEquals("Eldelor", constants["applicationName"])
        assertEquals(Build.VERSION.RELEASE, constants["systemVersion"])
        assertEquals("com.eldelor.android.consumer.my", constants["bundleId"])
    }

    @Test
    fun analyticsConstantsGiveTheAppInstanceIdOffTheMainThreadOnly() {
        // On a worker thread the constants carry the app instance id.
        assertEquals(mapOf("userAppID" to instanceId), onModulesThread { analytics.constants })
        assertTrue(instanceId.isNotEmpty())
        // Tasks.await refuses the main thread, so the id can't be had there.
        assertEquals(mapOf("userAppID" to ""), analytics.constants)
    }

    @Test
    fun logScreenSendsAScreenViewWhoseNameOverridesThePayload() {
        analytics.logScreen("Home", JavaOnlyMap.of("screen_name", "Other", "source", "deeplink"))
        // A null payload still gets screen_name and screen_class, both from the screen.
        analytics.logScreen("Cart", null)

        // The screen's name replaces the payload's screen_name, keys come out sorted, and
        // app_build_number is added as a default parameter.
        assertEquals(
            listOf(
                "logEvent screen_view {app_build_number=202301755, screen_class=Home, screen_name=Home, source=deeplink}",
                "logEvent screen_view {app_build_number=202301755, screen_class=Cart, screen_name=Cart}"
            ),
            logged("FirebaseAnalytics")
        )
    }

    @Test
    fun logEventSendsThePayloadWithTheDefaultParameters() {
        analytics.logEvent("add_to_cart", JavaOnlyMap.of("item_id", "SKU-1"))

        assertEquals(listOf("logEvent add_to_cart {app_build_number=202301755, item_id=SKU-1}"), logged("FirebaseAnalytics"))
    }

    @Test
    fun setUserPropertySetsEachKeyThenTheUserAppId() {
        // The payload's user_app_id is set as given, then overwritten by the app instance id in
        // the last call.
        onModulesThread { analytics.setUserProperty(JavaOnlyMap.of("user_app_id", "spoofed", "tier", "gold")) }

        val properties = logged("FirebaseAnalytics")
        // dropLast(1).toSet() leaves the order of the payload's own properties free; only the last
        // call is pinned.
        assertEquals(setOf("setUserProperty user_app_id=spoofed", "setUserProperty tier=gold"), properties.dropLast(1).toSet())
        assertEquals("setUserProperty user_app_id=$instanceId", properties.last())
    }

    @Test
    fun getSessionIdResolvesTheSessionIdAsAString() {
        val promise = RecordingPromise().also(analytics::getSessionId).await()

        // The session id is a Long on the analytics side; the promise resolves it as a string.
        assertEquals(Firebase.analytics.sessionId.result.toString(), promise.value)
    }

    @Test
    fun getLegacyDeviceIdPrefersTheStoredId() {
        storeLegacyDeviceId("legacy-1234")

        assertEquals("legacy-1234", RecordingPromise().also(migration::getLegacyDeviceId).await().value)
    }

    @Test
    fun getLegacyDeviceIdTakesABlankStoredIdAsAbsent() {
        // A whitespace-only stored id counts as absent, so the app instance id is given instead.
        storeLegacyDeviceId("  ")

        assertEquals(instanceId, RecordingPromise().also(migration::getLegacyDeviceId).await().value)
    }

    @Test
    fun startAndStopTraceRunANamedTrace() {
        val started = RecordingPromise().also { performance.startTrace("checkout", it) }
        performance.stopTrace("checkout", RecordingPromise())

        assertEquals("checkout", started.value)
        assertEquals("Trace checkout started", logged("FirebasePerformance").first())
        assertTrue(logged("FirebasePerformance").last().startsWith("Trace checkout stopped after "))
    }

    @Test
    fun aRepeatedStartKeepsTheRunningTraceAndAnUnknownStopDoesNothing() {
        performance.startTrace("search", RecordingPromise())
        // A second start of a trace name that is already running logs nothing, so the first trace
        // keeps running.
        performance.startTrace("search", RecordingPromise())
        val unknown = RecordingPromise().also { performance.stopTrace("never-started", it) }

        assertEquals(listOf("Trace search started"), logged("FirebasePerformance"))
        // Stopping an unknown name still resolves the promise instead of rejecting it.
        assertTrue(unknown.settled && unknown.errorCode == null)
        performance.stopTrace("search", RecordingPromise())
    }

    @Test
    fun getNativeStartTimeGivesWhenTheAppStarted() {
        val promise = RecordingPromise().also(performance::getNativeStartTime)

        // Set in MainApplication.onCreate, so it is positive once the app has started; the module
        // resolves it as a Double.
        assertTrue(MainApplication.nativeStartTime > 0)
        assertEquals(MainApplication.nativeStartTime.toDouble(), promise.value)
    }

    @Test
    fun nativeAppTraceStartsThenStopsTheAppLoadTrace() {
        // false starts the nativeApplicationLoad trace and true stops it.
        performance.nativeAppTrace(false)
        performance.nativeAppTrace(true)

        assertEquals("Trace nativeApplicationLoad started", logged("FirebasePerformance").first())
        assertTrue(logged("FirebasePerformance").last().startsWith("Trace nativeApplicationLoad stopped after "))
    }
}
