/*
 * Exposes app and device details to React Native JavaScript as constants; the bridge registers the
 * module under getName and reads getConstants for its values.
 */
package com.eldelor.android.consumer.modules

import android.os.Build
import com.eldelor.android.consumer.R
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class Application(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

  /**
   * JavaScript looks the module up by this name.
   */
  override fun getName(): String {
    return REACT_CLASS
  }

  /**
   * Version, build number and bundle id are fixed literals; OS release, device model and app name
   * are read from the device and resources.
   */
  override fun getConstants(): Map<String, String> {
        return mapOf(
          "version" to "2026.10.23",
          "systemVersion" to Build.VERSION.RELEASE,
          "applicationName" to context.getString(R.string.app_name),
          "buildNumber" to "202301967",
          "deviceModel" to "${Build.MANUFACTURER} ${Build.MODEL}",
          "bundleId" to "com.eldelor.android.consumer.my"
        )
  }

  companion object {
    private const val REACT_CLASS = "Application"
  }
}
