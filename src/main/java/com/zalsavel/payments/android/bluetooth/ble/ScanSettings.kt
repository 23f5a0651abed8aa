package com.zalsavel.payments.android.bluetooth.ble

import android.bluetooth.le.ScanSettings
import com.zalsavel.android.commons.util.AndroidVersion
import com.zalsavel.android.commons.util.PlatformInfo

/**
 * LE scan settings for finding a reader the user is holding: fast scanning, and from Marshmallow on
 * every advertisement reported as soon as it is seen.
 */
fun createScanSettings(info: PlatformInfo): ScanSettings = ScanSettings.Builder()
    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
    .apply {
        if (info.isVersionAtLeast(AndroidVersion.Marshmallow)) {
            setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
        }
    }
    .build()
