package com.zalsavel.payments.android.sdk

import android.content.Context
import com.zalsavel.android.auth.AuthConfiguration
import com.zalsavel.android.auth.AuthWebLauncherImpl
import com.zalsavel.android.auth.ZettleAuth
import com.zalsavel.android.auth.ZettleAuthImpl
import com.zalsavel.android.auth.ZettleAuthServices
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.bluetooth.BluetoothController
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.models.payment.TransactionsManager
import com.zalsavel.payments.android.readers.core.CardReaders
import com.zalsavel.payments.android.sdk.network.backendClient
import com.zalsavel.payments.android.ui.R

/**
 * The card payment SDK. Java reaches it as `ZalsaVelSDK.Instance`. [init] comes first; the
 * back end is at the URL of the string resource zalsavel_backend_url.
 */
abstract class ZalsaVelSDK internal constructor() {

    abstract val user: User

    /** Sets the SDK up for the app's [clientId] and [redirectUrl]; again with the same ones, it does nothing. */
    abstract fun init(context: Context, clientId: String, redirectUrl: String)

    /** The app came to the foreground (SdkLifecycle). */
    internal abstract fun start()

    /** The app went to the background (SdkLifecycle). */
    internal abstract fun stop()

    companion object Instance : ZalsaVelSDK() {

        private val userImpl = UserImpl()
        private var initialisedWith: List<Any>? = null
        @Volatile
        private var current: ZettleAuth? = null
        @Volatile
        private var bluetooth: BluetoothController? = null
        @Volatile
        private var payments: TransactionsManager? = null

        override val user: User
            get() = userImpl

        /** The sign-in, for the SDK's back-end clients. */
        internal val auth: ZettleAuth
            get() = checkNotNull(current) { "ZalsaVelSDK.init has not been called" }

        /** Runs the card payments, on the connected reader and authorised by the back end. */
        val transactionsManager: TransactionsManager
            get() = checkNotNull(payments) { "ZalsaVelSDK.init has not been called" }

        @Synchronized
        override fun init(context: Context, clientId: String, redirectUrl: String) {
            val app = context.applicationContext
            val arguments = listOf(app, clientId, redirectUrl)
            if (arguments == initialisedWith) return
            val services = ZettleAuthServices.create(
                app,
                AuthConfiguration(app.getString(R.string.zalsavel_backend_url)),
                ClientInfo(clientId, redirectUrl),
                AuthWebLauncherImpl(app)
            )
            val auth = ZettleAuthImpl(services)
            bluetooth = Bluetooth.create(app)
            payments = TransactionsManager(CardReaders.get(app), backendClient(auth, AppInfo.create(app), Scope.Payment))
            current = auth
            initialisedWith = arguments
            userImpl.attach(auth)
        }

        override fun start() {
            bluetooth?.start()
        }

        override fun stop() {
            bluetooth?.stop()
        }
    }
}
