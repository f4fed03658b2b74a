/*
 * Maps the JSON payloads of an account and streaming web API onto Gson data classes nested in
 * AvtAccountApi. Classes extending BaseResponse can be written back with toJson, and several
 * expose a fromJson that goes through parseJson, which turns malformed JSON into null.
 * ErrorResponse accepts either a flat error body or one nested under data, and resolves it to one
 * of the ApiError singletons by code or by message text. List responses wrap arrays and override
 * equality to compare contents, and StreamResponse derives a publish URL and a chat URL from its
 * raw fields.
 */
package com.sollalor.screenstreamer.net

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import java.util.Calendar

@Keep
class AvtAccountApi {

    abstract class BaseResponse {
        fun toJson(): String {
            return Gson().toJson(this)
        }

        companion object {
            /**
             * Only JsonSyntaxException is caught, so malformed syntax yields null while any other
             * Gson failure propagates to the caller.
             */
            fun <T> parseJson(json: String, classOfT: Class<T>): T? {
                return try {
                    Gson().fromJson(json, classOfT)
                } catch (ex: JsonSyntaxException) {
                    null
                }
            }
        }
    }

    /**
     * The alternate key means a payload carrying account_id instead of access_token fills the same
     * accessToken property, which accountId then depends on.
     */
    @Keep
    data class AuthorizeResponse(
        @SerializedName(value = "access_token", alternate = ["account_id"])
        var accessToken: String,
        @SerializedName("refresh_token")
        var refreshToken: String? = null,
        @SerializedName("expires_in")
        var expiresIn: Long = 0L,
        @SerializedName("token_type")
        val tokenType: String = "Bearer",
        @SerializedName("email")
        var email: String? = null,
        @SerializedName("user_id")
        val userId: Long = 0
    ) : BaseResponse() {

        // Without a refresh token the access token field holds the account id
        val accountId: String?
            get() {
                // Any response that carries a refresh token therefore reports no account id, even
                // if one was sent.
                return if (refreshToken == null) accessToken else null
            }

        val expirationTime: String
            get() {
                val calendar = Calendar.getInstance()
                // expiresIn is read as an absolute Unix time in seconds, not a lifetime; a value
                // of 3600 would print one hour after the epoch.
                calendar.timeInMillis = expiresIn * 1000
                return calendar.time.toString()
            }

        fun tokenExpires(): Boolean {
            // Expiry is reported ten seconds early: with expiresIn 1000 this turns true once the
            // clock passes 990000 ms. The default 0 gives a threshold of -10000 ms, so it always
            // reads as expired.
            return System.currentTimeMillis() > ((expiresIn - 10) * 1000)
        }

        companion object {
            fun fromJson(json: String): AuthorizeResponse? {
                return BaseResponse.parseJson(json, AuthorizeResponse::class.java)
            }
        }
    }

    /**
     * The profile id is taken from user_id or, failing that, from an id key.
     */
    @Keep
    data class ProfileResponse(
        @SerializedName(value = "user_id", alternate = ["id"])
        val id: Long,
        @SerializedName("username")
        val userName: String,
        val email: String,
        val account: Account? = null
    ) : BaseResponse() {

        @Keep
        data class Account(
            val id: String,
            val provider: String
        ) : BaseResponse()

        companion object
    }

