/*
 * Implements the ZettleAuth facade by forwarding each call to a component in services. The auth
 * manager handles login, verify, logout and auth state, and the token manager handles tokens. The
 * user config and client services repositories handle configuration and URLs. The Async variants
 * run the same work on services.executor. They pass the result to a success callback and, where an
 * error handler is given, turn the error into a failed Result or null. Construction registers the
 * instance in ServiceLocator and calls logoutAsync whenever the token manager reports an
 * invalidated refresh token. It also runs initSync when the configuration asks for it.
 */
package com.zalsavel.android.auth

import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo

/**
 * services must be fully built before construction, since the init block uses the token manager,
 * configuration, sync manager and executor immediately.
 */
internal class ZettleAuthImpl(
    internal val services: ZettleAuthServices
) : ZettleAuth {
    /**
     * Constructs a [ZettleAuth] instance.
     *
     * @param services an instance of [com.zalsavel.android.auth.ZettleAuthServices]
     */
    init {
        this.registerInServiceLocator()

        // Registered once per instance during construction; each invalidation reported afterwards
        // triggers an asynchronous logout.
        services.tokenManager.addOnRefreshTokenInvalidatedListener {
            logoutAsync()
        }

        // With autoInitSync off, the caller must call initSync itself to schedule syncing and warm
        // up browser sessions.
        if (services.configuration.autoInitSync) {
            initSync()
        }
    }

    override val isLoggedIn: Boolean
        get() = services.authManager.isLoggedIn

    override val clientInfo: ClientInfo
        get() = services.clientDataProvider.clientInfo

    override val isNativeLogin: Boolean
        get() = services.tokenRepository.isNativeLogin

    override fun registerAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        services.authManager.registerAuthStateUpdateListener(listener)
    }

    override fun unregisterAuthStateUpdateListener(listener: (AuthState?) -> Unit) {
        services.authManager.unregisterAuthStateUpdateListener(listener)
    }

    override fun login(loginSpec: LoginSpec, onResult: (Result<AuthData>) -> Unit) {
        // The listener is attached to the task returned by startAuthTask, so the outcome arrives
        // through onResult rather than as a return value.
        services.authManager.startAuthTask(loginSpec).registerResultListener(onResult)
    }

    override fun verify(verifySpec: VerifySpec, onResult: (Result<AuthData>) -> Unit) {
        // Same flow as login, started from a VerifySpec.
        services.authManager.startAuthTask(verifySpec).registerResultListener(onResult)
    }

    override fun registerRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit) {
        services.authManager.registerRestoredAuthTaskResultListener(onResult)
    }

    override fun unregisterRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo?) -> Unit) {
        services.authManager.unregisterRestoredAuthTaskResultListener(onResult)
    }

    override fun logout() {
        services.authManager.logout()
    }

    override fun syncUserConfig(onResult: (Result<out UserConfig>) -> Unit, force: Boolean) {
        // The first lambda is the work, the second receives its Result, and the third wraps a
        // thrown error with asResult so errors also reach onResult as a Result.
        services.executor.execute(
            { services.userConfigRepository.syncUserConfig(force) },
            { onResult(it) },
            { onResult(it.asResult()) }
        )
    }

    @Suppress("UNCHECKED_CAST")
    override fun getUserConfig(): Result<UserConfig> {
        // Logged-out callers get UnauthorizedException as a failed Result without the repository
        // being read; the cast narrows the repository's result type to Result<UserConfig>.
        return when {
            isLoggedIn -> services.userConfigRepository.userConfig as Result<UserConfig>
            else -> UnauthorizedException().asResult()
        }
    }

    override fun registerUserConfigUpdateListener(listener: (UserConfig) -> Unit) {
        services.userConfigRepository.registerUserConfigUpdateListener(listener)
    }

    override fun unregisterUserConfigUpdateListener(listener: (UserConfig?) -> Unit) {
        services.userConfigRepository.unregisterUserConfigUpdateListener(listener)
    }

    override fun getAccessTokenOrNull(scopes: Array<String>, exact: Boolean): String? {
        return when {
            // Each branch receives a copy of scopes, so the token manager cannot change the
            // caller's array; exact selects getExactAccessToken, otherwise getAccessToken is used.
            exact -> services.tokenManager.getExactAccessToken(scopes.copyOf())
            else -> services.tokenManager.getAccessToken(scopes.copyOf())
        }
    }

    override fun getAccessTokenOrNullAsync(
        scopes: Array<String>,
        exact: Boolean,
        onComplete: (accessToken: String?) -> Unit
    ) {
        // An error on the executor is reported as a null token, the same as having no token.
        services.executor.execute(
            {
                getAccessTokenOrNull(scopes.copyOf(), exact)
            },
            { onComplete(it) },
            { onComplete(null) }
        )
    }

    override fun refreshAccessTokenAsync(onComplete: (Result<OAuthTokens>) -> Unit) {
        // No error handler is passed here, unlike the other Async methods in this class.
        services.executor.execute(
            {
                refreshAccessToken()
            },
            { onComplete(it) }
        )
    }

    /**
     * Runs on the calling thread; refreshAccessTokenAsync moves the same call onto the executor.
     */
    override fun refreshAccessToken() = services.tokenManager.refreshAccessToken()

    override fun getServiceUrls(service: String): Result<ServiceUrls> {
        return services.clientServicesRepository.getServiceUrl(service)
    }

    override fun getOneTimeTokenAsync(onResult: (Result<out String>) -> Unit) {
        // The token manager's getOneTimeToken is passed by reference and run on the executor;
        // errors become a failed Result.
        services.executor.execute(
            services.tokenManager::getOneTimeToken,
            onResult,
            { onResult(it.asResult()) }
        )
    }

    override fun getOneTimeToken(): Result<String> {
        return services.tokenManager.getOneTimeToken()
    }

    override fun getUserConfigAsync(onResult: (Result<out UserConfig>) -> Unit) {
        // Reads userConfig on the executor without the isLoggedIn check that getUserConfig
        // applies.
        services.executor.execute(
            services.userConfigRepository::userConfig,
            onResult,
            { onResult(it.asResult()) }
        )
    }

    override fun getServiceUrlsAsync(service: String, onComplete: (Result<out ServiceUrls>) -> Unit) {
        services.executor.execute(
            {
                getServiceUrls(service)
            },
            onComplete,
            { onComplete(it.asResult()) }
        )
    }

    override fun getRefreshTokenOrNull(): String? {
        return services.tokenManager.refreshToken
    }

    override fun getRefreshTokenOrNullAsync(onComplete: (String?) -> Unit) {
        // Errors are reported as null, the same as a missing refresh token.
        services.executor.execute(
            {
                getRefreshTokenOrNull()
            },
            { onComplete(it) },
            { onComplete(null) }
        )
    }

    private fun registerInServiceLocator() {
        // Keyed by the interface class, so lookups by ZettleAuth find this implementation.
        val key = ZettleAuth::class.java
        // Replaces any earlier registration of ZettleAuth with this instance
        ServiceLocator.services.remove(key)
        // After the remove above the key is absent, so a fresh list is created and ends up holding
        // only this ServiceInfo.
        val info = ServiceInfo(0, this)
        if (!ServiceLocator.services.containsKey(key)) {
            ServiceLocator.services[key] = ArrayList()
        }
        ServiceLocator.services[key]?.add(info)
    }

    /**
     * Schedules a sync and prepares the browser sessions
     */
    override fun initSync() {
        // The sync is scheduled first; browser preparation after it only queues work on the
        // executor.
        services.syncManager.scheduleSync()

        prepareBrowserSessions()
    }

    private fun prepareBrowserSessions() {
        services.executor.execute {
            // Example: takes the first two OAuthUriType constants in declaration order and builds
            // an all-scopes OAuth URI for each, dropping any that fail. If both fail, prepare
            // receives no URIs and only binds and unbinds Chrome's service.
            OAuthUriType.values()
                .take(2)
                .map {
                    services.oAuthUriManager.createOAuthUri(
                        OAuthUriSpec.Builder()
                            .addScopes(ALL_SCOPES)
                            .setType(it)
                            .build()
                    ).getOrNull()
                }
                .filterNotNull()
                .toTypedArray()
                .let {
                    // The first surviving URI becomes the one Chrome is told is most likely, and
                    // the second goes as an extra likely URL.
                    services.authWebLauncher.prepare(*it)
                }
        }
    }

}
