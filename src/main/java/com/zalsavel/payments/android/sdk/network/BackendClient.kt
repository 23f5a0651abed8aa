package com.zalsavel.payments.android.sdk.network

import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.sdk.network.interceptor.AuthInterceptor
import com.zalsavel.payments.android.sdk.network.interceptor.HeadersInterceptor
import com.zalsavel.payments.android.sdk.network.interceptor.ScopeInterceptor
import com.zalsavel.payments.android.sdk.network.interceptor.UserAgentInterceptor
import com.zalsavel.payments.android.sdk.network.interceptor.UserServiceInterceptor
import okhttp3.OkHttpClient

/**
 * The client for the back end's [scope] calls: requests are tagged with the scope before
 * AuthInterceptor reads it, carry the user's token (refreshed once on a 401), go to the user's
 * service URL for their host, and carry the SDK's headers and the app's User-Agent.
 */
internal fun backendClient(auth: ZettleAuth, appInfo: AppInfo, scope: Scope): OkHttpClient {
    val authInterceptor = AuthInterceptor(auth)
    return OkHttpClient.Builder()
        .addInterceptor(ScopeInterceptor(scope))
        .addInterceptor(authInterceptor)
        .authenticator(authInterceptor)
        .addInterceptor(UserServiceInterceptor(auth))
        .addInterceptor(HeadersInterceptor(listOf("Accept" to "application/json")))
        .addInterceptor(UserAgentInterceptor(appInfo))
        .build()
}
