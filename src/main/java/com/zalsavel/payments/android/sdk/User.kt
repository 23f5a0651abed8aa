package com.zalsavel.payments.android.sdk

import android.app.Activity
import android.util.Log
import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.LoginSpec
import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State

/** The app's user: signs in through the browser, signs out, and tells whether signed in. */
interface User {

    val state: State<AuthState>

    /** Opens the sign-in pages from [activity]; [state] becomes LoggedIn once the user has consented. */
    fun login(activity: Activity)

    fun logout()

    sealed class AuthState {
        object LoggedIn : AuthState()
        object LoggedOut : AuthState()
    }
}

/** Follows the auth-state of the [ZettleAuth] last attached. */
internal class UserImpl : User {

    override val state = MutableState.create<User.AuthState>(User.AuthState.LoggedOut)

    private var auth: ZettleAuth? = null

    private val listener: (AuthState?) -> Unit = { authState ->
        state.update { if (authState == AuthState.LoggedIn) User.AuthState.LoggedIn else User.AuthState.LoggedOut }
    }

    @Synchronized
    fun attach(auth: ZettleAuth) {
        this.auth?.unregisterAuthStateUpdateListener(listener)
        this.auth = auth
        auth.registerAuthStateUpdateListener(listener)
    }

    override fun login(activity: Activity) = auth().login(LoginSpec(activity)) {
        if (it is Result.Failure) Log.w("ZalsaVelSDK", "Login ended without a user", it.error)
    }

    override fun logout() = auth().logout()

    private fun auth() = checkNotNull(auth) { "ZalsaVelSDK.init has not been called" }
}
