package com.zalsavel.android.net

import java.io.InputStream

@DslMarker
annotation class RequestDsl

enum class ContentType(val mimeType: String) {
    FORM_URL_ENCODED("application/x-www-form-urlencoded"),
    APPLICATION_JSON("application/json")
}

/**
 * The body of a [Request]: its bytes and their content type.
 */
interface RequestBody {

    val inputStream: InputStream

    val contentType: ContentType

    interface Builder {
        fun build(): RequestBody
    }
}

class Field(val name: String, val value: Any?) {

    @RequestDsl
    class Builder {
        var name: String? = null
        var value: Any? = null

        fun build() = Field(requireNotNull(name) { "A field needs a name" }, value)
    }
}

class Header(val name: String, val value: String) {

    @RequestDsl
    class Builder {
        var name: String? = null
        var value: String? = null

        fun build() = Header(requireNotNull(name) { "A header needs a name" }, value.orEmpty())
    }
}

/**
 * An HTTP request. [url] is absolute; [headers] are sent as they are, the body's content type
 * goes with [body].
 */
class Request(
    val method: String,
    val url: String,
    val headers: Headers = Headers(),
    val body: RequestBody? = null
) {
    /** A copy of this request that carries [headerName]: [headerValue] in place of any such header. */
    fun withHeader(headerName: String, headerValue: String): Request {
        val copy = Headers()
        headers.filterKeys { !it.equals(headerName, ignoreCase = true) }.forEach { (k, v) -> copy[k] = v.toMutableList() }
        copy.header { name = headerName; value = headerValue }
        return Request(method, url, copy, body)
    }
}

class Response<T>(val code: Int, val headers: Headers, val body: T?) {

    val isSuccessful: Boolean
        get() = code in 200..299
}
