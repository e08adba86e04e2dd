/*
 * Sends asynchronous form-encoded or JSON HTTP requests through OkHttp and hands each outcome to a
 * caller callback as a Kotlin Result. The public get, post and delete methods build a Uri with
 * query parameters, choose a body, and pass everything to one of two private request overloads.
 * Those overloads merge the fixed client-credential headers with the caller's headers, enqueue the
 * call through Firebase Performance so network metrics are recorded, and report either a Response
 * or an IOException. convertToResult then turns that pair into a success parsed by the caller's
 * parseResponse, or into a failure. Callbacks arrive on OkHttp's background threads, not on the
 * caller's thread.
 */
package garlevan.authenticator.network.http

import android.net.Uri
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

internal class HttpRequest(
    private val clientId: String,
    private val clientSecret: String?
) {
    /**
     * Built once on first use and sent with every request; a null client secret is sent as an
     * empty header value.
     */
    private val defaultHeaders by lazy {
        mapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "X-CLIENTID" to clientId,
            "X-CLIENTSECRET" to (clientSecret ?: "")
        )
    }

    fun <T> get(
        url: String,
        params: Map<String, Any?> = emptyMap(),
        callback: ((Result<T>) -> Unit),
        headers: Map<String, String> = emptyMap(),
        parseResponse: (Response) -> T
    ) {
        // Each param value is turned into text with toString, so a value 5 becomes "5" in the
        // query.
        val uriBuilder = Uri.parse(url).buildUpon()
        params.forEach { (key, value) ->
            uriBuilder.appendQueryParameter(key, value?.toString())
        }

        request(Method.GET, uriBuilder.build(), headers, null) { response, error ->
            callback(convertToResult(error, response, parseResponse))
        }
    }

    fun <T> post(
        url: String,
        params: Map<String, Any?> = emptyMap(),
        query: Map<String, String> = emptyMap(),
        callback: (Result<T>) -> Unit,
        headers: Map<String, String> = emptyMap(),
        parseResponse: (Response) -> T
    ) {
        val uriBuilder = Uri.parse(url).buildUpon()
        appendQueryParam(uriBuilder, query)
        // The JSON path is taken when any caller header value equals "application/json", under any
        // header name; otherwise params go in a form-encoded body.
        if (headers.isNotEmpty() && headers.containsValue("application/json")) {
            // Builds the object by hand: params a=1 and otpOptions={"x":2} become
            // {"a":"1","otpOptions":{"x":2}}, with every other value quoted as a string.
            val jsonString = params.entries.joinToString(prefix = "{", postfix = "}", separator = ",") {
                // These option values are already JSON and are inserted unquoted.
                if(it.key == "notificationOptions" || it.key == "otpOptions")
                    "\"${it.key}\":${it.value}"
                else "\"${it.key}\":${JSONObject.quote(it.value.toString())}"
            }

            request(
                Method.POST,
                uriBuilder.build(),
                headers,
                jsonString.toRequestBody("application/json".toMediaTypeOrNull())
            ) { response, error ->
                callback(convertToResult(error, response, parseResponse))
            }
        } else {
            request(
                Method.POST,
                uriBuilder.build(),
                headers,
                HttpUrlEncodedBody(
                    params
                )
            ) { response, error ->
                callback(convertToResult(error, response, parseResponse))
            }
        }
    }

    fun <T> delete(
        url: String,
        params: Map<String, String> = emptyMap(),
        query: Map<String, String> = emptyMap(),
        callback: (Result<T>) -> Unit,
        headers: Map<String, String> = emptyMap(),
        parseResponse: (Response) -> T
    ) {
        val uriBuilder = Uri.parse(url).buildUpon()
        appendQueryParam(uriBuilder, query)

        request(
            Method.DELETE,
            uriBuilder.build(),
            headers,
            HttpUrlEncodedBody(
                params
            )
        ) { response, error ->
            callback(convertToResult(error, response, parseResponse))
        }
    }

    /**
     * Used for form-encoded bodies; when body is null or its data() returns null, the request goes
     * out with no body, which is how GET is sent.
     */
    private fun request(
        method: Method,
        uri: Uri,
        headers: Map<String, String>,
        body: HttpBody?,
        callback: (Response?, Throwable?) -> Unit
    ): Call {
        var requestBody: RequestBody? = null
        if (body != null) {
            body.data()?.let { bodyData ->
                requestBody = bodyData.toRequestBody(body.contentType.toMediaTypeOrNull())
            }
        }

        val request = Request.Builder()
            .url(uri.toString())
            .headers((defaultHeaders + headers).toHeaders())
            .method(method.name, requestBody)
            .build()

        // A fresh client with default settings is built for each call.
        val call = OkHttpClient.Builder()
            .build()
            .newCall(request)

        FirebasePerfOkHttpClient.enqueue(call, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(null, e)
            }

            override fun onResponse(call: Call, response: Response) {
                callback(response, null)
            }
        })
        // The Call is returned so it could be cancelled; the public methods ignore it.
        return call
    }

    /**
     * Same flow as the overload above, but takes a ready-made RequestBody; the JSON path of post
     * uses it.
     */
    private fun request(
        method: Method,
        uri: Uri,
        headers: Map<String, String>,
        body: RequestBody,
        callback: (Response?, Throwable?) -> Unit
    ): Call {
        val request = Request.Builder()
            .url(uri.toString())
            .headers((defaultHeaders + headers).toHeaders())
            .method(method.name, body)
            .build()

        val call = OkHttpClient.Builder()
            .build()
            .newCall(request)

        FirebasePerfOkHttpClient.enqueue(call, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(null, e)
            }

            override fun onResponse(call: Call, response: Response) {
                callback(response, null)
            }
        })
        return call
    }

    private fun appendQueryParam(uriBuilder: Uri.Builder, query: Map<String, String>) {
        query.forEach { (key, value) ->
            uriBuilder.appendQueryParameter(key, value)
        }
    }

    private fun <T> convertToResult(
        error: Throwable?,
        response: Response?,
        responseToResult: (Response) -> T
    ): Result<T> {
        // A response takes precedence over an error. A non-2xx response becomes a failure whose
        // message is the response body text. An exception thrown by the parser is caught as a
        // failure rather than escaping into OkHttp's callback thread.
        return when {
            response != null -> {
                if (response.isSuccessful) {
                    try {
                        Result.success(responseToResult(response))
                    } catch (exc: Exception) {
                        Result.failure(exc)
                    }
                } else Result.failure(Exception(response.body?.string()))
            }
            error != null -> {
                Result.failure(error)
            }
            else -> {
                // Reached only if both arguments are null, which the request callbacks never
                // produce.
                Result.failure(Exception("Unknown error"))
            }
        }
    }

    /**
     * The constant name is used verbatim as the HTTP method string.
     */
    enum class Method {
        GET,
        POST,
        DELETE
    }
}
