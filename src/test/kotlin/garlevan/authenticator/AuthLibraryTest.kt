/*
 * Pins the auth library's observable rules. Config derives scope, region, short locale, response
 * type and grant type, and Endpoint gives a URL for each operation per environment, flow and
 * client type. HttpRequest's wire format for POST, GET and DELETE is checked, along with how
 * failures and error bodies map to AuthError codes. HTTP calls go to a MockWebServer that is shut
 * down after each test. The error mappers are fed plain Exceptions whose message is the server's
 * JSON body, the form in which a rejected response comes back.
 */
package garlevan.authenticator

import garlevan.authenticator.Config.ClientType
import garlevan.authenticator.Config.Environment
import garlevan.authenticator.Config.Market
import garlevan.authenticator.network.Endpoint
import garlevan.authenticator.network.Endpoint.Operation
import garlevan.authenticator.network.http.HttpRequest
import garlevan.authenticator.network.model.response.*
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class AuthLibraryTest {
    private val server = MockWebServer()
    /**
     * With no client secret, the secret header is sent empty, as the POST test checks.
     */
    private val http = HttpRequest("consumer-app", null)

    @After
    fun stopServer() = server.shutdown()

    /**
     * Defaults keep every test on DEV, a consumer client and en-AU, so only the argument under
     * test changes.
     */
    private fun config(market: Market = Market.SINGAPORE, options: Map<String, Boolean>? = null, locale: Config.Locale = Config.Locale.EN_AU) =
        Config("consumer-app", clientType = ClientType.CONSUMER, options = options, environment = Environment.DEV, market = market, locale = locale)

    @Test
    fun configDerivesScopeRegionAndShortLocaleFromMarketAndLocale() {
        // Each market gives a full-name scope and a two-letter region; for example, SINGAPORE
        // gives singapore and sg.
        val derived = Market.values().map { config(it).let { c -> c.scope to c.region } }
        assertEquals(listOf("singapore" to "sg", "malaysia" to "my", "thailand" to "th", "indonesia" to "id"), derived)
        // Six locales: four English ones shorten to en, then come id and th.
        assertEquals(listOf("en", "en", "en", "en", "id", "th"), Config.Locale.values().map { it.toShort() })
    }

    @Test
    fun tokenExchangeFlowDecidesResponseAndGrantType() {
        // Null options, empty options and an explicit false all mean no token exchange flow.
        for (options in listOf(null, emptyMap(), mapOf("tokenExchangeFlow" to false))) {
            val config = config(options = options)
            // Without the exchange flow the response type is token, and grantType gives password
            // for no provider or an empty one and social_login for google.
            assertEquals(listOf("token", "password", "password", "social_login"),
                listOf(config.responseType, config.grantType(), config.grantType(""), config.grantType("google")))
        }
        val exchange = config(options = mapOf("tokenExchangeFlow" to true))
        // With the exchange flow they become code and authorization_code.
        assertEquals(listOf("code", "authorization_code"), listOf(exchange.responseType, exchange.grantType("google")))
    }

    @Test
    fun endpointGivesEachOperationsUrlPerEnvironmentAndClientType() {
        // A PROD consumer without the exchange flow logs in at jwt/login on the production host.
        assertEquals("https://auth.app.example/v1/jwt/login", Endpoint(Environment.PROD, false, ClientType.CONSUMER).of(Operation.LOGIN))
        val exchange = Endpoint(Environment.STG, true, ClientType.CUSTOMER)
        // With the exchange flow LOGIN moves to jwt/authorize, while OTP_LOGIN keeps jwt/login.
        assertEquals("https://auth.staging.app.example/v1/jwt/authorize", exchange.of(Operation.LOGIN))
        assertEquals("https://auth.staging.app.example/v1/jwt/login", exchange.of(Operation.OTP_LOGIN))
        // Sign-up and email confirmation paths end in the client type: customer here, consumer
        // below.
        assertEquals("https://auth.staging.app.example/register/customer", exchange.of(Operation.SIGN_UP))
        assertEquals("https://auth.staging.app.example/signup/confirm/customer", exchange.of(Operation.VERIFY_EMAIL))
        val dev = Endpoint(Environment.DEV, false, ClientType.CONSUMER)
        // DEV maps to the integration host.
        assertEquals("https://auth.integration.app.example/register/consumer", dev.of(Operation.SIGN_UP))
        assertEquals("https://auth.integration.app.example/signup/confirm/consumer", dev.of(Operation.VERIFY_EMAIL))
        assertEquals("https://auth.integration.app.example/otp/verify", dev.of(Operation.VERIFY_OTP))
        // VERIFY_TOKEN is a format string whose placeholder takes the token.
        assertEquals("https://auth.integration.app.example/forgot-password/validate/token/abc", dev.of(Operation.VERIFY_TOKEN).format("abc"))
    }

    @Test
    fun postSendsClientHeadersQueryAndFormBody() {
        server.enqueue(MockResponse().setBody("ok"))

        // Arguments are body params, then query params, then the callback; the Boolean true is
        // sent as its text.
        val result = awaitResult { http.post(server.local("/v1/jwt/login"), mapOf("username" to "amy@example.sg", "remember" to true),
            mapOf("lang" to "en"), it) { r -> r.body!!.string() } }

        assertEquals(Result.success("ok"), result)
        val sent = server.takeRequest()
        assertEquals("POST /v1/jwt/login?lang=en", "${sent.method} ${sent.path}")
        // With a null secret, X-CLIENTSECRET is still sent, empty.
        assertEquals(listOf("consumer-app", ""), listOf(sent.getHeader("X-CLIENTID"), sent.getHeader("X-CLIENTSECRET")))
        // OkHttp appends the charset to the form content type.
        assertEquals("application/x-www-form-urlencoded; charset=utf-8", sent.getHeader("Content-Type"))
        // The @ is percent-encoded to %40, and pairs keep the map's order.
        assertEquals("username=amy%40example.sg&remember=true", sent.body.readUtf8())
    }

    @Test
    fun postSendsJsonWithTheOptionsUnquotedWhenAHeaderAsksForIt() {
        server.enqueue(MockResponse())

        // A Content-Type header of application/json switches the body from form encoding to JSON.
        awaitResult { http.post(server.local("/otp/generate"), mapOf("phone" to "+6591234567", "otpOptions" to """{"length":6}"""),
            callback = it, headers = mapOf("Content-Type" to "application/json")) { } }

        // otpOptions holds JSON text and is embedded as an object, while the phone stays a quoted
        // string.
        assertEquals("""{"phone":"+6591234567","otpOptions":{"length":6}}""", server.takeRequest().body.readUtf8())
    }

    @Test
    fun getAndDeleteSendTheirQueryAndBody() {
        repeat(2) { server.enqueue(MockResponse()) }

        awaitResult { http.get(server.local("/v1/user/exists"), mapOf("email" to "amy@example.sg"), it) { } }
        // delete takes body params, then query params.
        awaitResult { http.delete(server.local("/v1/user"), mapOf("password" to "pa55"), mapOf("reason" to "closing"), it) { } }

        assertEquals("GET /v1/user/exists?email=amy%40example.sg", server.takeRequest().let { "${it.method} ${it.path}" })
        val deleted = server.takeRequest()
        // DELETE carries the query in its path and the params as a form body.
        assertEquals("DELETE /v1/user?reason=closing password=pa55", "${deleted.method} ${deleted.path} ${deleted.body.readUtf8()}")
    }

    @Test
    fun aFailedResponseOrParseGivesAFailure() {
        // A 400 status fails the call whatever the body, and the body becomes the exception's
        // message.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"status":"USER_NOT_FOUND"}"""))
        server.enqueue(MockResponse().setBody("not json"))

        val rejected = awaitResult<Unit> { http.get(server.local("/forgotPassword"), callback = it) { } }
        // A 200 reply whose parse throws fails with that same exception type.
        val unparsed = awaitResult { http.get(server.local("/forgotPassword"), callback = it) { r -> r.body!!.string().toInt() } }

        assertEquals("""{"status":"USER_NOT_FOUND"}""", rejected.exceptionOrNull()!!.message)
        assertEquals(NumberFormatException::class.java, unparsed.exceptionOrNull()!!.javaClass)
    }

    @Test
    fun mappersReadTheCodesThatTheServersBodyNames() {
        // The mappers read any Throwable whose message is the JSON body.
        fun body(json: String) = Exception(json)
        // Worked mappings: pendingConfirm picks between ERR_PENDING_CONFIRMATION and
        // ERR_EMAIL_REGISTERED, and error.name becomes an ERR_ code, with a missing message read
        // as empty. Some status and errorCode values are renamed, such as USER_NOT_FOUND to
        // ERR_USER_NOT_FOUND and TOKEN_EXPIRED to ERR_EXPIRED_TOKEN. Others, like
        // EMAIL_ALREADY_VERIFIED, OTP_LIMIT and WEAK_PASSWORD, pass through unchanged. Depending
        // on the mapper, the message comes from description, message, errorMessage or error.
        assertEquals(
            listOf(
                AuthError("ERR_PENDING_CONFIRMATION", "has been registered"),
                AuthError("ERR_EMAIL_REGISTERED", "has been registered"),
                AuthError("ERR_MAX_FAILED_ATTEMPT", "Too many tries"),
                AuthError("ERR_INVALID_GRANT", ""),
                AuthError("ERR_USER_NOT_FOUND", "No user"),
                AuthError("ERR_EXPIRED_TOKEN", "Expired"),
                AuthError("EMAIL_ALREADY_VERIFIED", "Done"),
                AuthError("ERR_USED_TOKEN", "Used"),
                AuthError("ERR_USER_GET_LOCKE_ID", "No id"),
                AuthError("ERR_USER_NOT_FOUND", "Gone"),
                AuthError("OTP_LIMIT", "Wait"),
                AuthError("WEAK_PASSWORD", "Too short")
            ),
            listOf(
                body("""{"description":"has been registered","pendingConfirm":true}""").toRegistrationError(),
                body("""{"description":"has been registered","pendingConfirm":false}""").toRegistrationError(),
                body("""{"error":{"name":"MaxFailedAttemptError","message":"Too many tries"}}""").toAuthError(),
                body("""{"error":{"name":"invalid_grant"}}""").toAuthError(),
                body("""{"status":"USER_NOT_FOUND","message":"No user"}""").toResetPasswordError(),
                body("""{"status":"TOKEN_EXPIRED","message":"Expired"}""").toUpdatePasswordError(),
                body("""{"errorCode":"EMAIL_ALREADY_VERIFIED","errorMessage":"Done"}""").toEmailVerificationError(),
                body("""{"status":"USED_TOKEN","message":"Used"}""").toTokenVerificationError(),
                body("""{"errorCode":"ERR_USER_GET_LOCKE_ID","errorMessage":"No id"}""").toUserExistError(),
                body("""{"errorCode":"USER_NOT_FOUND","errorMessage":"Gone"}""").toDeleteAccountError(),
                body("""{"status":"OTP_LIMIT","error":"Wait"}""").toGenerateOTPError(),
                body("""{"errorCode":"WEAK_PASSWORD","message":"Too short"}""").toSetPasswordError()
            )
        )
    }

    @Test
    fun mappersFallBackToUnknownOrNoNetwork() {
        // Valid JSON, but with a status that none of the mappers knows.
        val unreadable = Exception("""{"status":"INVALID_TOKEN"}""")
        val mappers = listOf<(Throwable) -> AuthError?>(Throwable::toRegistrationError, Throwable::toAuthError,
            Throwable::toResetPasswordError, Throwable::toUpdatePasswordError, Throwable::toEmailVerificationError,
            Throwable::toTokenVerificationError, Throwable::toUserExistError, Throwable::toDeleteAccountError,
            Throwable::toGenerateOTPError, Throwable::toSetPasswordError)

        for (map in mappers) {
            // An unrecognized body gives ERR_UNKNOWN, with the whole body as message.
            assertEquals(AuthError("ERR_UNKNOWN", unreadable.message!!), map(unreadable))
            // An UnknownHostException gives ERR_NO_NETWORK, with the host as message.
            assertEquals(AuthError("ERR_NO_NETWORK", "auth.app.example"), map(UnknownHostException("auth.app.example")))
        }
        // A null message gives ERR_UNKNOWN with an empty message.
        assertEquals(AuthError("ERR_UNKNOWN", ""), Exception().toAuthError())
    }
}
