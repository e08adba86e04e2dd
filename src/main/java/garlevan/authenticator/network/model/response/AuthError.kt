package garlevan.authenticator.network.model.response

/** A failed auth request: an ERR_ code (or the server's own) and its message. */
data class AuthError(val code: String, val message: String)
