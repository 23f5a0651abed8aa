package com.zalsavel.payments.android.sdk

import android.app.Activity
import backend.BackendStandIn.Companion.CLIENT_ID
import backend.BackendStandIn.Companion.REDIRECT_URL
import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.SignInSteps
import com.zalsavel.android.commons.ext.state.stateObserver
import com.zalsavel.payments.android.sdk.User.AuthState.LoggedIn
import com.zalsavel.payments.android.sdk.User.AuthState.LoggedOut
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Jobs 2-4: the SDK's user logs in at the sign-in stand-in through the browser, and out. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val backend = SignInSteps.backend()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun `login with consent at the server makes the user logged in, logout logged out`() {
        ZalsaVelSDK.init(activity, CLIENT_ID, REDIRECT_URL)
        val auth = ZalsaVelSDK.auth
        ZalsaVelSDK.init(activity, CLIENT_ID, REDIRECT_URL)
        assertSame(auth, ZalsaVelSDK.auth)
        val states = CopyOnWriteArrayList<User.AuthState>()
        ZalsaVelSDK.user.state.addObserver(stateObserver { states += it })

        ZalsaVelSDK.user.login(activity)
        assertTrue(SignInSteps.answerConsent(activity, allow = true)!!.startsWith("$REDIRECT_URL?code="))
        SignInSteps.await { ZalsaVelSDK.user.state.value == LoggedIn }
        val config = (auth.getUserConfig() as Result.Success).data
        assertEquals(backend.account.userInfo.getString("userUUID"), config.userInfo.userUUID)

        ZalsaVelSDK.user.logout()
        assertEquals(listOf(LoggedOut, LoggedIn, LoggedOut), states)
        assertNull(auth.getRefreshTokenOrNull())
    }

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
