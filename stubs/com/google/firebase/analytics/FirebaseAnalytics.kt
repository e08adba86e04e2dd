// Stand-in for Firebase Analytics, a client of Google's cloud services: it sends nothing and writes
// what it receives to the Android log instead.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID

class FirebaseAnalytics private constructor() {
    private val startedAt = System.currentTimeMillis()
    /**
     * A new random id on every run, while the real Firebase app instance id persists across
     * launches until app data is cleared.
     */
    private val instanceId = UUID.randomUUID().toString().replace("-", "")
    private val defaults = Bundle()

    val appInstanceId: Task<String> get() = Tasks.forResult(instanceId)

    /** Seconds since the epoch at which this instance's session started. */
    val sessionId: Task<Long> get() = Tasks.forResult(startedAt / 1000)

    fun setDefaultEventParameters(parameters: Bundle?) {
        defaults.clear()
        parameters?.let { defaults.putAll(it) }
    }

    fun logEvent(name: String, parameters: Bundle?) {
        val all = Bundle(defaults).apply { parameters?.let { putAll(it) } }
        Log.i(TAG, "logEvent $name " + all.keySet().sorted().joinToString(", ", "{", "}") { "$it=${all.get(it)}" })
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "setUserProperty $name=$value")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        internal val instance by lazy { FirebaseAnalytics() }

        /**
         * The context is ignored here; the real getInstance uses it to create the instance.
         */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}

/** The app's one analytics instance, the same one [FirebaseAnalytics.getInstance] gives. */
val Firebase.analytics: FirebaseAnalytics get() = FirebaseAnalytics.instance
