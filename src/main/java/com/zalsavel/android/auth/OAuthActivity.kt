/*
 * Hands a sign-in task to the browser and back: the first resume with a task id opens the
 * authorize URI and stays beneath the browser, a later one passes the redirect to
 * AuthManager.onRedirect or cancels the task, and then the activity finishes.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.annotation.ColorInt

/**
 * Hosts a sign-in task: opens the authorize URI in a Custom Tab or the browser, then receives the
 * server's redirect to the app's callback URL (the manifest's intent-filter) and hands it to the
 * task. Coming back without a redirect cancels the task.
 */
class OAuthActivity : Activity() {

    private var browserOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        browserOpened = savedInstanceState?.getBoolean(BROWSER_OPENED) ?: false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onResume follows, so replacing the intent makes it read the redirect's data rather than
        // the launch intent's extras.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        val services = (ServiceLocator.get<ZettleAuth>() as? ZettleAuthImpl)?.services
        val redirect = intent.data
        val taskId = intent.getStringExtra(EXTRA_TASK_ID)
        when {
            redirect != null -> services?.authManager?.onRedirect(redirect)
            !browserOpened && services != null && taskId != null -> {
                browserOpened = true
                val uri = intent.getParcelableExtra<Uri>(EXTRA_URI)!!
                // On success the method returns before finish, so the activity stays under the
                // browser and the next resume decides the outcome.
                if (services.authWebLauncher.launchInBrowser(this, uri, intent.getIntExtra(EXTRA_COLOR, Color.WHITE)) is Result.Success) return
                services.authManager.cancel(taskId)
            }
            // A later resume without data means the user came back without a redirect; cancel acts
            // only while the task exists and is not yet redirected.
            taskId != null -> services?.authManager?.cancel(taskId)
        }
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(BROWSER_OPENED, browserOpened)
    }

    companion object {
        private const val EXTRA_URI = "OAuthActivity::uri"
        private const val EXTRA_COLOR = "OAuthActivity::toolbarColor"
        private const val EXTRA_TASK_ID = "OAuthActivity::taskId"
        private const val BROWSER_OPENED = "OAuthActivity::browserOpened"

        fun intent(context: Context, uri: Uri, @ColorInt toolbarColor: Int, taskId: String): Intent =
            Intent(context, OAuthActivity::class.java)
                .putExtra(EXTRA_URI, uri)
                .putExtra(EXTRA_COLOR, toolbarColor)
                .putExtra(EXTRA_TASK_ID, taskId)
    }
}
