package com.zalsavel.android.serialization

import org.json.JSONObject
import org.json.JSONStringer

/**
 * Writes maps, collections, arrays, strings, numbers, booleans, null and org.json values as JSON
 * text.
 */
object JsonSerializer {

    fun serialize(value: Any): String {
        val json = requireNotNull(JSONObject.wrap(value)) { "Cannot write ${value.javaClass.name} as JSON" }
        return JSONStringer().value(json).toString()
    }
}
