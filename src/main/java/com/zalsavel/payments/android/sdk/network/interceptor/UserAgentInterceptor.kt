package com.zalsavel.payments.android.sdk.network.interceptor

import com.zalsavel.payments.android.core.AppInfo
import okhttp3.Interceptor
import okhttp3.Response

internal class UserAgentInterceptor(private val appInfo: AppInfo) : Interceptor {

    /**
     * Replaces any User-Agent already set on the request with the app's own value.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val userAgent = appInfo.userAgent
        return chain.proceed(
            request.newBuilder()
                .header("User-Agent", userAgent)
                .build()
        )
    }
}
