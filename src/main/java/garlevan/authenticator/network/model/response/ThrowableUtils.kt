/*
 * Turns a failed request's Throwable into an AuthError holding an error code and a message, with
 * one converter for each kind of auth request. Each converter first asks toError for a network
 * failure and returns that if found. Otherwise it parses the exception's message as JSON and maps
 * one of the body's fields to a code. Any parse failure, missing field or field of the wrong type
 * falls to a catch that returns ERR_UNKNOWN with the raw message. As a result, every converter
 * returns a non-null AuthError on every path.
 */
package garlevan.authenticator.network.model.response

import java.net.UnknownHostException

import org.json.JSONObject

/**
 * pendingConfirm is checked before the description text, so a body with pendingConfirm true and
 * description "x has been registered" still gives ERR_PENDING_CONFIRMATION.
 */
fun Throwable.toRegistrationError(): AuthError? {
    val commonError = this.toError()
    if (commonError != null) return commonError

    return try {
        // A null message becomes "", which JSONObject rejects, so that case lands in the catch
        // with an empty message.
        val errJson = JSONObject(message ?: "")
        val description = errJson["description"] as String
        val pendingConfirm = errJson["pendingConfirm"] as Boolean

        AuthError(
            if (pendingConfirm) "ERR_PENDING_CONFIRMATION" else if (description.contains("has been registered")) "ERR_EMAIL_REGISTERED" else "ERR_UNKNOWN",
            description
        )
    } catch (e: Exception) {
        // Reached when a key is absent, since JSONObject's get throws, or when a value is not a
        // String or Boolean, since the cast throws.
        AuthError("ERR_UNKNOWN", message ?: "")
    }
}

fun Throwable.toAuthError(): AuthError? {
    val commonError = this.toError()
    if (commonError != null) return commonError

    return try {
        // Here the body must nest an "error" object, unlike the flat bodies the other converters
        // read.
        val error = JSONObject(message ?: "")["error"] as JSONObject
        val name = error["name"] as String
        // A missing "message" yields an empty message instead of failing the whole parse.
        val code = error.getWithDefault("message", "")

        AuthError(
            when (name.lowercase()) {
                "users_migration_reset_password_error" -> "ERR_MIGRATED_USER"
                "maxfailedattempterror" -> "ERR_MAX_FAILED_ATTEMPT"
                "invalidotpcredentialerror" -> "ERR_INVALID_OTP"
                "invalid_user_credential" -> "ERR_INVALID_CREDENTIAL"
                "invalid_grant" -> "ERR_INVALID_GRANT"
                else -> "ERR_UNKNOWN"
            },
            code
        )
    } catch (e: Exception) {
        AuthError("ERR_UNKNOWN", message ?: "")
    }
}

fun Throwable.toResetPasswordError(): AuthError? {
    val commonError = this.toError()
    if (commonError != null) return commonError

    return try {
        val errJson = JSONObject(message ?: "")
        // Only status "USER_NOT_FOUND" gets its own code; any other status becomes ERR_UNKNOWN but
        // keeps the server message.
        val status = errJson["status"] as String
        val errMessage = errJson["message"] as String

        AuthError(
            if (status == "USER_NOT_FOUND") "ERR_USER_NOT_FOUND" else "ERR_UNKNOWN",
            errMessage
        )
    } catch (e: Exception) {
        AuthError("ERR_UNKNOWN", message ?: "")
    }
}

fun Throwable.toUpdatePasswordError(): AuthError? {
    val commonError = this.toError()
    if (commonError != null) return commonError

    return try {
        val errJson = JSONObject(message ?: "")
        val status = errJson["status"] as String
        val errMessage = errJson["message"] as String

        AuthError(
            if (status == "INVALID_TOKEN") "ERR_INVALID_TOKEN" else if (status == "TOKEN_EXPIRED") "ERR_EXPIRED_TOKEN" else "ERR_UNKNOWN",
            errMessage
        )
    } catch (e: Exception) {
        AuthError("ERR_UNKNOWN", message ?: "")
    }
}

