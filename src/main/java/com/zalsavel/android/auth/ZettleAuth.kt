package com.zalsavel.android.auth

import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo

/**
 * Sign-in of the app's user: login and logout, tokens for the back end, the user's configuration
 * and the back end's service URLs. The async calls run on the auth executor and call back there.
 */
interface ZettleAuth {

    val isLoggedIn: Boolean

    val clientInfo: ClientInfo

    val isNativeLogin: Boolean

    /** [listener] gets the current state at once, then each change. */
    fun registerAuthStateUpdateListener(listener: (AuthState) -> Unit)

    fun unregisterAuthStateUpdateListener(listener: (AuthState?) -> Unit)

    fun login(loginSpec: LoginSpec, onResult: (Result<AuthData>) -> Unit)

    fun verify(verifySpec: VerifySpec, onResult: (Result<AuthData>) -> Unit)

    fun registerRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit)

    fun unregisterRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo?) -> Unit)

    fun logout()

    fun syncUserConfig(onResult: (Result<out UserConfig>) -> Unit, force: Boolean)

    fun getUserConfig(): Result<UserConfig>

    fun registerUserConfigUpdateListener(listener: (UserConfig) -> Unit)

    fun unregisterUserConfigUpdateListener(listener: (UserConfig?) -> Unit)

    /**
     * A token that covers [scopes]; with [exact], one granted for exactly those scopes. Null when
     * no user is logged in or the server gives none. Blocking.
     */
    fun getAccessTokenOrNull(scopes: Array<String>, exact: Boolean): String?

    fun getAccessTokenOrNullAsync(scopes: Array<String>, exact: Boolean, onComplete: (accessToken: String?) -> Unit)

    fun refreshAccessTokenAsync(onComplete: (Result<OAuthTokens>) -> Unit)

    fun refreshAccessToken(): Result<OAuthTokens>

    fun getServiceUrls(service: String): Result<ServiceUrls>

    fun getOneTimeTokenAsync(onResult: (Result<out String>) -> Unit)

    fun getOneTimeToken(): Result<String>

    fun getUserConfigAsync(onResult: (Result<out UserConfig>) -> Unit)

    fun getServiceUrlsAsync(service: String, onComplete: (Result<out ServiceUrls>) -> Unit)

    fun getRefreshTokenOrNull(): String?

    fun getRefreshTokenOrNullAsync(onComplete: (String?) -> Unit)

    fun initSync()
}

/** Logs out on the executor, off the thread that found the refresh token invalidated. */
internal fun ZettleAuthImpl.logoutAsync() = services.executor.execute { logout() }

sealed class AuthState {
    object LoggedIn : AuthState()
    object LoggedOut : AuthState()
}
