package com.zalsavel.payments.android.ui

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.zalsavel.payments.android.sdk.ZalsaVelSDK

/** Tells the SDK when the app comes to the foreground and leaves it (observe ProcessLifecycleOwner). */
class SdkLifecycle(private val sdk: ZalsaVelSDK) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) = sdk.start()

    override fun onStop(owner: LifecycleOwner) = sdk.stop()
}
