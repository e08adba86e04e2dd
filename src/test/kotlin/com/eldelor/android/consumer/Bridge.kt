/*
 * Test helpers that do the React Native bridge's work on Robolectric. appModules builds the app's
 * native modules as the bridge would. onModulesThread and RecordingPromise let a test call those
 * modules off the main thread and wait for their promises. storeLegacyDeviceId and logged set up
 * stored data and read back what was written to the Android log.
 */
package com.eldelor.android.consumer

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.eldelor.android.consumer.modules.dataStore
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import kotlin.concurrent.thread

/**
 * Does the React Native bridge's part on the JVM: takes the packages that the running app's React
 * Native host registers (as React Native's instance manager does, by reflection, since
 * getPackages() is protected) and creates the app's own package's modules, keyed by getName().
 */
fun appModules(): Map<String, NativeModule> {
    val app = RuntimeEnvironment.getApplication()
    // The cast fails unless the application under test implements ReactApplication.
    val host = (app as ReactApplication).reactNativeHost
    // getPackages is protected on ReactNativeHost, so it is looked up there and made accessible;
    // invoking it on the host runs the host's own override.
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val packages = getPackages.invoke(host) as List<ReactPackage>
    // A bridge-style context over the application, handed to each module's constructor.
    val context = BridgeReactContext(app)
    // single() throws unless exactly one MainPackage is registered, and associateBy keeps the last
    // module when two share a name.
    return packages.filterIsInstance<MainPackage>().single().createNativeModules(context).associateBy { it.name }
}

/** Runs a call on another thread, as the bridge's native modules thread does. */
fun <T> onModulesThread(block: () -> T): T {
    // join makes the worker's write visible here before the result is read.
    var result: Result<T>? = null
    // runCatching keeps an exception from ending the worker thread unseen; getOrThrow then
    // rethrows it on the caller's thread.
    thread { result = runCatching(block) }.join()
    return result!!.getOrThrow()
}

/** A promise that records how JavaScript would see it settle. */
class RecordingPromise : Promise {
    /**
     * Volatile because resolve or reject may run on another thread while await polls it.
     */
    @Volatile var settled = false
    var value: Any? = null
    var errorCode: String? = null

    /** Idles the main looper, where the modules' callbacks and coroutines run, until settled. */
    fun await(): RecordingPromise {
        // Polling gives up after 10 000 ms, and the check below then fails the test.
        val deadline = System.currentTimeMillis() + 10_000
        while (!settled && System.currentTimeMillis() < deadline) {
            // Runs whatever has been posted to the main looper, so callbacks queued there can
            // settle the promise.
            shadowOf(Looper.getMainLooper()).idle()
            // A short pause lets work on other threads post to the looper before the next idle.
            Thread.sleep(5)
        }
        check(settled) { "promise never settled" }
        return this
    }

    /**
     * A later resolve or reject overwrites whatever was recorded before.
     */
    override fun resolve(value: Any?) {
        this.value = value
        settled = true
    }

    /**
     * Every other overload routes here; the message lands in value, and the code, which may be
     * null, in errorCode.
     */
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        errorCode = code
        value = message
        settled = true
    }

    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    /**
     * A rejection made from a throwable alone carries no code, so errorCode stays null.
     */
    override fun reject(throwable: Throwable) = reject(null, throwable.message, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, throwable.message, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable?.message, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    @Deprecated("as in Promise")
    override fun reject(message: String) = reject(null, message, null, null)
}

/** Writes the UNIQUE_ID that an older version of the app left in the preferences DataStore. */
fun storeLegacyDeviceId(id: String) = runBlocking {
    // runBlocking returns only after the edit is written, so the next module call reads the stored
    // id.
    RuntimeEnvironment.getApplication().dataStore.edit { it[stringPreferencesKey("UNIQUE_ID")] = id }
}

/** What the stand-ins wrote to the Android log under a tag. */
fun logged(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }
