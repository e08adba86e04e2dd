/*
 * Lets tests drive the callback-based HTTP client synchronously against MockWebServer: awaitResult
 * blocks for the callback, and local moves a URL's path onto the server.
 */
package garlevan.authenticator

import okhttp3.mockwebserver.MockWebServer
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Sends one request through [send] and waits for the Result that its callback gets. */
fun <T> awaitResult(send: (callback: (Result<T>) -> Unit) -> Unit): Result<T> {
    val result = CompletableFuture<Result<T>>()
    send { result.complete(it) }
    // Throws TimeoutException after ten seconds without a callback; a second callback is ignored.
    return result.get(10, TimeUnit.SECONDS)
}

/** The path of one of the code's own URLs, on this local server; the real hosts are never called. */
fun MockWebServer.local(url: String) = url(URI(url).path).toString()
