/*
 * Checks three request pieces: FormUrlEncodedBody, Headers together with Request.withHeader, and
 * JsonBody. Each body is read back from its inputStream as UTF-8 and compared with the exact
 * encoded text, next to its content type.
 */
package com.zalsavel.android.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The request pieces the auth's HTTP calls are made of. */
class NetRulesTest {

    @Test
    fun `form fields are encoded in first-added order, a repeated name replaces its value`() {
        val body = FormUrlEncodedBody.Builder()
            .field { name = "b"; value = 1 }
            .field { name = "a b"; value = "x&y=ü" }
            .field { name = "n"; value = null }
            .field { name = "b"; value = 2 }
            .build()
        // b keeps its first place but takes its later value 2. The space becomes +, while &, = and
        // ü are percent-encoded, ü as its two UTF-8 bytes. A null value is written as the text
        // null.
        assertEquals("b=2&a+b=x%26y%3D%C3%BC&n=null", body.inputStream.readBytes().toString(Charsets.UTF_8))
        assertEquals(ContentType.FORM_URL_ENCODED, body.contentType)
        // A builder with no fields gives an empty body rather than an error.
        assertEquals("", FormUrlEncodedBody.Builder().build().inputStream.readBytes().toString(Charsets.UTF_8))
    }

    @Test
    fun `headers are added and found whatever the case of the name`() {
        val headers = Headers()
        headers.header { name = "Accept"; value = "a" }
        headers.header { name = "ACCEPT"; value = "b" }
        // Values whose names differ only in case collect under the first spelling, in the order
        // they were added.
        assertEquals(listOf("a", "b"), headers["accept"])
        assertEquals(setOf("Accept"), headers.keys)
        assertTrue(headers.containsKey("aCCEPT"))
        // Unlike get and containsKey, getOrDefault with the lower-case spelling returns the
        // default it is given, empty here.
        assertEquals(emptyList<String>(), headers.getOrDefault("accept", mutableListOf()))
        val request = Request("GET", "http://localhost/", headers).withHeader("accept", "c")
        // withHeader leaves only the new value, under the spelling passed to it, in place of every
        // spelling already present.
        assertEquals(mapOf("accept" to listOf("c")), request.headers)
    }

    @Test
    fun `a JSON body needs an entity`() {
        // A builder without an entity throws IllegalArgumentException. With an entity, quotes
        // inside strings are escaped and lists become JSON arrays.
        assertThrows(IllegalArgumentException::class.java) { JsonBody.Builder().build() }
        val body = JsonBody.Builder().entity(mapOf("id" to "a\"b", "n" to listOf(1, true))).build()
        assertEquals("""{"id":"a\"b","n":[1,true]}""", body.inputStream.readBytes().toString(Charsets.UTF_8))
        assertEquals(ContentType.APPLICATION_JSON, body.contentType)
    }
}
