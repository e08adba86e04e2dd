/*
 * Turns request parameters into a URL-encoded form body: keys and values are UTF-8 percent-encoded
 * and joined as key=value pairs with &. A null value becomes empty, and an empty map gives no
 * body.
 */
package garlevan.authenticator.network.http

import java.net.URLEncoder

internal interface HttpBody {
    val contentType: String

    /** The encoded body, or null when there is nothing to send. */
    fun data(): String?
}

internal class HttpUrlEncodedBody(private val params: Map<String, Any?>) : HttpBody {
    override val contentType = "application/x-www-form-urlencoded"

    override fun data(): String? = if (params.isEmpty()) null else
        params.entries.joinToString("&") { (key, value) -> "${encode(key)}=${encode(value?.toString() ?: "")}" }

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")
}
