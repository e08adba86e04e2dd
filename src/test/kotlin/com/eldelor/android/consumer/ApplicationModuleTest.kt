package com.eldelor.android.consumer

import android.os.Build
import com.eldelor.android.consumer.modules.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationModuleTest {
    @Test
    fun constantsNameTheAppFromItsResources() {
        val constants = (appModules().getValue("Application") as Application).constants

        assertEquals("Eldelor", constants["applicationName"])
        assertEquals(Build.VERSION.RELEASE, constants["systemVersion"])
        assertEquals("com.eldelor.android.consumer.my", constants["bundleId"])
    }
}
