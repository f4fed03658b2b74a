/*
 * Wraps the account service's HTTP API: it obtains request ids, logs in, refreshes and revokes
 * tokens, lists, refreshes and deletes linked platform accounts, reads the profile, and reads,
 * creates and edits live streams. Each token-bearing method first refreshes an expired auth with
 * refreshToken, then runs its request inside retryOnCancel. When a failed response carries a
 * not-authenticated error, parseErrorResponse throws the private CancelSignal, and retryOnCancel
 * refreshes the token and runs the request once more. Every refresh goes through refreshToken,
 * which hands the new auth to onTokenRefreshed. RefreshTokenExpiredException reaches callers
 * whenever the refresh token itself is rejected.
 */
package com.sollalor.screenstreamer.net

import android.util.Size
import com.sollalor.screenstreamer.CdnProvider
import com.sollalor.screenstreamer.HttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * onTokenRefreshed receives every auth that refreshToken produces, including refreshes triggered
 * inside retryOnCancel, so the caller can store the newest tokens.
 */
class AvtAccountApiClient(
    private val client: HttpClient,
    private val endpoint: String,
    private val clientId: String,
    private val clientSecret: String,
    private val onTokenRefreshed: (AvtAccountApi.AuthorizeResponse) -> Unit
) {
    /**
     * The same session object is passed as the third argument to every HttpClient.d and
     * HttpClient.e call in this class.
     */
    private val session = s8.d()

    /**
     * Thrown whenever the server reports RefreshTokenInvalidError, either directly or via the
     * refresh paths below; a bare status failure or parse failure never produces it.
     */
    class RefreshTokenExpiredException: Exception()

    companion object

    /**
     * This string is only returned by getApiVersion; the URL builders below take the path version
     * as a separate Int, and every call passes 2.
     */
    private val apiVersion = "v2.0.7"
    fun getApiVersion() = apiVersion

    /**
     * Returns the requestId field of the 200 response, or null on any other status, a null
     * response or a failed read.
     */
    fun getRequestId(): String? {
        val request = JSONObject()
            .apply {
                put("client_id", clientId)
                put("client_secret", clientSecret)
            }
        // With an empty route, buildApiUrl yields endpoint +
        // "/api/v2/avt/authentication/request/id/", with a trailing slash.
        val res = client.f(buildApiUrl("authentication/request/id", "", 2), request)
        val body = res?.a()?.m()
        try {
            if (res?.m() == 200) {
                val data = HttpClient.d(body, AvtAccountApi.RequestIdResponse::class.java, session)
                return  data?.requestId
            }
            else throw Exception("not valid response code: ${res?.m()}")
        } catch (e: Exception) {
            // HTML bodies are left out of the message, so only the exception text is passed on.
            if (body?.contains("<!DOCTYPE html>") == true) za.a.q("AccountApiClient").b("parse response: ${e.message}")
            else za.a.q("AccountApiClient").b("parse response: ${e.message} $body")
            // Called without signals, so a not-authenticated or refresh-token error thrown inside
            // parseErrorResponse is caught there, and this method still returns null.
            parseErrorResponse(body)
        }
        return null
    }

    /**
     * On 200 this returns an AuthorizeResponse; otherwise it returns whatever parseErrorResponse
     * produces, which is an ErrorResponse or null, so callers must check the concrete type.
     */
    fun checkAuthRequest(authId: String): AvtAccountApi.BaseResponse? {
        val res = client.c(buildApiUrl("authentication/request/id/check/${authId}", "", 2))
        val body = res?.a()?.m()
        try {
            if (res?.m() == 200) return HttpClient.d(body, AvtAccountApi.AuthorizeResponse::class.java, session)
            else throw Exception("not valid response code: ${res?.m()}")
        } catch (e: Exception) {
            if (body?.contains("<!DOCTYPE html>") == true) za.a.q("AccountApiClient").b("parse response: ${e.message}")
            else za.a.q("AccountApiClient").b("parse response: ${e.message} $body")
            return parseErrorResponse(body)
        }
    }

    /**
     * NoProvider is rejected. Other and Custom get the unversioned login URL; every other provider
     * gets the versioned authorize URL. Both use the request type "avt_" + lowercased cdn.c() +
     * "_login".
     */
    fun getLoginUrl(cdn: CdnProvider, authId: String): String {
        if (cdn == CdnProvider.NoProvider) throw IllegalArgumentException("unknown type: ${cdn.c()}")
        return if (cdn != CdnProvider.Other && cdn != CdnProvider.Custom)
            buildAuthorizeUrl("avt_${cdn.c().lowercase()}_login", authId)
        else buildLoginUrl("avt_${cdn.c().lowercase()}_login", authId)
    }

    /**
     * Credentials are sent together with the client id and secret. A 200 yields an
     * AuthorizeResponse; a failure yields the ErrorResponse or null, and auth errors are swallowed
     * here.
     */
    fun login(email: String, password: String): AvtAccountApi.BaseResponse? {
        val request = JSONObject()
            .apply {
                put("client_id", clientId)
                put("client_secret", clientSecret)
                put("email", email)
                put("password", password)
            }
        val res = client.f(buildApiUrl("login", "", 2), request)
        val body = res?.a()?.m()
        try {
            if (res?.m() == 200) return HttpClient.d(body, AvtAccountApi.AuthorizeResponse::class.java, session)
            else throw Exception("not valid response code: ${res?.m()}")
        } catch (e: Exception) {
            if (body?.contains("<!DOCTYPE html>") == true) za.a.q("AccountApiClient").b("parse response: ${e.message}")
            else za.a.q("AccountApiClient").b("parse response: ${e.message} $body")
            return parseErrorResponse(body)
        }
    }

    /**
     * Returns true only when the server's message is exactly "success"; a failed request or an
     * unreadable response gives false.
     */
    fun deleteAccount(auth: AvtAccountApi.AuthorizeResponse, accountId: String): Boolean {
        // The same preamble opens every token-bearing method. An already expired auth is refreshed
        // before the first request, so retryOnCancel only has to handle tokens the server rejects.
        val isValid = if (auth.tokenExpires()) {
            za.a.q("AccountApiClient").a("token expired, refresh first")
            try {
                refreshToken(auth)
            } catch (e: Exception) {
                za.a.q("AccountApiClient").c(e, "refresh token failed")
                // A new instance is thrown, without the original as its cause. Every other refresh
                // failure is turned into this method's failure value instead.
                if (e is RefreshTokenExpiredException) throw RefreshTokenExpiredException()
                return false
            }
        }
        else {
            za.a.q("AccountApiClient").a("token valid, use it")
            auth
        }

        // The trailing ?: false covers retryOnCancel returning null after a failed second attempt.
        return retryOnCancel(isValid) { valid ->
            val res = client.a(buildApiUrl("platform/accounts/${accountId}", "", 2), null, valid.accessToken)
            val body = res?.a()?.m()
            val error = try {
                if (res?.m() == 200) HttpClient.d(body, AvtAccountApi.ErrorResponse::class.java, session)
                else throw Exception("not valid response code: ${res?.m()}")
            } catch (e: Exception) {
                handleParseFailure(e, body)
            }
            // A null error means the body could not be read as an ErrorResponse, and that is
            // treated as failure.
            if (error == null) false
            else {
                za.a.q("AccountApiClient").a("deleteAccount: ${error.message()}")
                error.message() == "success"
            }
        } ?: false
    }

    /**
     * Returns the account list, or null on failure; a RefreshTokenExpiredException can still
     * escape.
     */
    fun getAccountList(auth: AvtAccountApi.AuthorizeResponse): AvtAccountApi.AccountListResponse? {
        val isValid = if (auth.tokenExpires()) {
            za.a.q("AccountApiClient").a("token expired, refresh first")
            try {
                refreshToken(auth)
            } catch (e: Exception) {
                za.a.q("AccountApiClient").c(e, "refresh token failed")
                if (e is RefreshTokenExpiredException) throw RefreshTokenExpiredException()
                return null
            }
        }
        else {
            za.a.q("AccountApiClient").a("token valid, use it")
            auth
        }

        // retryOnCancel is inline, so the returns inside this lambda leave getAccountList directly
        // with the parsed list.
        return retryOnCancel(isValid) { valid ->
            val res = client.b(buildApiUrl("platform/accounts", "", 2), valid.accessToken)
            val body = res?.a()?.m()
            try {
                if (res?.m() == 200) return HttpClient.d(body, AvtAccountApi.AccountListResponse::class.java, session)
                else throw Exception("not valid response code: ${res?.m()}")
            } catch (e: Exception) {
                val error = handleParseFailure(e, body)
                when (error?.error()) {
                    is AvtAccountApi.ApiError.RefreshTokenInvalidError -> throw RefreshTokenExpiredException()
                    is AvtAccountApi.ApiError.NotAuthenticatedError -> try {
                        val newAuth = refreshToken(valid)
                        val retry = client.b(buildApiUrl("platform/accounts", "", 2), newAuth.accessToken)
                        val retryBody = retry?.a()?.m()
                        try {
                            if (retry?.m() == 200) return HttpClient.d(retryBody, AvtAccountApi.AccountListResponse::class.java, session)
                            else throw Exception("not valid response code: ${retry?.m()}")
                        } catch (e: Exception) {
                            handleParseFailure(e, retryBody)?.let { logError(it, "getAccountList") }
                        }
                    } catch (e: Exception) {
                        error?.let { logError(it, "getAccountList") }
                    }
                    else -> error?.let { logError(it, "getAccountList") }
                }
                // Reached only when neither the first request nor the retry returned. The lambda's
                // null then becomes the method's result through retryOnCancel.
                null
            }
        }
    }

    /**
     * Produces the versioned authorize URL with request type "avt_" + lowercased cdn.c() +
     * "_account", followed by "&token=" and the access token. It returns "" when a
     * non-expired-token refresh fails.
     */
    @Throws(RefreshTokenExpiredException::class)
    fun buildAccountUrl(cdn: CdnProvider, authId: String, auth: AvtAccountApi.AuthorizeResponse): String {
        val isValid = if (auth.tokenExpires()) {
            za.a.q("AccountApiClient").a("token expired, refresh first")
            try {
                refreshToken(auth)
            } catch (e: Exception) {
                za.a.q("AccountApiClient").c(e, "refresh token failed")
                if (e is RefreshTokenExpiredException) throw RefreshTokenExpiredException()
                return ""
            }
        }
        else {
            za.a.q("AccountApiClient").a("token valid, use it")
            auth
        }

        // retryOnCancel catches only CancelSignal, so the IllegalArgumentException for NoProvider
        // reaches the caller.
        return retryOnCancel(isValid) { valid ->
            if (cdn == CdnProvider.NoProvider) throw IllegalArgumentException("unknown type: ${cdn.c()}")

            val url = buildAuthorizeUrl("avt_${cdn.c().lowercase()}_account", authId)
            "$url&token=${valid.accessToken}"
        } ?: ""
    }

    /**
     * Sends the stored refresh token and returns a copy of auth with the new access and refresh
     * tokens. Any non-200 result throws, so callers never get a stale auth back.
     */
    @Throws(Exception::class)
    fun refreshToken(auth: AvtAccountApi.AuthorizeResponse): AvtAccountApi.AuthorizeResponse {
        za.a.q("AccountApiClient").m("refresh with stored refresh token")

        val request = JSONObject()
            .apply {
                put("client_id", clientId)
                put("client_secret", clientSecret)
                put("refresh_token", auth.refreshToken)
            }

        val res = client.e(buildApiUrl("token/refresh", "", 2), request, auth.accessToken)
        // A null response also fails this check and falls through to the error path, where the
        // error is null and the message becomes "unknown".
        if (res?.m() == 200) {
            val newAuth = HttpClient.e(res?.a(), AvtAccountApi.AuthorizeResponse::class.java, session)
                ?: throw Exception("parse to auth failed")

            // The expiry is taken as now plus one day, in seconds, not from the server. At
            // 1,000,000 s it becomes 1,086,400.
            val day = 86400
            val timestamp = System.currentTimeMillis() / 1000
            val copy = auth.copy(newAuth.accessToken, newAuth.refreshToken, day + timestamp)
            // The callback runs before returning, so the stored auth is updated even if the
            // caller's later request fails.
            onTokenRefreshed(copy)

            return copy
        }

        // A RefreshTokenInvalidError becomes RefreshTokenExpiredException; any other error becomes
        // a plain Exception carrying the server message.
        val error = HttpClient.e(res?.a(), AvtAccountApi.ErrorResponse::class.java, session)
        error?.let { za.a.q("AccountApiClient").b("refresh error: ${it.message()}") }
        if (error?.error() is AvtAccountApi.ApiError.RefreshTokenInvalidError)
            throw RefreshTokenExpiredException()
        else throw Exception(error?.message()?: "unknown")
    }

    /**
     * Asks the server to refresh one platform account's token by sending a one-element
     * "accounts_id" array. It returns true only if accountsSucceeded accepts the reply.
     */
    fun refreshAccountToken(auth: AvtAccountApi.AuthorizeResponse, accountId: String): Boolean {
        val isValid = if (auth.tokenExpires()) {
            za.a.q("AccountApiClient").a("token expired, refresh first")
            try {
                refreshToken(auth)
            } catch (e: Exception) {
                za.a.q("AccountApiClient").c(e, "refresh token failed")
                if (e is RefreshTokenExpiredException) throw RefreshTokenExpiredException()
                return false
            }
        }
        else {
            za.a.q("AccountApiClient").a("token valid, use it")
            auth
        }
        // Here the request body is passed as a JSON string to client.d, while the other POST-style
        // calls pass a JSONObject.
        return retryOnCancel(isValid) { valid ->
            val request = JSONObject().put("accounts_id", JSONArray().put(accountId)).toString()
            val res = client.d(buildApiUrl("platform/accounts/refresh", "", 2), request, valid.accessToken)
            val body = res?.a()?.m()
            val data = try {
                if (res?.m() == 200) HttpClient.d(body, AvtAccountApi.AccountListResponse::class.java, session)
                else throw Exception("not valid response code: ${res?.m()}")
            } catch (e: Exception) {
                handleParseFailure(e, body)?.let { logError(it, "refreshAccountToken") }
                null
            }
            // A null data value, from a failed status or read, yields false.
            accountsSucceeded(data)
        } ?: false
    }

    /**
     * Revokes the current refresh token and returns the response's success() value. It is false
     * when the request fails or the response cannot be read.
     */
    fun revokeAuth(auth: AvtAccountApi.AuthorizeResponse): Boolean {
        val isValid = if (auth.tokenExpires()) {
            za.a.q("AccountApiClient").a("token expired, refresh first")
            try {
                refreshToken(auth)
            } catch (e: Exception) {
                za.a.q("AccountApiClient").c(e, "refresh token failed")
                if (e is RefreshTokenExpiredException) throw RefreshTokenExpiredException()
                return false
            }
        }
        else {
            za.a.q("AccountApiClient").a("token valid, use it")
            auth
        }
        return retryOnCancel(isValid) { valid ->
            val request = JSONObject().apply {
                put("client_id", clientId)
                put("client_secret", clientSecret)
                put("refresh_token", valid.refreshToken)
            }
            val res = client.e(buildApiUrl("token/revoke", "", 2), request, valid.accessToken)
            val body = res?.a()?.m()
            val revoke = try {
                if (res?.m() == 200) HttpClient.d(body, AvtAccountApi.ErrorResponse::class.java, session)
                else throw Exception("not valid response code: ${res?.m()}")
            } catch (e: Exception) {
                handleParseFailure(e, body)?.let { logError(it, "revokeAuth") }
                null
            }
            // A null revoke makes the lambda return null, which the outer ?: false turns into
            // false.
            revoke?.success()
        } ?: false
    }

    /**
     * Never returns null. The placeholder ServerInfoResponse("x.x.x", -1) stands for a failed
     * request, a null read, or a read that threw.
     */
    fun getVersion(): AvtAccountApi.ServerInfoResponse {
        val res = client.c(buildApiUrl("version", "", 2))
        val body = res?.a()?.m()
        try {
            if (res?.m() == 200) return HttpClient.d(body, AvtAccountApi.ServerInfoResponse::class.java, session)?: AvtAccountApi.ServerInfoResponse("x.x.x", -1)
            else throw Exception("not valid response code: ${res?.m()}")
        } catch (e: Exception) {
            if (body?.contains("<!DOCTYPE html>") == true) za.a.q("AccountApiClient").b("parse response: ${e.message}")
            else za.a.q("AccountApiClient").b("parse response: ${e.message} $body")
            parseErrorResponse(body)
        }
        return AvtAccountApi.ServerInfoResponse("x.x.x", -1)
    }

    /**
     * Same control flow as getAccountList, applied to the "user" endpoint and ProfileResponse.
     */
    fun getProfile(auth: AvtAccountApi.AuthorizeResponse): AvtAccountApi.ProfileResponse? {
        val isValid = if (auth.tokenExpires()) {
            za.a.q("AccountApiClient").a("token expired, refresh first")
            try {
                refreshToken(auth)
            } catch (e: Exception) {
                za.a.q("AccountApiClient").c(e, "refresh token failed")
                if (e is RefreshTokenExpiredException) throw RefreshTokenExpiredException()
                return null
            }
        }
        else {
            za.a.q("AccountApiClient").a("token valid, use it")
            auth
        }

        return retryOnCancel(isValid) { valid ->
            val res = client.b(buildApiUrl("user", "", 2), valid.accessToken)
            val body = res?.a()?.m()
            try {
                if (res?.m() == 200) return HttpClient.d(body, AvtAccountApi.ProfileResponse::class.java, session)
                else throw Exception("not valid response code: ${res?.m()}")
            } catch (e: Exception) {
                val error = handleParseFailure(e, body)
                when (error?.error()) {
                    is AvtAccountApi.ApiError.RefreshTokenInvalidError -> throw RefreshTokenExpiredException()
                    is AvtAccountApi.ApiError.NotAuthenticatedError -> try {
                        val newAuth = refreshToken(valid)
                        val retry = client.b(buildApiUrl("user", "", 2), newAuth.accessToken)
                        val retryBody = retry?.a()?.m()
                        try {
                            if (retry?.m() == 200) return HttpClient.d(retryBody, AvtAccountApi.ProfileResponse::class.java, session)
                            else throw Exception("not valid response code: ${retry?.m()}")
                        } catch (e: Exception) {
                            handleParseFailure(e, retryBody)?.let { logError(it, "getProfile") }
                        }
                    } catch (e: Exception) {
                        error?.let { logError(it, "getProfile") }
                    }
                    else -> error?.let { logError(it, "getProfile") }
                }
                null
            }
        }
    }

    /**
     * Returns the stream list for one account, or null.
     */
    fun getLiveStreamInfo(auth: AvtAccountApi.AuthorizeResponse, accountId: String): AvtAccountApi.StreamListResponse? {
        val isValid = if (auth.tokenExpires()) {
            za.a.q("AccountApiClient").a("token expired, refresh first")
            try {
                refreshToken(auth)
            } catch (e: Exception) {
                za.a.q("AccountApiClient").c(e, "refresh token failed")
                if (e is RefreshTokenExpiredException) throw RefreshTokenExpiredException()
                return null
            }
        }
        else {
            za.a.q("AccountApiClient").a("token valid, use it")
            auth
        }
        return retryOnCancel(isValid) { valid ->
            val res = client.b(buildApiUrl("streams/${accountId}", "", 2), valid.accessToken)
            val body = res?.a()?.m()
            try {
                if (res?.m() == 200) return HttpClient.d(body, AvtAccountApi.StreamListResponse::class.java, session)
                else throw Exception("not valid response code: ${res?.m()}")
            } catch (e: Exception) {
                val error = handleParseFailure(e, body)
                // For an expired account token, refreshAccountToken is run first. Only when it
                // reports success is the same request sent once more; otherwise the error is
                // passed to logError.
                if (error?.error() == AvtAccountApi.ApiError.AccountTokenExpiredError && refreshAccountToken(valid, accountId)) {
                    val retry = client.b(buildApiUrl("streams/${accountId}", "", 2), valid.accessToken)
                    val retryBody = retry?.a()?.m()
                    try {
                        if (retry?.m() == 200) return HttpClient.d(retryBody, AvtAccountApi.StreamListResponse::class.java, session)
                        else throw Exception("not valid response code: ${retry?.m()}")
                    } catch (e: Exception) {
                        handleParseFailure(e, retryBody)?.let { logError(it, "getLiveStreamInfo") }
                    }
                }
                else error?.let { logError(it, "getLiveStreamInfo") }
                null
            }
        }
    }

    /**
     * Sends only the fields that are set and returns true when the response message contains
     * "success".
     */
    fun setLiveStreamInfo(auth: AvtAccountApi.AuthorizeResponse, accountId: String, streamId: Long, title: String?, description: String?, privacy: String?): Boolean {
        val isValid = if (auth.tokenExpires()) {
            za.a.q("AccountApiClient").a("token expired, refresh first")
            try {
                refreshToken(auth)
            } catch (e: Exception) {
                za.a.q("AccountApiClient").c(e, "refresh token failed")
                if (e is RefreshTokenExpiredException) throw RefreshTokenExpiredException()
                return false
            }
        }
        else {
            za.a.q("AccountApiClient").a("token valid, use it")
            auth
        }
        return retryOnCancel(isValid) { valid ->
            val request = JSONObject().apply {
                // A streamId of 0 or below leaves "stream_id" out, and null strings leave their
                // keys out.
                if (streamId > 0) put("stream_id", streamId)
                if (title != null) put("title", title)
                if (description != null) put("description", description)
                if (privacy != null) put("privacy", privacy)
            }
            val res = client.e(buildApiUrl("streams/modify", "", 2), request, valid.accessToken)
            val body = res?.a()?.m()
            val error = try {
                if (res?.m() == 200) HttpClient.d(body, AvtAccountApi.ErrorResponse::class.java, session)
                else throw Exception("not valid response code: ${res?.m()}")
            } catch (e: Exception) {
                val parsed = handleParseFailure(e, body)
                if (parsed?.error() == AvtAccountApi.ApiError.AccountTokenExpiredError && refreshAccountToken(valid, accountId)) {
                    // The retry builds an identical request body from the same arguments.
                    val retryRequest = JSONObject().apply {
                        if (streamId > 0) put("stream_id", streamId)
                        if (title != null) put("title", title)
                        if (description != null) put("description", description)
                        if (privacy != null) put("privacy", privacy)
                    }
                    val retry = client.e(buildApiUrl("streams/modify", "", 2), retryRequest, valid.accessToken)
                    val retryBody = retry?.a()?.m()
                    try {
                        if (retry?.m() == 200) HttpClient.d(retryBody, AvtAccountApi.ErrorResponse::class.java, session)
                        else throw Exception("not valid response code: ${retry?.m()}")
                    } catch (e: Exception) {
                        handleParseFailure(e, retryBody)?.let { logError(it, "setLiveStreamInfo") }
                        null
                    }
                }
                else {
                    parsed?.let { logError(it, "setLiveStreamInfo") }
                    null
                }
            }
            // Unlike deleteAccount, this matches "success" as a substring rather than by equality.
            error?.message()?.contains("success") ?: false
        } ?: false
    }

    /**
     * Requests a stream key for the account. It returns the resulting StreamListResponse, or null.
     */
    fun createLiveStream(auth: AvtAccountApi.AuthorizeResponse, accountId: String, resolution: Size, frameRate: Int, title: String?, description: String?, privacy: String?): AvtAccountApi.StreamListResponse? {
        val isValid = if (auth.tokenExpires()) {
            za.a.q("AccountApiClient").a("token expired, refresh first")
            try {
                refreshToken(auth)
            } catch (e: Exception) {
                za.a.q("AccountApiClient").c(e, "refresh token failed")
                if (e is RefreshTokenExpiredException) throw RefreshTokenExpiredException()
                return null
            }
        }
        else {
            za.a.q("AccountApiClient").a("token valid, use it")
            auth
        }

        return retryOnCancel(isValid) { valid ->
            val _width = maxOf(resolution.width, resolution.height)
            val _height = minOf(resolution.width, resolution.height)
            // The resolution is always sent landscape-first. Size(720, 1280) at 30 becomes
            // "1280x720" and "30fps".
            val request = JSONObject().apply {
                put("account_id", accountId)
                put("resolution", "${_width}x${_height}")
                put("frame_rate", "${frameRate}fps")
                if (title != null) put("title", title)
                if (description != null) put("description", description)
                if (privacy != null) put("privacy", privacy)
            }
            val res = client.e(buildApiUrl("streams/key", "", 2), request, valid.accessToken)
            val body = res?.a()?.m()
            try {
                if (res?.m() == 200) return HttpClient.d(body, AvtAccountApi.StreamListResponse::class.java, session)
                else throw Exception("not valid response code: ${res?.m()}")
            } catch (e: Exception) {
                val error = handleParseFailure(e, body)
                // On an expired account token, refreshAccountToken runs and, only if it succeeds,
                // the same request is sent once more. The error label used here is
                // "getLiveStream".
                if (error?.error() == AvtAccountApi.ApiError.AccountTokenExpiredError && refreshAccountToken(valid, accountId)) {
                    val retryRequest = JSONObject().apply {
                        put("account_id", accountId)
                        put("resolution", "${_width}x${_height}")
                        put("frame_rate", "${frameRate}fps")
                        if (title != null) put("title", title)
                        if (description != null) put("description", description)
                        if (privacy != null) put("privacy", privacy)
                    }
                    val retry = client.e(buildApiUrl("streams/key", "", 2), retryRequest, valid.accessToken)
                    val retryBody = retry?.a()?.m()
                    try {
                        if (retry?.m() == 200) return HttpClient.d(retryBody, AvtAccountApi.StreamListResponse::class.java, session)
                        else throw Exception("not valid response code: ${retry?.m()}")
                    } catch (e: Exception) {
                        handleParseFailure(e, retryBody)?.let { logError(it, "getLiveStream") }
                    }
                }
                else error?.let { logError(it, "getLiveStream") }
                null
            }
        }
    }

    /*
     * helper
     */

    // Runs the request; if it was cancelled as unauthenticated, refreshes the token and runs it once more.
    private inline fun <T> retryOnCancel(auth: AvtAccountApi.AuthorizeResponse, block: (AvtAccountApi.AuthorizeResponse) -> T?): T? {
        // The first attempt uses the given auth. Only CancelSignal, which parseErrorResponse
        // raises for NotAuthenticatedError, triggers the second attempt.
        return try {
            block(auth)
        } catch (e: CancelSignal) {
            za.a.q("AccountApiClient").c(e, "token expired")
            try {
                // The refreshed auth is used for the single retry. A second CancelSignal or any
                // other failure makes the result null, with no further retry.
                block(refreshToken(auth))
            } catch (e: Exception) {
                // Refresh-token expiry is the only failure that escapes retryOnCancel, so the
                // caller can ask for a new login.
                if (e is RefreshTokenExpiredException) throw RefreshTokenExpiredException()
                za.a.q("AccountApiClient").c(e, "unknown error??? ${e.message}")
                null
            }
        }
    }

    /**
     * Passes signals = true, so auth errors in the body propagate as CancelSignal or
     * RefreshTokenExpiredException instead of being returned. That is how the retry and re-login
     * paths are triggered.
     */
    private fun handleParseFailure(e: Exception, body: String?): AvtAccountApi.ErrorResponse? {
        if (body?.contains("<!DOCTYPE html>") == true) za.a.q("AccountApiClient").b("parse response: ${e.message}")
        else za.a.q("AccountApiClient").b("parse response: ${e.message} $body")
        return parseErrorResponse(body, true)
    }

    /**
     * Success here means a non-empty account list whose first entry's userName is "success". A
     * null response, null accounts or an empty list gives false.
     */
    private fun accountsSucceeded(response: AvtAccountApi.AccountListResponse?): Boolean {
        if (response == null) return false
        val accounts = response.accounts?:return false
        return accounts.isNotEmpty() && accounts.first().userName == "success"
    }

    /**
     * Formats the message as "<from>: (<code>) <message>", with null printed when the response has
     * no data.
     */
    private fun logError(error: AvtAccountApi.ErrorResponse, from: String) {
        za.a.q("AccountApiClient").b("$from: (${error.data?.code}) ${error.message()}")
    }

    /**
     * Reads the body as an ErrorResponse. NotAuthenticatedError throws CancelSignal and
     * RefreshTokenInvalidError throws RefreshTokenExpiredException, before anything is returned;
     * other errors return the parsed response.
     */
    private fun parseErrorResponse(errorString: String?, signals: Boolean = false): AvtAccountApi.ErrorResponse? {
        try {
            val parsed = HttpClient.d(errorString, AvtAccountApi.ErrorResponse::class.java, session)
            parsed?.error()?.let {
                when (it) {
                    AvtAccountApi.ApiError.NotAuthenticatedError -> {
                        throw CancelSignal()
                    }
                    AvtAccountApi.ApiError.RefreshTokenInvalidError -> {
                        za.a.q("AccountApiClient").b("refresh token expires, require user login")
                        throw RefreshTokenExpiredException()
                    }
                    else -> {}
                }
            }
            // This also runs when parsed is null and then reports "parseError(null): null".
            parsed?.data?.code.let {
                za.a.q("AccountApiClient").b("parseError(${it}): ${parsed?.message()}")
            }
            return parsed
        }
        catch(e: Exception) {
            // Without signals, both auth exceptions are swallowed here like any other failure, and
            // null is returned.
            if (signals && (e is CancelSignal || e is RefreshTokenExpiredException)) throw e
            za.a.q("AccountApiClient").c(e, "parse error: ${e.message}")
            return null
        }
    }

    /**
     * Both branches join as endpoint + "/api/v<version>/avt/", then the command, a slash and the
     * route when a command is given. For example, ("user", "", 2) gives endpoint +
     * "/api/v2/avt/user/".
     */
    private fun buildApiUrl(command: String, route: String, version: Int): String {
        return if (command.isEmpty()) endpoint + "/api/v$version/avt/$route" else endpoint + "/api/v$version/avt/$command/$route"
    }

    /**
     * The query string is passed as the route, giving endpoint +
     * "/api/v2/avt/authorize/?client_id=…&request_type=…&request_id=…".
     */
    private fun buildAuthorizeUrl(command: String, authId: String): String {
        return buildApiUrl("authorize", "?client_id=${clientId}&request_type=${command}&request_id=${authId}", 2)
    }

    /**
     * Unlike buildAuthorizeUrl, this path has no version segment and no slash before the query.
     */
    private fun buildLoginUrl(command: String, authId: String): String {
        return endpoint + "/api/avt/authorize?client_id=${clientId}&request_type=${command}&request_id=${authId}"
    }

    /**
     * Private marker exception, thrown only by parseErrorResponse and caught only by
     * retryOnCancel.
     */
    private class CancelSignal: Exception()
}
