/*
 * Attaches a bearer token to outgoing requests and, as an OkHttp authenticator, asks for a new
 * token and resends the request once after an authentication challenge. intercept picks the token
 * by the Scope tag on the request, or Payment when there is none, so a non-default scope must be
 * tagged before this interceptor runs. authenticate replaces the header with the token from
 * refreshAccessToken.
 */
package com.zalsavel.payments.android.sdk.network.interceptor

import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.payments.android.readers.core.network.extensions.toAuthScopes
import java.io.IOException
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

internal class AuthInterceptor(private val auth: ZettleAuth) : Authenticator, Interceptor {

    /**
     * header replaces any Authorization value already on the builder. requireAccessToken may throw
     * IOException, which fails the call.
     */
    private fun addAccessToken(builder: Request.Builder, scope: Scope) = builder.header(
        "Authorization",
        "Bearer ${auth.requireAccessToken(scope)}"
    )

    /**
     * Tries a token for exactly the scope first, then the user's token if it covers the scope. If
     * neither yields one, IOException fails the call instead of sending a header without a token.
     */
    private fun ZettleAuth.requireAccessToken(scope: Scope): String {
        val authScopes = scope.toAuthScopes()
        return getAccessTokenOrNull(authScopes, exact = true)
            ?: getAccessTokenOrNull(authScopes, exact = false)
            ?: throw IOException("No available access token for scope $scope")
    }

    override fun authenticate(route: Route?, response: Response): Request? {
        // A non-null priorResponse means this challenge answers a request that was already resent.
        // Returning null then stops OkHttp from retrying a token the server keeps rejecting.
        return if (response.priorResponse != null) {
            null
        } else when (val authResult = auth.refreshAccessToken()) {
            is com.zalsavel.android.auth.Result.Failure -> null
            is com.zalsavel.android.auth.Result.Success -> {
                // Rebuilds the rejected request with the refreshed token. header overwrites the
                // Authorization value the request carried.
                response.request
                    .newBuilder()
                    .header("Authorization", "Bearer ${authResult.data.accessToken}")
                    .build()
            }
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(
            addAccessToken(
                request.newBuilder(),
                request.tag(Scope::class.java) ?: Scope.Payment
            ).build()
        )
    }
}