fun Throwable.toEmailVerificationError(): AuthError? {
    val commonError = this.toError()
    if (commonError != null) return commonError

    return try {
        val errJson = JSONObject(message ?: "")
        // The server's errorCode is passed through unmapped, so callers see whatever code string
        // the body holds.
        val error = errJson["errorCode"] as String
        val message = errJson["errorMessage"] as String

        AuthError(
            error,
            message
        )
    } catch (e: Exception) {
        // The local message declared inside try is out of scope here, so this is the Throwable's
        // own message.
        AuthError("ERR_UNKNOWN", message ?: "")
    }
}

fun Throwable.toTokenVerificationError(): AuthError? {
    val commonError = this.toError()
    if (commonError != null) return commonError

    return try {
        val errJson = JSONObject(message ?: "")
        val status = errJson["status"] as String
        val errMessage = errJson["message"] as String

        AuthError(
            if (status == "INVALID_TOKEN") "ERR_INVALID_TOKEN" else if (status == "USED_TOKEN") "ERR_USED_TOKEN" else "ERR_UNKNOWN",
            errMessage
        )
    } catch (e: Exception) {
        AuthError("ERR_UNKNOWN", message ?: "")
    }
}

fun Throwable.toUserExistError(): AuthError? {
    val commonError = this.toError()
    if (commonError != null) return commonError

    return try {
        val errJson = JSONObject(message ?: "")
        val errorCode = errJson["errorCode"] as String
        val errorMessage = errJson["errorMessage"] as String

        AuthError(
            if (errorCode == "USER_NOT_FOUND") "ERR_USER_NOT_FOUND" else if (errorCode == "ERR_USER_GET_LOCKE_ID") "ERR_USER_GET_LOCKE_ID" else "ERR_UNKNOWN",
            errorMessage
        )
    } catch (e: Exception) {
        AuthError("ERR_UNKNOWN", message ?: "")
    }
}

fun Throwable.toDeleteAccountError(): AuthError? {
    val commonError = this.toError()
    if (commonError != null) return commonError

    return try {
        val errJson = JSONObject(message ?: "")
        val errorCode = errJson["errorCode"] as String
        val errorMessage = errJson["errorMessage"] as String

        AuthError(
            if (errorCode == "USER_NOT_FOUND") "ERR_USER_NOT_FOUND" else "ERR_UNKNOWN",
            errorMessage
        )
    } catch (e: Exception) {
        AuthError("ERR_UNKNOWN", message ?: "")
    }
}

fun Throwable.toGenerateOTPError(): AuthError? {
    val commonError = this.toError()
    if (commonError != null) return commonError

    return try {
        val errJson = JSONObject(message ?: "")
        // The "status" field is used as the code and the "error" field as the message, both
        // unmapped.
        val error = errJson["status"] as String
        val message = errJson["error"] as String

        AuthError(
            error,
            message
        )
    } catch (e: Exception) {
        AuthError("ERR_UNKNOWN", message ?: "")
    }
}

fun Throwable.toSetPasswordError(): AuthError? {
    val commonError = this.toError()
    if (commonError != null) return commonError

    return try {
        val errJson = JSONObject(message ?: "")
        // This is an unmapped pass-through of errorCode and "message".
        val error = errJson["errorCode"] as String
        val message = errJson["message"] as String

        AuthError(
            error,
            message
        )
    } catch (e: Exception) {
        AuthError("ERR_UNKNOWN", message ?: "")
    }
}


// Returns the value for the key, or the default when it is missing or unreadable.
private fun <T> JSONObject.getWithDefault(key: String, defaultValue: T): T = try {
    get(key) as T
} catch (e: Exception) {
    // A missing key makes get throw, which lands here.
    defaultValue
}


// Maps failures shared by all requests; null means the caller parses the response body.
private fun Throwable.toError(): AuthError? {
    return when (this) {
        is UnknownHostException -> AuthError("ERR_NO_NETWORK", message ?: "")
        else -> null
    }
}
