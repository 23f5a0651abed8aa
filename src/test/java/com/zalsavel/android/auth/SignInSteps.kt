package com.zalsavel.android.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import backend.BackendStandIn
import backend.BrowserUser
import com.zalsavel.payments.android.sdk.User
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import com.zalsavel.payments.android.ui.R
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The user's part of a sign-in, played over the real activities and the back-end stand-in. */
internal object SignInSteps {

    /** The stand-in, on the port of the SDK's setting. */
    fun backend(): BackendStandIn =
        BackendStandIn.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.zalsavel_backend_url)).port)

    /**
     * After a login from [from]: starts the OAuthActivity it asked for, takes the page that one opens
     * to the stand-in and answers the consent, then brings the redirect back to the activity that
     * receives it, or just returns to the app when there is none. Gives the redirect.
     */
    fun answerConsent(from: Activity, allow: Boolean): String? {
        val oauth = Robolectric.buildActivity(OAuthActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        val browser = shadowOf(oauth.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        oauth.pause()
        val location = BrowserUser.consent(browser.dataString!!, allow)
        if (location == null) {
            oauth.resume()
        } else {
            val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE)
            val receiver = from.packageManager.resolveActivity(redirect, 0)!!.activityInfo
            assertEquals(OAuthActivity::class.java.name, receiver.name)
            oauth.newIntent(redirect).resume()
        }
        shadowOf(Looper.getMainLooper()).idle()
        return location
    }

    /** Initialises the SDK from [from] and logs the stand-in's user in. */
    fun logIn(from: Activity) {
        ZalsaVelSDK.init(from, BackendStandIn.CLIENT_ID, BackendStandIn.REDIRECT_URL)
        ZalsaVelSDK.user.login(from)
        answerConsent(from, allow = true)
        await { ZalsaVelSDK.user.state.value == User.AuthState.LoggedIn }
    }

    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Waits until the work queued on [auth]'s executor so far has run. */
    fun drain(auth: ZettleAuth) {
        val done = CountDownLatch(1)
        (auth as ZettleAuthImpl).services.executor.execute { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }
}