    /**
     * Handles two error shapes: top-level code, status and message, or the same fields nested
     * under data; status may also arrive under the key id.
     */
    @Keep
    data class ErrorResponse(
        val code: String? = null,
        @SerializedName(value = "status", alternate = ["id"])
        val status: Int? = 0,
        val message: String? = null,
        val data: DebugErrorResponse? = null
    ) : BaseResponse() {
        /**
         * True only when error() finds nothing, which needs both code and data to be null.
         */
        fun success(): Boolean {
            return error() == null
        }

        /**
         * A nested data block takes precedence over the top-level code; the "unknown" fallback
         * matches the code of UnknownError.
         */
        fun code(): String {
            if (data == null) {
                return code ?: "unknown"
            }
            return data.code
        }

        fun message(): String {
            // Falls back from the nested message to the top-level one, then to "unknown".
            return data?.message ?: message ?: "unknown"
        }

        fun status(): Int {
            if (data == null) {
                // 503 appears only when status is null, as with an explicit JSON null; an absent
                // key keeps the default 0.
                return status ?: 503
            }

            return data.status
        }


        /**
         * A top-level code decides the result outright, so an unrecognised code gives UnknownError
         * rather than null. Otherwise the nested message is checked before the nested code:
         * data.message "Refresh Token is invalid or expired." yields RefreshTokenInvalidError
         * whatever data.code says.
         */
        fun error(): ApiError? {
            if (code != null) {
                return ApiError.fromCode(code)
            }

            if (data == null) {
                return null
            }
            for (error in arrayOf(
                ApiError.RefreshTokenInvalidError,
                ApiError.InsufficientScopesError
            )) {
                // The whole canonical message must appear as a substring; a reworded server
                // message falls through to the code lookup.
                if (data.message?.contains(error.getMessage()) == true) {
                    return error
                }
            }
            return ApiError.fromCode(data.code)
        }

        companion object {
            fun fromJson(json: String): ErrorResponse? {
                return BaseResponse.parseJson(json, ErrorResponse::class.java)
            }
        }
    }

    /**
     * The JSON key url fills command. This class does not extend BaseResponse, so it has no toJson
     * of its own.
     */
    @Keep
    data class DebugErrorResponse(
        val debug: Int = 0,
        @SerializedName(value = "url")
        val command: String,
        val message: String? = null,
        val status: Int,
        val code: String

    )

    /**
     * The message defaults to the code, so TokenNotValidError reports "token_not_valid" for both.
     */
    sealed class ApiError(private val code: String, private val message: String = code) {

        fun getCode(): String {
            return code
        }

        fun getMessage(): String {
            return message
        }

        object AuthenticationFailedError : ApiError("authentication_failed", "Authentication was incorrect")

        object NotAuthenticatedError : ApiError("not_authenticated", "Invalid Token")

        object PermissionDeniedError : ApiError("permission_denied", "You do not have permission to perform this action")

        object NotAcceptableError : ApiError("not_acceptable", "Not Acceptable Header format")

        object ParseError : ApiError("parse_error", "Invalid parameters or malformed data")

        object ExternalRequestError : ApiError("external_request_error", "External request error")

        object NotFoundError : ApiError("not_found", "Request uri or parameter not found")

        object TokenNotValidError : ApiError("token_not_valid")

        object RefreshTokenInvalidError : ApiError("refresh_token_invalid", "Refresh Token is invalid or expired.")

        object InsufficientScopesError : ApiError("insufficient_scopes", "Request had insufficient authentication scopes.")

        object InternalError : ApiError("internal_error", "Internal Server Error")

        object ValidationError : ApiError("validation_error", "Validation errors in your request")

        object UnknownError : ApiError("unknown", "unknown error")

        companion object {

            /**
             * Linear search by code. Anything unmatched, including "unknown" itself, returns
             * UnknownError, which is not in the searched list.
             */
            fun fromCode(code: String): ApiError {
                for (error in getAllErrors()) {
                    if (error.getCode() == code) {
                        return error
                    }
                }
                return UnknownError
            }

            /**
             * Builds a new array on each lookup. Order does not matter because every code is
             * distinct.
             */
            private fun getAllErrors(): Array<ApiError> {
                return arrayOf(
                    InternalError, ValidationError, AuthenticationFailedError,
                    NotAuthenticatedError, PermissionDeniedError, NotAcceptableError, ParseError, ExternalRequestError,
                    NotFoundError, TokenNotValidError, RefreshTokenInvalidError, InsufficientScopesError
                )
            }
        }

    }

    /**
     * getCode and getMessage expose status and version under the names used by ApiError. The
     * version is also read from an alternate key.
     */
    data class ServerInfoResponse(
        @SerializedName(value = "version", alternate = ["versoin"])
        val version: String? = null,
        var status: Int = 0
    ) : BaseResponse() {

        fun getCode() : Int{
            return status
        }

        fun getMessage() : String? {
            return version
        }

    }

