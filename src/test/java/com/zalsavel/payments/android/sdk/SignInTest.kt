/*
 * Drives two sign-ins that fail through SignInSteps and checks that ZalsaVelSDK's user stays
 * LoggedOut after each. The first refuses consent for a known client, and the redirect must carry
 * error=access_denied. The second re-inits the SDK with a client id the backend does not hold, so
 * answerConsent gives null. It drains ZalsaVelSDK.auth before checking both user.state and
 * auth.isLoggedIn.
 */
package com.zalsavel.payments.android.sdk

import android.app.Activity
import backend.BackendStandIn.Companion.CLIENT_ID
import backend.BackendStandIn.Companion.REDIRECT_URL
import com.zalsavel.android.auth.SignInSteps
import com.zalsavel.payments.android.sdk.User.AuthState.LoggedOut
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Sign-in's error paths: the SDK's user stays logged out when the sign-in does not complete. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * Not read in this file; it is created along with the test instance, before the test body
     * runs.
     */
    private val backend = SignInSteps.backend()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun `a refused consent or an unknown client id leaves the user logged out`() {
        ZalsaVelSDK.init(activity, CLIENT_ID, REDIRECT_URL)
        ZalsaVelSDK.user.login(activity)
        assertTrue(SignInSteps.answerConsent(activity, allow = false)!!.contains("error=access_denied"))
        assertEquals(LoggedOut, ZalsaVelSDK.user.state.value)

        ZalsaVelSDK.init(activity, "unknown-client", REDIRECT_URL)
        ZalsaVelSDK.user.login(activity)
        assertNull(SignInSteps.answerConsent(activity, allow = true))
        SignInSteps.drain(ZalsaVelSDK.auth)
        assertEquals(LoggedOut, ZalsaVelSDK.user.state.value)
        assertFalse(ZalsaVelSDK.auth.isLoggedIn)
    }
}
