/*
 * Bridges Firebase Analytics into React Native under the module name "GoogleAnalytics", so
 * JavaScript can log screen views and custom events, set user properties and read the session id.
 * The constructor gives events a default build-number parameter. The app instance id is fetched
 * synchronously each time `userAppID` is read, once for the exported constants and once per
 * `setUserProperty` call.
 */
package com.eldelor.android.consumer.modules

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.tasks.Tasks
import com.google.firebase.analytics.FirebaseAnalytics

class GoogleAnalytics(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    companion object {
        private const val REACT_CLASS = "GoogleAnalytics"
    }

    private val analytics = FirebaseAnalytics.getInstance(context)

    init {
        val bundle = Bundle()
        // From here on, Firebase adds this parameter to every event logged through the analytics
        // instance.
        bundle.putInt("app_build_number", 202301755)
        analytics.setDefaultEventParameters(bundle)
    }

    override fun getName() = REACT_CLASS

    override fun getConstants(): Map<String, String> {
        return mapOf("userAppID" to userAppID)
    }

    // Blocks on the app instance id; falls back to "" if it can't be fetched
    private val userAppID: String
        get() = try {
            // This blocks the calling thread; on the main thread `Tasks.await` throws, which the
            // catch turns into "".
            Tasks.await(analytics.appInstanceId)
        } catch (_: Exception) { "" }

    @ReactMethod
    fun logScreen(name: String, payload: ReadableMap?) {
        // A null payload gives a null bundle, so an empty one is used. The name overwrites any
        // screen_name or screen_class in the payload.
        analytics.logEvent("screen_view", (Arguments.toBundle(payload) ?: Bundle()).apply {
            putString("screen_name", name)
            putString("screen_class", name)
        })
    }

    @ReactMethod
    fun logEvent(name: String, payload: ReadableMap?) {
        analytics.logEvent(name, Arguments.toBundle(payload))
    }

    @ReactMethod
    fun setUserProperty(payload: ReadableMap?) {
        if (payload == null) return
        val userAppId = userAppID
        // Each value is stringified, so a JS number 3 arrives as the Double 3.0 and is stored as
        // "3.0".
        payload.toHashMap().forEach {
            analytics.setUserProperty(it.key, "${it.value}")
        }
        // This is set after the loop, so a user_app_id key in the payload is overwritten.
        analytics.setUserProperty("user_app_id", userAppId)
    }

    @ReactMethod
    fun getSessionId(promise: Promise) {
        analytics.sessionId
            .addOnSuccessListener { sessionId -> promise.resolve(sessionId?.toString()) }
            .addOnFailureListener { exception ->
                promise.reject(
                    "GA_SESSION_ID_ERROR",
                    exception.localizedMessage ?: "Failed to get GA session id",
                    exception
                )
            }
    }
}
