/*
 * Moves each request to the current service URL that auth returns for the request's host. Scheme,
 * host, port and credentials are replaced, and the path, query and fragment are kept. When the
 * lookup fails or the URL does not parse, the request is sent unchanged.
 */
package com.zalsavel.payments.android.sdk.network.interceptor

import com.zalsavel.android.auth.ZettleAuth
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * An interceptor set the user service url based on the auth service urls.
 */
internal class UserServiceInterceptor(private val auth: ZettleAuth) : Interceptor {

    /**
     * toHttpUrl throws IllegalArgumentException on a malformed URL. That becomes null so the
     * request goes out unchanged.
     */
    private fun String.toHttpUrlOrNull(): HttpUrl? {
        return try {
            toHttpUrl()
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val oldRequest = chain.request()
        // The lookup uses the original host. Any path in the returned URL is ignored, so a request
        // for /v1/me keeps /v1/me under the new host.
        val newBaseUrl = when (val serviceUrlsResult =
            auth.getServiceUrls(oldRequest.url.host)) {
            is com.zalsavel.android.auth.Result.Failure -> null
            is com.zalsavel.android.auth.Result.Success -> serviceUrlsResult.data
                .current.url.toHttpUrlOrNull()
        }

        if (newBaseUrl != null) {
            // HttpUrl keeps the old port unless one is set, so the port is copied explicitly.
            // Username and password are copied as well, which clears old credentials when the
            // service URL has none.
            oldRequest.newBuilder().url(
                oldRequest.url.newBuilder()
                    .scheme(newBaseUrl.scheme)
                    .host(newBaseUrl.host)
                    .port(newBaseUrl.port)
                    .username(newBaseUrl.username)
                    .password(newBaseUrl.password)
                    .build()
            ).build().let { return chain.proceed(it) }
        } else {
            return chain.proceed(oldRequest)
        }
    }
}
