/*
 * How a bond ended; BondLock gives Failed on BOND_NONE or timeout.
 */
package com.zalsavel.payments.android.bluetooth

enum class BondResult {
    Bonded,
    Failed
}
