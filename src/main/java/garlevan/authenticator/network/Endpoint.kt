/*
 * Builds the full auth-service URL for each operation. The environment picks the base host once,
 * at construction. Then of() appends a path for the operation, using the token-exchange flag to
 * choose the LOGIN path and the client type to choose the SIGN_UP and VERIFY_EMAIL paths. All
 * other operations map to one fixed path each.
 */
package garlevan.authenticator.network

import garlevan.authenticator.Config

class Endpoint(
    environment: Config.Environment,
    private val tokenExchangeFlow: Boolean,
    private val clientType: Config.ClientType
) {
    /**
     * Every base URL ends in "/", so the paths appended in of() start without one.
     */
    private val authBaseUrl = when (environment) {
        Config.Environment.DEV -> "https://auth.integration.app.example/"
        Config.Environment.STG -> "https://auth.staging.app.example/"
        Config.Environment.PROD -> "https://auth.app.example/"
    }

    internal fun of(operation: Operation): String =
        when (operation) {
            // With token exchange on, login goes to the authorize path; otherwise it uses the same
            // login path as OTP_LOGIN.
            Operation.LOGIN -> if (tokenExchangeFlow) {
                "${authBaseUrl}v1/jwt/authorize"
            } else {
                "${authBaseUrl}v1/jwt/login"
            }
            Operation.OTP_LOGIN -> "${authBaseUrl}v1/jwt/login"
            // This when covers every ClientType with no else, so a new client type will not
            // compile here until it gets a path.
            Operation.SIGN_UP -> when (clientType) {
                Config.ClientType.CONSUMER -> "${authBaseUrl}register/consumer"
                Config.ClientType.CUSTOMER -> "${authBaseUrl}register/customer"
            }
            Operation.TOKEN_EXCHANGE -> "${authBaseUrl}v1/jwt/authorize-token"
            Operation.RESET_PASSWORD -> "${authBaseUrl}forgotPassword"
            Operation.VERIFY_EMAIL -> when (clientType) {
                Config.ClientType.CONSUMER -> "${authBaseUrl}signup/confirm/consumer"
                Config.ClientType.CUSTOMER -> "${authBaseUrl}signup/confirm/customer"
            }
            Operation.UPDATE_PASSWORD -> "${authBaseUrl}forgotPassword/confirm"
            // The "%s" placeholder is returned unfilled, and the caller has to substitute the
            // token before the URL is usable.
            Operation.VERIFY_TOKEN -> "${authBaseUrl}forgot-password/validate/token/%s"
            Operation.USER_EXIST -> "${authBaseUrl}v1/user/exists"
            Operation.DELETE_ACCOUNT -> "${authBaseUrl}v1/user"
            Operation.GENERATE_OTP -> "${authBaseUrl}otp/generate"
            Operation.SET_PASSWORD -> "${authBaseUrl}password/update"
            Operation.VERIFY_OTP -> "${authBaseUrl}otp/verify"
        }

    /**
     * of() has a branch for each constant and no else, so a new operation must be mapped there
     * before the code compiles.
     */
    enum class Operation {
        LOGIN,
        OTP_LOGIN,
        SIGN_UP,
        TOKEN_EXCHANGE,
        RESET_PASSWORD,
        VERIFY_EMAIL,
        UPDATE_PASSWORD,
        VERIFY_TOKEN,
        USER_EXIST,
        DELETE_ACCOUNT,
        GENERATE_OTP,
        SET_PASSWORD,
        VERIFY_OTP
    }
}
