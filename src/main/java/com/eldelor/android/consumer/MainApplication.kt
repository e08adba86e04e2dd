/*
 * Starts the app as a React Native application: it records the start time before anything else,
 * then gives the bridge a host that registers MainPackage's modules, with developer support off.
 */
package com.eldelor.android.consumer

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(MainPackage())

        override fun getUseDeveloperSupport() = false
    }

    override fun onCreate() {
        nativeStartTime = System.currentTimeMillis()
        super.onCreate()
    }

    companion object {
        /** Epoch milliseconds at which the app started. */
        var nativeStartTime: Long = 0
            /**
             * Only this class can write it; it is set once, in onCreate.
             */
            private set
    }
}
