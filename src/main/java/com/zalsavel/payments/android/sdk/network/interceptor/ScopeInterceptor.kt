/*
 * Tags each request with one fixed Scope, which AuthInterceptor reads to choose its access token.
 * Any earlier Scope tag is replaced.
 */
package com.zalsavel.payments.android.sdk.network.interceptor

import com.zalsavel.android.commons.network.Scope
import okhttp3.Interceptor
import okhttp3.Response

internal class ScopeInterceptor(private val scope: Scope) : Interceptor {
    override fun intercept(chain: Interceptor.Chain) = chain.proceed(
        chain.request().newBuilder()
            .tag(Scope::class.java, scope)
            .build()
    )
}
