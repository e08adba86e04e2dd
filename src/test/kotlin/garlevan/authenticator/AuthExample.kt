/*
 * Walks a caller through the auth library against a MockWebServer on loopback. It builds a staging
 * consumer Config without the token exchange flow and derives endpoint URLs from it. Each request
 * is sent to the same path on the local server. Four canned replies are queued in the order the
 * requests go out: a token, a 401 login error, a user-exists answer and a 404 delete error. Each
 * result is printed with what the client sent, or with the AuthError that a mapper reads from the
 * failure.
 */
package garlevan.authenticator

import garlevan.authenticator.network.Endpoint
import garlevan.authenticator.network.Endpoint.Operation
import garlevan.authenticator.network.http.HttpRequest
import garlevan.authenticator.network.model.response.toAuthError
import garlevan.authenticator.network.model.response.toDeleteAccountError
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A caller of the auth library, against a local auth server on loopback. Run with
 * `mvn -q test -Dtest=AuthExample`.
 */
@RunWith(RobolectricTestRunner::class)
class AuthExample {
    @Test
    fun run() {
        val config = Config(
            clientId = "consumer-app", clientSecret = "s3cret", clientType = Config.ClientType.CONSUMER,
            options = mapOf("tokenExchangeFlow" to false), environment = Config.Environment.STG,
            market = Config.Market.SINGAPORE, locale = Config.Locale.EN_SG
        )
        // With tokenExchangeFlow false, responseType is token and grantType() is password.
        println("Config: scope=${config.scope} region=${config.region} responseType=${config.responseType} " +
            "grantType=${config.grantType()} shortLocale=${config.locale.toShort()}")
        val endpoint = Endpoint(config.environment, config.tokenExchangeFlow, config.clientType)
        val http = HttpRequest(config.clientId, config.clientSecret)
        // Reads access_token from the JSON body; anything it throws becomes the call's failure
        // result.
        val token = { response: okhttp3.Response -> JSONObject(response.body!!.string()).getString("access_token") }

        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"access_token":"tok-123"}"""))
            server.enqueue(MockResponse().setResponseCode(401)
                .setBody("""{"error":{"name":"invalid_user_credential","message":"Wrong email or password"}}"""))
            server.enqueue(MockResponse().setBody("""{"exists":true}"""))
            server.enqueue(MockResponse().setResponseCode(404)
                .setBody("""{"errorCode":"USER_NOT_FOUND","errorMessage":"No such user"}"""))

            val login = mapOf("username" to "amy@example.sg", "password" to "pa55", "grant_type" to config.grantType(), "scope" to config.scope)
            // endpoint.of gives a full URL on the real host; local keeps only its path, so the
            // request reaches this server.
            val loginUrl = server.local(endpoint.of(Operation.LOGIN))
            println("LOGIN ${endpoint.of(Operation.LOGIN)} -> ${awaitResult { http.post(loginUrl, login, callback = it, parseResponse = token) }}")
            // takeRequest removes each recorded request in turn, so every call is followed by one
            // to keep the two in step.
            val sent = server.takeRequest()
            println("  sent ${sent.method} ${sent.path} X-CLIENTID=${sent.getHeader("X-CLIENTID")} body=${sent.body.readUtf8()}")
            val failed = awaitResult { http.post(loginUrl, login + ("password" to "wrong"), callback = it, parseResponse = token) }
            // The 401 body becomes the failure's message, which toAuthError parses into an
            // AuthError.
            println("LOGIN, wrong password -> ${failed.exceptionOrNull()!!.toAuthError()}")
            server.takeRequest()

            val exists = awaitResult { http.get(server.local(endpoint.of(Operation.USER_EXIST)), mapOf("email" to "amy@example.sg"), it) { r -> r.body!!.string() } }
            println("USER_EXIST -> $exists, sent ${server.takeRequest().path}")
            // The 404 reply makes the result a failure, whose body toDeleteAccountError reads.
            val deleted = awaitResult { http.delete(server.local(endpoint.of(Operation.DELETE_ACCOUNT)), query = mapOf("reason" to "closing"), callback = it) { r -> r.code } }
            println("DELETE_ACCOUNT -> ${deleted.exceptionOrNull()!!.toDeleteAccountError()}, sent ${server.takeRequest().let { "${it.method} ${it.path}" }}")
        }
    }
}
