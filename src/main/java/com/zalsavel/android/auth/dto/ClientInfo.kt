package com.zalsavel.android.auth.dto

/** The app as the sign-in server knows it: its client id and the redirect URL it registered. */
class ClientInfo(val clientId: String, val redirectUrl: String)
