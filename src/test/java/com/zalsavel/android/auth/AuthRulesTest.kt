/*
 * Checks rules of ZettleAuthImpl over a full sign-in that SignInSteps plays against the back end
 * started for each test. The tests cover how the two kinds of refresh failure differ, how a
 * sign-in result reaches restored-task listeners, when getUserConfig refuses, and how scoped
 * access tokens are picked. Tests that need a user call SignInSteps.logIn first. Tests that read
 * effects of background work call SignInSteps.drain, so that work queued on the executor has run
 * before they assert.
 */
package com.zalsavel.android.auth

import android.app.Activity
import backend.BackendStandIn.Companion.CLIENT_ID
import backend.BackendStandIn.Companion.REDIRECT_URL
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import com.zalsavel.payments.android.sdk.User
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Rules of ZettleAuthImpl and its services that the sign-in jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts this back end again. It
     * listens on the port of the SDK's back-end URL setting, so the SDK's own calls reach it.
     */
    private val backend = SignInSteps.backend()
    /**
     * setup runs create, start and resume. The activity serves as the context and as the launcher
     * whose started intents SignInSteps reads.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun `an invalidated refresh token logs out, an unreachable server does not`() {
        SignInSteps.logIn(activity)
        val auth = ZalsaVelSDK.auth as ZettleAuthImpl
        // A second instance whose services point at an address the test expects to be unreachable,
        // so its refresh must fail with IOException.
        val offline = ZettleAuthImpl(
            ZettleAuthServices.create(activity, AuthConfiguration("http://localhost:1/"), ClientInfo(CLIENT_ID, REDIRECT_URL))
        )
        assertTrue((offline.refreshAccessToken() as Result.Failure).error is IOException)
        // Draining lets any work queued by that failure run before isLoggedIn is read. A network
        // error must leave the signed-in user signed in.
        SignInSteps.drain(offline)
        assertTrue(auth.isLoggedIn)

        // With its refresh token revoked at the back end, the next refresh is answered as
        // unauthorized. Unlike the network error above, this must end in a logout, seen in both
        // isLoggedIn and the user's state.
        backend.revoke(auth.getRefreshTokenOrNull()!!)
        assertTrue((auth.refreshAccessToken() as Result.Failure).error is UnauthorizedException)
        SignInSteps.drain(auth)
        assertFalse(auth.isLoggedIn)
        assertEquals(User.AuthState.LoggedOut, ZalsaVelSDK.user.state.value)
    }

    @Test
    fun `a sign-in ended after a restart reaches only the restored-task listeners still registered`() {
        ZalsaVelSDK.init(activity, CLIENT_ID, REDIRECT_URL)
        ZalsaVelSDK.user.login(activity)
        // A fresh ZettleAuthImpl built while the login started above still waits on consent, as
        // after a process restart.
        val restarted = ZettleAuthImpl(
            ZettleAuthServices.create(activity, AuthConfiguration(backend.baseUrl), ClientInfo(CLIENT_ID, REDIRECT_URL))
        )
        val kept = mutableListOf<RestoredAuthTaskResultInfo>()
        val dropped = mutableListOf<RestoredAuthTaskResultInfo?>()
        // drop is kept in a val so that unregister receives the same function instance that was
        // registered.
        val drop: (RestoredAuthTaskResultInfo?) -> Unit = { dropped += it }
        restarted.registerRestoredAuthTaskResultListener { kept += it }
        restarted.registerRestoredAuthTaskResultListener(drop)
        restarted.unregisterRestoredAuthTaskResultListener(drop)
        SignInSteps.answerConsent(activity, allow = true)
        // await idles the main looper between checks, which lets the result be delivered to the
        // listener.
        SignInSteps.await { kept.isNotEmpty() }
        assertTrue(kept.single().result is Result.Success)
        assertTrue(dropped.isEmpty())
    }

    @Test
    fun `getUserConfig fails for a logged-out user even with a stored configuration`() {
        SignInSteps.logIn(activity)
        val auth = ZalsaVelSDK.auth as ZettleAuthImpl
        assertTrue(auth.getUserConfig() is Result.Success)
        // Clearing the tokens but not the stored configuration logs the user out. getUserConfig,
        // which succeeded a line earlier, must now fail with UnauthorizedException.
        auth.services.tokenRepository.clear()
        assertTrue((auth.getUserConfig() as Result.Failure).error is UnauthorizedException)
    }

    @Test
    fun `an exact token is narrowed to its scopes and kept, the plain one is the user's`() {
        SignInSteps.logIn(activity)
        val auth = ZalsaVelSDK.auth
        val scopes = arrayOf("READ:PAYMENT", "WRITE:PAYMENT")
        // With exact = false the user's plain token comes back. With exact = true a token narrowed
        // to these scopes comes back; it differs from the plain one, the same scopes in reverse
        // order give the same one, and an empty scope list without exact gives the plain token
        // again.
        val plain = auth.getAccessTokenOrNull(scopes, exact = false)
        val exact = auth.getAccessTokenOrNull(scopes, exact = true)
        assertNotEquals(plain, exact)
        assertEquals(exact, auth.getAccessTokenOrNull(scopes.reversedArray(), exact = true))
        assertEquals(plain, auth.getAccessTokenOrNull(emptyArray(), exact = false))
    }
}
