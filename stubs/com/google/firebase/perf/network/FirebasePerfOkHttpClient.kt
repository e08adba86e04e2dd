// Stand-in for Firebase Performance's OkHttp wrapper: it measures nothing and hands the call to
// OkHttp's own enqueue.
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Callback

object FirebasePerfOkHttpClient {
    @JvmStatic
    fun enqueue(call: Call, callback: Callback) = call.enqueue(callback)
}
