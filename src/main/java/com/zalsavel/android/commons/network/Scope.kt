package com.zalsavel.android.commons.network

/** What a back-end client's calls need the user's token for; its requests carry it as an OkHttp tag. */
enum class Scope {
    Payment
}
