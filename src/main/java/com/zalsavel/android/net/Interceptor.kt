package com.zalsavel.android.net

import java.io.IOException
import java.net.URISyntaxException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

/**
 * An interceptor is able to transform a request in-flight, replace the response it returns, or
 * retry the request.
 */
interface Interceptor {
    /**
     * Create a new response that the HTTP call should return. Implementation must return the value [Response] or
     * `null`.
     */
    @Throws(IOException::class, URISyntaxException::class, KeyManagementException::class,
            NoSuchAlgorithmException::class)
    /**
     * Null is an allowed result, so callers must handle a call that yields no response.
     */
    fun intercept(chain: Chain): Response<String>?

    /**
     *A representation of a chain of interceptors.
     */
    interface Chain {
        /**
         * A HTTP request.
         */
        val request: Request

        /**
         * Delegates to this chain to process [request].
         *
         * @param request Sent request.
         * @return Response to HTTP call.
         */
        @Throws(IOException::class, CloneNotSupportedException::class, URISyntaxException::class,
                KeyManagementException::class, NoSuchAlgorithmException::class)
        // Passes the request, possibly changed, to the rest of the chain. The interceptor may
        // return this result, which may be null, or replace it.
        fun proceed(request: Request): Response<String>?
    }
}
