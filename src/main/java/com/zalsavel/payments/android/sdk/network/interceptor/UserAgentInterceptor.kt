/*
 * Sets the User-Agent header on every request to the value from appInfo, replacing any value
 * already set on the request.
 */
package com.zalsavel.payments.android.sdk.network.interceptor

import com.zalsavel.payments.android.core.AppInfo
import okhttp3.Interceptor
import okhttp3.Response

internal class UserAgentInterceptor(private val appInfo: AppInfo) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(
            chain.request().newBuilder()
                .header("User-Agent", appInfo.userAgent)
                .build()
        )
    }
}
