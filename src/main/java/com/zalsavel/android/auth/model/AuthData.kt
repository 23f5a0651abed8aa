package com.zalsavel.android.auth.model

/**
 * Tokens from the sign-in server. [expiresAt] is in epoch milliseconds; [scopes] are the granted
 * ones.
 */
class OAuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val scopes: Set<String>
) {
    val isExpired: Boolean
        get() = System.currentTimeMillis() >= expiresAt
}

/** What a finished login or verify gives: the new tokens and the user's configuration. */
class AuthData(val tokens: OAuthTokens, val userConfig: UserConfig)

class ServiceUrl(val url: String)

/** Where a named service of the back end answers for this user. */
class ServiceUrls(val current: ServiceUrl)
