/*
 * Serializes an entity with JsonSerializer and holds the result as an in-memory byte stream tagged
 * with the JSON content type.
 */
package com.zalsavel.android.net

import com.zalsavel.android.serialization.JsonSerializer
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Provides content in JSON format.
 */
class JsonBody private constructor(override val inputStream: InputStream,
                                   override val contentType: ContentType) : RequestBody {

    @RequestDsl
    class Builder : RequestBody.Builder {

        var entity: Any? = null

        fun entity(entity: Any) = apply { this.entity = entity }

        override fun build(): JsonBody {
            // Building without setting an entity throws IllegalArgumentException, because entity
            // starts out null.
            val entity = requireNotNull(this.entity)
            val bodyBytes = JsonSerializer.serialize(entity).toByteArray()
            return JsonBody(ByteArrayInputStream(bodyBytes), ContentType.APPLICATION_JSON)
        }
    }
}
