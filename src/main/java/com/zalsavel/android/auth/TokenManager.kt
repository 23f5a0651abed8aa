package com.zalsavel.android.auth

import android.content.SharedPreferences
import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.net.FormUrlEncodedBody
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.Interceptor
import com.zalsavel.android.net.JsonBody
import com.zalsavel.android.net.Request
import com.zalsavel.android.net.Response
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** The scope a login asks for: every scope of the user. */
internal const val ALL_SCOPES = "ALL:INTERNAL"

/** Keeps the user's tokens in the preferences. */
internal class TokenRepository(private val preferences: SharedPreferences) {

    val tokens: OAuthTokens?
        get() = preferences.getString(ACCESS_TOKEN, null)?.let {
            OAuthTokens(
                it,
                preferences.getString(REFRESH_TOKEN, null)!!,
                preferences.getLong(EXPIRES_AT, 0),
                preferences.getStringSet(SCOPES, emptySet())!!
            )
        }

    /** True when the stored tokens come from a login this app ran (a code exchange); cleared with them. */
    val isNativeLogin: Boolean
        get() = preferences.getBoolean(NATIVE_LOGIN, false)

    /** The task whose redirect is awaited, kept across a restart of the app. */
    var pendingTaskId: String?
        get() = preferences.getString(PENDING_TASK, null)
        set(value) = preferences.edit().putString(PENDING_TASK, value).apply()

    fun save(tokens: OAuthTokens, nativeLogin: Boolean = isNativeLogin) = preferences.edit()
        .putString(ACCESS_TOKEN, tokens.accessToken)
        .putString(REFRESH_TOKEN, tokens.refreshToken)
        .putLong(EXPIRES_AT, tokens.expiresAt)
        .putStringSet(SCOPES, tokens.scopes)
        .putBoolean(NATIVE_LOGIN, nativeLogin)
        .apply()

    fun clear() = preferences.edit()
        .remove(ACCESS_TOKEN).remove(REFRESH_TOKEN).remove(EXPIRES_AT).remove(SCOPES).remove(NATIVE_LOGIN)
        .apply()

    private companion object {
        const val ACCESS_TOKEN = "access_token"
        const val REFRESH_TOKEN = "refresh_token"
        const val EXPIRES_AT = "expires_at"
        const val SCOPES = "scopes"
        const val NATIVE_LOGIN = "native_login"
        const val PENDING_TASK = "pending_task"
    }
}

/**
 * Gets, refreshes and narrows the user's tokens at the sign-in server. A refresh that the server
 * refuses (invalid_grant) tells the listeners that the refresh token is invalidated.
 */
