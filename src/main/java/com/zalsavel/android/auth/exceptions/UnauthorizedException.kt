package com.zalsavel.android.auth.exceptions

/** No user is logged in, or the server no longer accepts the user's tokens. */
class UnauthorizedException(message: String? = null) : Exception(message)
