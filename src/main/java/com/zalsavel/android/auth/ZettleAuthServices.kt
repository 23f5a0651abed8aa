package com.zalsavel.android.auth

import android.content.Context
import com.zalsavel.android.auth.dto.ClientInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The services [ZettleAuthImpl] runs on. [create] builds them for one client of the sign-in
 * server at [AuthConfiguration.baseUrl].
 */
internal class ZettleAuthServices(
    val configuration: AuthConfiguration,
    val clientDataProvider: ClientDataProvider,
    val executor: AuthExecutor,
    val tokenRepository: TokenRepository,
    val tokenManager: TokenManager,
    val userConfigRepository: UserConfigRepository,
    val clientServicesRepository: ClientServicesRepository,
    val oAuthUriManager: OAuthUriManager,
    val authWebLauncher: AuthWebLauncher,
    val authManager: AuthManager,
    val syncManager: SyncManager
) {
    companion object {
        /** Tokens and the user's configuration are kept in preferences of their own per client id. */
        fun create(
            context: Context,
            configuration: AuthConfiguration,
            clientInfo: ClientInfo,
            authWebLauncher: AuthWebLauncher = AuthWebLauncherImpl(context.applicationContext)
        ): ZettleAuthServices {
            val preferences = context.getSharedPreferences("zettle-auth-${clientInfo.clientId}", Context.MODE_PRIVATE)
            val client = ClientDataProvider(clientInfo)
            val executor = AuthExecutor()
            val tokenRepository = TokenRepository(preferences)
            val tokenManager = TokenManager(configuration, client, tokenRepository)
            val http = tokenManager.authorized
            val userConfigRepository = UserConfigRepository(configuration, http, preferences)
            val servicesRepository = ClientServicesRepository(configuration, http)
            val uriManager = OAuthUriManager(configuration, client)
            val authManager = AuthManager(
                tokenRepository, tokenManager, userConfigRepository, servicesRepository, uriManager, authWebLauncher, executor
            )
            return ZettleAuthServices(
                configuration, client, executor, tokenRepository, tokenManager, userConfigRepository,
                servicesRepository, uriManager, authWebLauncher, authManager, SyncManager(authManager, userConfigRepository)
            )
        }
    }
}

/** [baseUrl] is the sign-in server's, ending in "/"; with [autoInitSync], construction calls initSync. */
internal class AuthConfiguration(val baseUrl: String, val autoInitSync: Boolean = true)

internal class ClientDataProvider(val clientInfo: ClientInfo)

/** Runs auth work off the caller's thread, one task at a time; the callbacks run on that thread. */
internal class AuthExecutor {

    private val executor = Executors.newSingleThreadExecutor { Thread(it, "zettle-auth").apply { isDaemon = true } }

    fun <T> execute(task: () -> T, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit = {}) {
        executor.execute { runCatching(task).fold(onSuccess, onError) }
    }

    fun execute(block: () -> Unit) = executor.execute(block)
}

/** Instances that others look up by type, e.g. [OAuthActivity] finding the [ZettleAuth]. */
internal object ServiceLocator {

    val services: MutableMap<Class<*>, MutableList<ServiceInfo>> = ConcurrentHashMap()

    inline fun <reified T> get(): T? = services[T::class.java]?.firstOrNull()?.service as? T
}

internal class ServiceInfo(val priority: Int, val service: Any)