internal class TokenManager(
    private val configuration: AuthConfiguration,
    private val client: ClientDataProvider,
    private val repository: TokenRepository
) {
    private val http = HttpClient()
    /** Sends the user's token with each request, for the back end's calls. */
    val authorized = HttpClient(listOf(BearerInterceptor(this)))
    private val invalidatedListeners = CopyOnWriteArrayList<() -> Unit>()
    private val exactTokens = ConcurrentHashMap<Set<String>, OAuthTokens>()

    val refreshToken: String?
        get() = repository.tokens?.refreshToken

    fun addOnRefreshTokenInvalidatedListener(listener: () -> Unit) {
        invalidatedListeners += listener
    }

    /** Exchanges the code from the sign-in redirect for tokens, and stores them. */
    fun exchangeCode(code: String): Result<OAuthTokens> =
        tokenRequest("grant_type" to "authorization_code", "code" to code, "redirect_uri" to client.clientInfo.redirectUrl)
            .also { result -> result.getOrNull()?.let { clear(); repository.save(it, nativeLogin = true) } }

    /** The user's token if it covers [scopes], refreshed when expired; null without a user. */
    @Synchronized
    fun getAccessToken(scopes: Array<String>): String? {
        val tokens = repository.tokens ?: return null
        if (ALL_SCOPES !in tokens.scopes && !tokens.scopes.containsAll(scopes.asList())) return null
        return if (tokens.isExpired) refreshAccessToken().getOrNull()?.accessToken else tokens.accessToken
    }

    /** A token granted for exactly [scopes], narrowed from the user's grant; null if refused. */
    @Synchronized
    fun getExactAccessToken(scopes: Array<String>): String? {
        val wanted = scopes.toSet()
        exactTokens[wanted]?.takeUnless { it.isExpired }?.let { return it.accessToken }
        val refreshToken = refreshToken ?: return null
        val tokens = tokenRequest(
            "grant_type" to "refresh_token", "refresh_token" to refreshToken, "scope" to wanted.joinToString(" ")
        ).getOrNull() ?: return null
        exactTokens[wanted] = tokens
        return tokens.accessToken
    }

    @Synchronized
    fun refreshAccessToken(): Result<OAuthTokens> {
        val refreshToken = refreshToken ?: return UnauthorizedException("Not logged in").asResult()
        val result = tokenRequest("grant_type" to "refresh_token", "refresh_token" to refreshToken)
        when (result) {
            is Result.Success -> {
                exactTokens.clear()
                repository.save(result.data)
            }
            is Result.Failure -> if (result.error is UnauthorizedException) invalidatedListeners.forEach { it() }
        }
        return result
    }

    /** A token the server accepts once, e.g. to open one of its pages as this user. */
    fun getOneTimeToken(): Result<String> = resultOf {
        val body = JsonBody.Builder().entity(mapOf("client_id" to client.clientInfo.clientId)).build()
        val json = authorized.send(Request("POST", configuration.baseUrl + "oauth/one-time-token", body = body))
        json.getString("one_time_token").asResult()
    }

    fun clear() = exactTokens.clear()

    private fun tokenRequest(vararg form: Pair<String, String>): Result<OAuthTokens> = resultOf {
        val body = FormUrlEncodedBody.Builder()
            .apply { (form.asList() + ("client_id" to client.clientInfo.clientId)).forEach { (k, v) -> field { name = k; value = v } } }
            .build()
        val response = http.execute(Request("POST", configuration.baseUrl + "oauth/token", body = body))
            ?: throw IOException("No response from the sign-in server")
        val json = JSONObject(response.body ?: "{}")
        when {
            response.isSuccessful -> OAuthTokens(
                json.getString("access_token"),
                json.optString("refresh_token", form.toMap()["refresh_token"].orEmpty()),
                System.currentTimeMillis() + json.getLong("expires_in") * 1000,
                json.optString("scope").split(" ").filter { it.isNotEmpty() }.toSet()
            ).asResult()
            json.optString("error") == "invalid_grant" -> UnauthorizedException(json.optString("error_description")).asResult()
            else -> IOException("Token request refused: ${response.code} ${json.optString("error")}").asResult()
        }
    }
}

/**
 * Sends the user's access token with each request; a 401 answer gets one retry with a refreshed
 * token.
 */
internal class BearerInterceptor(private val tokens: TokenManager) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response<String>? {
        val token = tokens.getAccessToken(emptyArray()) ?: throw UnauthorizedException("Not logged in")
        val response = chain.proceed(chain.request.withHeader("Authorization", "Bearer $token"))
        if (response?.code != 401) return response
        val refreshed = tokens.refreshAccessToken().getOrNull() ?: return response
        return chain.proceed(chain.request.withHeader("Authorization", "Bearer ${refreshed.accessToken}"))
    }
}

/** Runs [request] and reads the JSON object it answers; a failed status throws. */
internal fun HttpClient.send(request: Request): JSONObject {
    val response = execute(request) ?: throw IOException("No response from ${request.url}")
    if (response.code == 401) throw UnauthorizedException("Refused: ${request.url}")
    if (!response.isSuccessful) throw IOException("${request.method} ${request.url}: ${response.code}")
    return JSONObject(response.body ?: "")
}
