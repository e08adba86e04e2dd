/*
 * Resolves a device identifier for JavaScript: the UNIQUE_ID string stored in the context's
 * preferences DataStore, or the Firebase app instance id when that value is null or blank. When
 * both are blank, the stored value (null or blank) is returned. Every outcome settles the promise
 * once, either by resolving or through the exception handler.
 */
package com.eldelor.android.consumer.modules

import androidx.datastore.preferences.core.stringPreferencesKey
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class IPropertyMigration(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val REACT_CLASS = "IPropertyMigration"

        // Datastore preferences
        private val UNIQUE_ID = stringPreferencesKey("UNIQUE_ID")
    }

    override fun getName() = REACT_CLASS

    @ReactMethod
    fun getLegacyDeviceId(promise: Promise) {
        // Each call gets a fresh scope on the main thread, and it starts at once when already
        // there. A failed read or instance id task rejects the promise instead of crashing.
        val rejectOnFailure = CoroutineExceptionHandler { _, e -> promise.reject("LegacyDeviceIdError", e) }
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + rejectOnFailure).launch {
            val uniqueId = reactContext.dataStore.data
                .map { preferences -> preferences[UNIQUE_ID] }.first()

            if (!uniqueId.isNullOrBlank()) {
                promise.resolve(uniqueId)
            } else {
                // `await` suspends without blocking the main thread, unlike `Tasks.await` in the
                // analytics module.
                val gaId = Firebase.analytics.appInstanceId.await()
                if (!gaId.isNullOrBlank()) {
                    promise.resolve(gaId)
                } else {
                    // Either way this resolves the stored value, so JS may receive null or a blank
                    // string.
                    promise.resolve(uniqueId)
                }
            }
        }
    }
}