    @Keep
    data class RequestIdResponse(
        @SerializedName(value = "request_id")
        val requestId : String
    ): BaseResponse()

    /**
     * Data class equality on an array property compares references, so equals and hashCode are
     * overridden to compare array contents.
     */
    @Keep
    data class AccountListResponse(
        val accounts: Array<AccountResponse>
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as AccountListResponse

            if (!accounts.contentEquals(other.accounts)) return false

            return true
        }

        override fun hashCode(): Int {
            return accounts.contentHashCode()
        }
    }

    /**
     * Each field accepts an alternate key. login_account sets the default flag, and missing keys
     * leave empty strings or false.
     */
    @Keep
    data class AccountResponse(
        @SerializedName(value = "account_id", alternate = ["id"])
        val id: String = "",
        @SerializedName(value = "username", alternate = ["message"])
        val userName: String = "",
        val email: String = "",
        @SerializedName(value = "provider", alternate = ["account"])
        val account: String = "",
        @SerializedName(value = "login_account")
        val default: Boolean = false

    ) {
        companion object
    }

    @Keep
    data class StreamListResponse(
        val streams: Array<StreamResponse>
    ) {

        /**
         * The next-page token can arrive at the top level or inside a page object; next()
         * reconciles the two.
         */
        @SerializedName(value = "next_token")
        var nextToken : String? = null
        @SerializedName("page")
        var pageToken : PageExtras? = null

        val size
            get() = streams.size

        /**
         * The page object's token is preferred and the top-level one is the fallback. Previous
         * tokens exist only in the page object.
         */
        fun next() : String?{
            return pageToken?.nextToken ?: nextToken
        }
        fun prev() : String?{
            return pageToken?.prevToken
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as StreamListResponse

            if (!streams.contentEquals(other.streams)) return false

            return true
        }

        override fun hashCode(): Int {
            return streams.contentHashCode()
        }
    }

    @Keep
    data class PageExtras(
        @SerializedName(value = "next_token")
        var nextToken : String? = null,
        @SerializedName(value = "prev_token")
        var prevToken : String? = null
    )


    @Keep
    data class StreamResponse(
        @SerializedName(value = "stream_id", alternate = ["id"])
        val id: Long = 0L,
        val provider: String,
        @SerializedName(value = "view_count")
        val viewCount: Long = 0L,
        @SerializedName(value = "event_identifier")
        val identifier: String? = null,
        @SerializedName(value = "rtmp_url")
        val rtmpServer: String? = null,
        @SerializedName(value = "stream_key")
        val rtmpKey: String? = null,
        @SerializedName(value = "live_url")
        var liveUrl: String? = null,
        @SerializedName(value = "chat_url")
        var chatUrl: String? = null,
        @SerializedName(value = "chat_studio_url")
        var chatStudioUrl:String? = null,
        @SerializedName(value = "status")
        var status: String? = null,

        val detail: StreamExtras? = null,
        val message: String? = null

    ) {
        val rtmpUrl: String
            get() {
                // If either the server or the key is null, the whole URL is an empty string.
                var serverUrl = rtmpServer ?: return ""
                val streamKey = rtmpKey ?: return ""

                if (serverUrl.endsWith("/")) {
                    serverUrl = serverUrl.dropLast(1)
                }

                return "$serverUrl${if (streamKey.length > 0) "/" else ""}$streamKey"
            }

        val chatRoomUrl: String?
            get(){
                // The studio chat URL is preferred over the plain chat URL, and the result is null
                // only when both are null.
                return chatStudioUrl ?: chatUrl
            }

        companion object {
            fun fromJson(json: String): StreamResponse? {
                return BaseResponse.parseJson(json, StreamResponse::class.java)
            }
        }

    }
    @Keep
    data class StreamExtras(
        var title: String? = null,
        var description: String? = null
    )


    companion object {
        const val Version = "v2.0.7"
    }
}
