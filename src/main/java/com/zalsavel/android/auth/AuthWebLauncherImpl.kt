/*
 * Opens sign-in URIs either in a Chrome Custom Tab or in any app that handles ACTION_VIEW, and
 * warms up Chrome ahead of time. The plain browser is used when Chrome's Custom Tabs service is
 * not available or when launching the tab throws. warmUp binds to Chrome's Custom Tabs service and
 * keeps the connection in the shared connection field. Its callback runs once the service
 * connects, and each callback passed to warmUp here ends by unbinding that stored connection.
 * prepare uses this callback to ask Chrome to pre-load likely URLs, while construction triggers a
 * warm-up that only binds and unbinds.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import androidx.annotation.ColorInt
import androidx.annotation.VisibleForTesting
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsServiceConnection
import java.lang.ref.WeakReference

/**
 * Custom Tabs launcher
 *
 * @param context the application context is required
 * @param isCustomTabsSupported tells whether Custom Tabs can be used
 */
internal class AuthWebLauncherImpl(
    private val context: Context,
    private val isCustomTabsSupported: () -> Boolean = {
        // Custom Tabs are usable when Chrome provides the Custom Tabs service
        context.packageManager.resolveService(
            Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(CHROME_PACKAGE_NAME),
            0
        ) != null
    }
) : AuthWebLauncher {

    // Fallback when Custom Tabs are not supported or fail; whichever app handles ACTION_VIEW for
    // the uri opens it.
    private fun launchStandardBrowser(activity: Activity, uri: Uri) {
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .apply { data = uri }
        )
    }

    // Exceptions from unbinding, for example for a connection that is no longer bound, are
    // swallowed so a warm-up callback does not fail during cleanup.
    private fun unbindService(connection: ServiceConnection) {
        try {
            context.unbindService(connection)
        } catch (ignored: Exception) {
        }
    }

    @SuppressWarnings("MissingPermission")
    override fun launchContainerActivity(activity: Activity, uri: Uri, taskId: String, @ColorInt toolbarColor: Int) {
        // Starts OAuthActivity with the uri, toolbar color and task id packed by its intent
        // factory, instead of going straight to a browser.
        activity.startActivity(OAuthActivity.intent(activity, uri, toolbarColor, taskId))
    }

    @SuppressWarnings("MissingPermission")
    internal fun launchCustomTab(activity: Activity, uri: Uri, @ColorInt color: Int): Result<Boolean> {
        // Evaluated on every call, so the default check queries the package manager each time
        // rather than once at construction.
        val supported = isCustomTabsSupported.invoke()
        if (supported) {
            CustomTabsIntent.Builder()
                .setToolbarColor(color)
                .build()
                .apply {
                    // The uri travels as the intent data, and the activity's onActivityResult
                    // later receives request code 1 for this launch.
                    intent.data = uri
                }
                .also { customTabsIntent ->
                    activity.startActivityForResult(customTabsIntent.intent, 1)
                }
        } else {
            launchStandardBrowser(activity, uri)
        }

        // Holds true when a Custom Tab was started and false when the plain browser was used
        // instead.
        return supported.asResult()
    }

    @SuppressWarnings("MissingPermission")
    override fun launchInBrowser(
        activity: Activity,
        uri: Uri,
        @ColorInt toolbarColor: Int
    ): Result<Boolean> {
        // Any exception from the Custom Tab path falls back to the plain browser, reported as
        // false; if that also throws, the second exception is returned as the failure.
        return try {
            launchCustomTab(activity, uri, toolbarColor)
        } catch (e: Exception) {
            try {
                launchStandardBrowser(activity, uri)
                false.asResult()
            } catch (e2: Exception) {
                e2.asResult()
            }
        }
    }

    override fun prepare(vararg uris: Uri?) {
        warmUp { customTabsClient ->
            if (uris.isNotEmpty()) {
                // Example: for uris (a, b, c), a is passed as the most likely URL and b and c go
                // as bundles under KEY_URL; a single uri sends null for the extras.
                val otherLikelyBundles = if (uris.size > 1) {
                    uris.asList().subList(1, uris.size).map {
                        Bundle().apply {
                            putParcelable(CustomTabsService.KEY_URL, it)
                        }
                    }
                } else {
                    null
                }

                // newSession can return null, in which case nothing is pre-loaded, but the service
                // is still unbound below.
                customTabsClient?.newSession(null)?.mayLaunchUrl(uris.first(), null, otherLikelyBundles)
            }

            connection?.get()?.let {
                unbindService(it)
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    internal fun warmUp(onWarmedUp: (client: CustomTabsClient?) -> Unit) {
        // Without Chrome's service nothing is bound and onWarmedUp is never called.
        if (!isCustomTabsSupported.invoke()) {
            return
        }

        connection = WeakReference(object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                // onWarmedUp unbinds the stored connection, so it must be this one and not a later
                // warmUp's.
                connection = WeakReference(this)
                client.warmup(0L)
                // Runs after warmup so the callback can open a session on a started browser before
                // it unbinds.
                onWarmedUp(client)
            }

            override fun onServiceDisconnected(name: ComponentName) {

                // Once the service disconnects, the field no longer points at the dead connection,
                // so later callbacks find nothing to unbind.
                connection?.clear()
                connection = null
            }
        })

        // Binding happens only while the weak reference still holds the newly created connection
        // object.
        connection?.get()
            ?.let {
                CustomTabsClient.bindCustomTabsService(
                    context,
                    CHROME_PACKAGE_NAME,
                    it
                )
            }
    }

    // Shared by warmUp, the connection's callbacks and the warm-up callbacks, which read it to
    // unbind; held only weakly.
    @VisibleForTesting
    internal var connection: WeakReference<CustomTabsServiceConnection>? = null

    // Runs after the null initializer of connection because it is declared below it; in the other
    // order that initializer would overwrite the connection this warm-up stores.
    init {
        warmUp {
            connection?.get()?.let {
                unbindService(it)
            }
        }
    }

    companion object {
        private const val CHROME_PACKAGE_NAME = "com.android.chrome"
    }
}
