package com.zalsavel.android.serialization

import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes maps, collections, arrays, strings, numbers, booleans, null and org.json values as JSON
 * text.
 */
object JsonSerializer {

    fun serialize(value: Any): String {
        val json = requireNotNull(JSONObject.wrap(value)) { "Cannot write ${value.javaClass.name} as JSON" }
        // org.json writes a value only inside an array or object: the array's brackets are dropped.
        return JSONArray().put(json).toString().removeSurrounding("[", "]")
    }
}
