package com.zalsavel.android.auth

import android.app.Activity
import android.net.Uri
import androidx.annotation.ColorInt

/** Opens the sign-in pages: through [OAuthActivity], in a Custom Tab or in the browser. */
interface AuthWebLauncher {

    fun launchContainerActivity(activity: Activity, uri: Uri, taskId: String, @ColorInt toolbarColor: Int)

    fun launchInBrowser(activity: Activity, uri: Uri, @ColorInt toolbarColor: Int): Result<Boolean>

    /** Warms up the browser and hints the URIs likely to be opened. */
    fun prepare(vararg uris: Uri?)
}
