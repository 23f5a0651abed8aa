/*
 * Collects named fields through a DSL, then URL-encodes each name and value as UTF-8 and joins
 * them as name=value pairs separated by &, stored as an in-memory stream tagged as form content.
 */
package com.zalsavel.android.net

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URLEncoder

/**
 * [RequestBody] containing fields formatted in the application/x-www-form-urlencoded form.
 **/
class FormUrlEncodedBody private constructor(override val inputStream: InputStream,
                                             override val contentType: ContentType) : RequestBody {

    @RequestDsl
    class Builder : RequestBody.Builder {

        private val fields = LinkedHashMap<String, Any?>()

        fun field(block: Field.Builder.() -> Unit): Builder {
            val field = with(Field.Builder()) {
                block()
                build()
            }
            // A repeated name overwrites the earlier value but keeps its first position, since the
            // map keeps insertion order.
            fields[field.name] = field.value
            return this
        }

        override fun build(): FormUrlEncodedBody {
            // A null value is written as the text null, so the pair becomes a=null.
            val bodyBytes = fields.entries.joinToString(separator = "&")
            { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8") }.toByteArray()
            return FormUrlEncodedBody(ByteArrayInputStream(bodyBytes), ContentType.FORM_URL_ENCODED)
        }
    }
}
