/*
 * Lists the app's own native modules for React Native. Each module is built with the bridge's
 * application context, and JavaScript reaches it under its getName(). No view managers are given,
 * so the app adds no native UI components.
 */
package com.eldelor.android.consumer

import com.eldelor.android.consumer.modules.Application
import com.eldelor.android.consumer.modules.GoogleAnalytics
import com.eldelor.android.consumer.modules.IPropertyMigration
import com.eldelor.android.consumer.modules.performance.PerformanceMonitorModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The app's own native modules, registered with the bridge by [MainApplication]. */
class MainPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        Application(reactContext),
        GoogleAnalytics(reactContext),
        IPropertyMigration(reactContext),
        PerformanceMonitorModule(reactContext)
    )

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
