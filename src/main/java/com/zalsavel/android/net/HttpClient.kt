package com.zalsavel.android.net

import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs a [Request] through its [interceptors], in order, and then over HttpURLConnection.
 * Redirects are not followed; a response of any status is returned, a connection failure throws
 * IOException.
 */
class HttpClient(private val interceptors: List<Interceptor> = emptyList()) {

    fun execute(request: Request): Response<String>? = RealChain(0, request).proceed(request)

    private inner class RealChain(private val index: Int, override val request: Request) : Interceptor.Chain {
        override fun proceed(request: Request): Response<String>? =
            if (index < interceptors.size) interceptors[index].intercept(RealChain(index + 1, request))
            else send(request)
    }

    private fun send(request: Request): Response<String> {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.requestMethod = request.method
            request.headers.forEach { (name, values) -> values.forEach { connection.addRequestProperty(name, it) } }
            request.body?.let { body ->
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", body.contentType.mimeType)
                // A retried request sends its body again: byte-array bodies are rewound first.
                val input = body.inputStream.apply { if (markSupported()) reset() }
                connection.outputStream.use { input.copyTo(it) }
            }
            val code = connection.responseCode
            val headers = Headers()
            connection.headerFields.forEach { (name, values) -> if (name != null) headers[name] = values.toMutableList() }
            val text = (if (code >= 400) connection.errorStream else connection.inputStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
            return Response(code, headers, text)
        } finally {
            connection.disconnect()
        }
    }
}
