package com.zalsavel.payments.android.sdk.network

import android.app.Activity
import com.sun.net.httpserver.HttpServer
import com.zalsavel.android.auth.SignInSteps
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.readers.core.network.extensions.toAuthScopes
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Back-end client: the SDK's back-end client against a service it finds through the stand-in's service URLs. */
@RunWith(RobolectricTestRunner::class)
class BackendClientTest {

    private val backend = SignInSteps.backend()
    /**
     * The server's handler thread appends while the test thread reads and clears, so a
     * copy-on-write list is used.
     */
    private val seen = CopyOnWriteArrayList<List<String?>>()
    /**
     * Port 0 lets the system pick a free port, which `base` reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // /once refuses the first request it sees, /deny every one; others are answered.
        createContext("/") { ex ->
            val path = ex.requestURI.toString()
            seen += listOf(path, ex.requestHeaders.getFirst("Authorization"), ex.requestHeaders.getFirst("Accept"), ex.requestHeaders.getFirst("User-Agent"))
            // `&&` binds tighter than `||`, and the count includes the entry just added: the first
            // /once request counts 1 and is refused, a second identical one counts 2 and gets 200.
            val refused = path.startsWith("/deny") || path.startsWith("/once") && seen.count { it[0] == path } == 1
            // A length of -1 sends the status with no body.
            ex.sendResponseHeaders(if (refused) 401 else 200, -1)
            ex.close()
        }
        start()
    }
    private val base = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun `requests carry the scope's token, go to the service URL, get the SDK's headers, and retry a 401 once with a refreshed token`() {
        SignInSteps.logIn(Robolectric.buildActivity(Activity::class.java).setup().get())
        val auth = ZalsaVelSDK.auth
        backend.services["svc-test"] = "$base/"
        val client = backendClient(auth, AppInfo("templeapp-test/1"), Scope.Payment)
        fun code(url: String) = client.newCall(
            Request.Builder().url(url).header("Accept", "text/plain").header("User-Agent", "other").build()
        ).execute().use { it.code }
        // Read before any request, so it is the token the first attempt carries.
        val exact = "Bearer " + auth.getAccessTokenOrNull(Scope.Payment.toAuthScopes(), exact = true)

        assertEquals(200, code("https://svc-test/once?q=1"))
        // After the retry, the token held with no scopes and exact = false must differ from the
        // first one, which shows the 401 led to a refresh.
        val refreshed = "Bearer " + auth.getAccessTokenOrNull(emptyArray(), exact = false)
        assertNotEquals(exact, refreshed)
        assertEquals(
            listOf(listOf("/once?q=1", exact, "application/json", "templeapp-test/1"), listOf("/once?q=1", refreshed, "application/json", "templeapp-test/1")),
            seen
        )

        seen.clear()
        assertEquals(401, code("https://svc-test/deny"))
        // One request plus one retry: the second 401 goes back to the caller with no further
        // retry.
        assertEquals(2, seen.size)

        // A host that names no service goes out as it is.
        seen.clear()
        assertEquals(200, code("$base/plain"))
        assertEquals("/plain", seen.single()[0])
    }
}
