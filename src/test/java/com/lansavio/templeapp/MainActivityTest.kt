/*
 * Checks, through AppHost and DartSide, that MainActivity answers on the hexcolor and
 * MyNativeChannel channels and reports sign-in state on the event stream. JUnit builds a new
 * instance for each test, so each test gets a fresh back-end from SignInSteps, a newly launched
 * MainActivity and a DartSide. The fields are initialised in that order, so the back-end exists
 * before the app starts.
 */
package com.lansavio.templeapp

import android.os.Looper
import backend.BackendStandIn.Companion.CLIENT_ID
import backend.BackendStandIn.Companion.REDIRECT_URL
import com.lansavio.templeapp.start.AppHost
import com.lansavio.templeapp.start.DartSide
import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.SignInSteps
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** App start and sign-in: the app starts with its channels and plug-in, and Flutter follows the sign-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val backend = SignInSteps.backend()
    private val main = AppHost.launch()
    private val dart = DartSide(main)

    @Test
    fun `the app starts with both channels and the hexcolor plug-in`() {
        assertEquals("result Android 15", dart.call("hexcolor", "getPlatformVersion"))
        assertEquals("not implemented", dart.call("hexcolor", "colorOf"))
        assertEquals("not implemented", dart.call("MyNativeChannel", "Unknown"))
        assertEquals(emptyList<Any?>(), dart.events)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun `Flutter hears false, true once the user consents at sign-in, and false after logout`() {
        val arguments = mapOf("clientId" to CLIENT_ID, "callbackURL" to REDIRECT_URL)
        // Before any login, getCardreaderLogin answers null.
        assertEquals("result null", dart.call("MyNativeChannel", "getCardreaderLogin", arguments))
        val auth = ZalsaVelSDK.auth
        dart.call("MyNativeChannel", "LoginCard", arguments)
        // LoginCard keeps the same auth object, so the auth read above is the one the consent
        // completes.
        assertSame(auth, ZalsaVelSDK.auth)
        SignInSteps.answerConsent(main, allow = true)
        // Waits for two events: the first state and the one sent after consent.
        SignInSteps.await { dart.events.size == 2 }
        val config = (auth.getUserConfig() as Result.Success).data
        assertEquals(backend.account.userInfo.getString("userUUID"), config.userInfo.userUUID)

        dart.call("MyNativeChannel", "LogoutCard")
        // Runs the main looper so the logout event reaches the Dart side before the list is
        // compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("false", "true", "false"), dart.events)
        assertNull(auth.getRefreshTokenOrNull())
    }
}
