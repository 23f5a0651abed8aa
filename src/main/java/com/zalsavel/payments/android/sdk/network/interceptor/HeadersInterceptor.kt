/*
 * Sets a fixed list of header pairs on every request that passes through.
 */
package com.zalsavel.payments.android.sdk.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

internal class HeadersInterceptor(private val headers: List<Pair<String, String>>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(
            chain.request().newBuilder()
                .apply {
                    // header replaces existing values, so for a name listed twice the later pair
                    // wins.
                    headers.forEach {
                        header(it.first, it.second)
                    }
                }
                .build()
        )
    }
}
