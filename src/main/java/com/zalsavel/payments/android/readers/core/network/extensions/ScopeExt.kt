package com.zalsavel.payments.android.readers.core.network.extensions

import com.zalsavel.android.commons.network.Scope

/** The sign-in server's scopes a token for this scope must carry. */
fun Scope.toAuthScopes(): Array<String> = when (this) {
    Scope.Payment -> arrayOf("READ:PAYMENT", "WRITE:PAYMENT")
}
