package com.zalsavel.payments.android.bluetooth

class ScannerSettings(val type: Type) {

    /** BluetoothImpl.scan picks the scanner by position: classic first, then low energy. */
    enum class Type {
        Classic,
        LowEnergy
    }
}
