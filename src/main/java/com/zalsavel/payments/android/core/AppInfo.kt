package com.zalsavel.payments.android.core

import android.content.Context
import android.os.Build

/** The app the SDK runs in, as the back end sees it. */
class AppInfo(val userAgent: String) {

    companion object {
        /** "<package>/<version name> ZalsaVelSDK/<SDK version> (Android <release>)". */
        fun create(context: Context): AppInfo {
            @Suppress("DEPRECATION")
            val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
            return AppInfo("${context.packageName}/${version ?: "0"} ZalsaVelSDK/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE})")
        }
    }
}
