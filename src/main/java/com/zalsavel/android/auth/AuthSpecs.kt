package com.zalsavel.android.auth

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import androidx.annotation.ColorInt

/** What a sign-in task starts from: the activity that opens the sign-in pages. */
sealed class AuthSpec(val activity: Activity, @ColorInt val toolbarColor: Int, val type: OAuthUriType)

/** Logs a user in. */
class LoginSpec(activity: Activity, @ColorInt toolbarColor: Int = Color.WHITE) :
    AuthSpec(activity, toolbarColor, OAuthUriType.LOGIN)

/** Has the user sign in again, e.g. to confirm a sensitive step; the server asks for the login anew. */
class VerifySpec(activity: Activity, @ColorInt toolbarColor: Int = Color.WHITE) :
    AuthSpec(activity, toolbarColor, OAuthUriType.VERIFY)

/** The kinds of authorize URI, as `prompt` tells the server. */
enum class OAuthUriType(internal val prompt: String?) {
    LOGIN(null),
    VERIFY("login")
}

class OAuthUriSpec private constructor(val scopes: List<String>, val type: OAuthUriType, val state: String?) {

    class Builder {
        private val scopes = mutableListOf<String>()
        private var type = OAuthUriType.LOGIN
        private var state: String? = null

        fun addScopes(vararg scopes: String) = apply { this.scopes += scopes }

        fun setType(type: OAuthUriType) = apply { this.type = type }

        /** The value the server hands back with the redirect: the id of the task that waits for it. */
        fun setState(state: String) = apply { this.state = state }

        fun build() = OAuthUriSpec(scopes.toList(), type, state)
    }
}

/** Builds the sign-in server's authorize URI for this app. */
internal class OAuthUriManager(private val configuration: AuthConfiguration, private val client: ClientDataProvider) {

    fun createOAuthUri(spec: OAuthUriSpec): Result<Uri> = resultOf {
        require(spec.scopes.isNotEmpty()) { "An authorize URI needs a scope" }
        val info = client.clientInfo
        Uri.parse(configuration.baseUrl).buildUpon()
            .appendEncodedPath("oauth/authorize")
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", info.clientId)
            .appendQueryParameter("redirect_uri", info.redirectUrl)
            .appendQueryParameter("scope", spec.scopes.joinToString(" "))
            .apply { spec.state?.let { appendQueryParameter("state", it) } }
            .apply { spec.type.prompt?.let { appendQueryParameter("prompt", it) } }
            .build()
            .asResult()
    }
}
