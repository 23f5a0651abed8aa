package com.zalsavel.android.auth

import android.net.Uri
import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the sign-in tasks and tells the auth state. A task opens the authorize URI through the
 * [AuthWebLauncher]; [onRedirect] gets the server's answer, whose code is exchanged for tokens
 * before the user's configuration is read. A redirect for a task this process no longer holds
 * (it was restarted meanwhile) goes to the restored-task listeners.
 */
internal class AuthManager(
    private val tokenRepository: TokenRepository,
    private val tokenManager: TokenManager,
    private val userConfigRepository: UserConfigRepository,
    private val clientServicesRepository: ClientServicesRepository,
    private val uriManager: OAuthUriManager,
    private val webLauncher: AuthWebLauncher,
    private val executor: AuthExecutor
) {
    private val stateListeners = CopyOnWriteArrayList<(AuthState) -> Unit>()
    private val restoredListeners = CopyOnWriteArrayList<(RestoredAuthTaskResultInfo) -> Unit>()
    private val tasks = ConcurrentHashMap<String, AuthTask>()

    val isLoggedIn: Boolean
        get() = tokenRepository.tokens != null

    fun registerAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        stateListeners += listener
        listener(if (isLoggedIn) AuthState.LoggedIn else AuthState.LoggedOut)
    }

    fun unregisterAuthStateUpdateListener(listener: (AuthState?) -> Unit) {
        stateListeners -= listener
    }

    fun registerRestoredAuthTaskResultListener(listener: (RestoredAuthTaskResultInfo) -> Unit) {
        restoredListeners += listener
    }

    fun unregisterRestoredAuthTaskResultListener(listener: (RestoredAuthTaskResultInfo?) -> Unit) {
        restoredListeners -= listener
    }

    fun startAuthTask(spec: AuthSpec): AuthTask {
        val task = AuthTask(UUID.randomUUID().toString())
        tasks[task.id] = task
        tokenRepository.pendingTaskId = task.id
        try {
            val uri = uriManager.createOAuthUri(
                OAuthUriSpec.Builder().addScopes(ALL_SCOPES).setType(spec.type).setState(task.id).build()
            ).getOrThrow()
            webLauncher.launchContainerActivity(spec.activity, uri, task.id, spec.toolbarColor)
        } catch (e: Exception) {
            finish(task.id, e.asResult())
        }
        return task
    }

    /** The redirect to the app's callback URL: a code for the task named by `state`, or an error. */
    fun onRedirect(uri: Uri) {
        val taskId = uri.getQueryParameter("state") ?: return
        val task = tasks[taskId]
        if (task == null && taskId != tokenRepository.pendingTaskId) return
        task?.redirected = true
        val code = uri.getQueryParameter("code")
            ?: return finish(taskId, UnauthorizedException(uri.getQueryParameter("error") ?: "No code").asResult())
        executor.execute({ login(code) }, { finish(taskId, it) }, { finish(taskId, it.asResult()) })
    }

    /** The user came back from the sign-in pages without a redirect. */
    fun cancel(taskId: String) {
        if (tasks[taskId]?.redirected == false) finish(taskId, CancellationException("Sign-in left").asResult())
    }

    fun logout() {
        tokenRepository.clear()
        tokenManager.clear()
        userConfigRepository.clear()
        clientServicesRepository.clear()
        stateListeners.forEach { it(AuthState.LoggedOut) }
    }

    private fun login(code: String): Result<AuthData> {
        val tokens = tokenManager.exchangeCode(code).getOrThrow()
        val config = userConfigRepository.syncUserConfig(force = true).getOrNull()
            ?: return UnauthorizedException("No user configuration").asResult<AuthData>().also { logout() }
        stateListeners.forEach { it(AuthState.LoggedIn) }
        return AuthData(tokens, config).asResult()
    }

    private fun finish(taskId: String, result: Result<AuthData>) {
        val restored = taskId == tokenRepository.pendingTaskId
        if (restored) tokenRepository.pendingTaskId = null
        val task = tasks.remove(taskId)
        when {
            task != null -> task.finish(result)
            restored -> restoredListeners.forEach { it(RestoredAuthTaskResultInfo(taskId, result)) }
        }
    }
}

/** A login or verify under way. Its result reaches each listener, also one registered after the end. */
internal class AuthTask(val id: String) {

    @Volatile
    var redirected = false

    private val listeners = mutableListOf<(Result<AuthData>) -> Unit>()
    private var result: Result<AuthData>? = null

    fun registerResultListener(listener: (Result<AuthData>) -> Unit) {
        val ended = synchronized(this) { result.also { if (it == null) listeners += listener } }
        ended?.let(listener)
    }

    fun finish(result: Result<AuthData>) {
        val waiting = synchronized(this) {
            this.result = result
            listeners.toList().also { listeners.clear() }
        }
        waiting.forEach { it(result) }
    }
}
