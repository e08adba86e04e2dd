/*
 * Holds the client settings and turns them into the strings the auth requests need. The market
 * gives a scope word and a two-letter region, the "tokenExchangeFlow" option gives the response
 * and grant types, and the locale gives a short language code. The market is not kept as a
 * property, so only its derived scope and region remain after construction.
 */
package garlevan.authenticator

class Config(
    val clientId: String,
    val clientSecret: String? = null,
    val clientType: ClientType,
    val redirectUrl: String? = null,
    val options: Map<String, Boolean>? = null,
    val environment: Environment,
    market: Market,
    val locale: Locale = Locale.EN_AU
) {
    /**
     * A null options map or a missing key both give false, so the flow is off by default.
     */
    internal val tokenExchangeFlow = options?.get("tokenExchangeFlow") ?: false
    internal val scope: String = when (market) {
        Market.SINGAPORE -> "singapore"
        Market.MALAYSIA -> "malaysia"
        Market.THAILAND -> "thailand"
        Market.INDONESIA -> "indonesia"
    }
    internal val region: String = when (market) {
        Market.SINGAPORE -> "sg"
        Market.MALAYSIA -> "my"
        Market.THAILAND -> "th"
        Market.INDONESIA -> "id"
    }
    /**
     * With the flag on this is "code", otherwise "token".
     */
    internal val responseType = if (tokenExchangeFlow) "code" else "token"

    enum class Locale(val value: String) {
        EN_AU("en_AU"),
        EN_SG("en_SG"),
        EN_MY("en_MY"),
        MS_MY("ms_MY"),
        ID_ID("id_ID"),
        TH_TH("th_TH");

        /**
         * Only ID_ID and TH_TH get their own code; every English locale and MS_MY fall back to
         * "en".
         */
        internal fun toShort(): String = when (this) {
            ID_ID -> "id"
            TH_TH -> "th"
            else -> "en"
        }
    }

    /**
     * With token exchange on, the provider is ignored. Otherwise null or "" gives "password", and
     * a value like "google" gives "social_login".
     */
    internal fun grantType(socialLoginProvider: String? = null): String =
        if (tokenExchangeFlow) {
            "authorization_code"
        } else {
            if (socialLoginProvider.isNullOrEmpty()) "password"
            else "social_login"
        }

    enum class Market {
        SINGAPORE,
        MALAYSIA,
        THAILAND,
        INDONESIA
    }

    enum class Environment(val value: String) {
        DEV("dev"),
        STG("stg"),
        PROD("prod")
    }


    enum class ClientType(val value: String) {
        CUSTOMER("customer"),
        CONSUMER("consumer")
    }
}
