/*
 * Names which kind of scan to run, classic or low energy.
 */
package com.zalsavel.payments.android.bluetooth

class ScannerSettings(val type: Type) {

    enum class Type {
        Classic,
        LowEnergy
    }
}
