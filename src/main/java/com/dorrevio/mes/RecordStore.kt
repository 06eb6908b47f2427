/*
 * String key-value storage with JSON helpers. Missing keys read as an empty object or array, and
 * saveSubmissions rewrites the whole list.
 */
package com.dorrevio.mes

import org.json.JSONArray
import org.json.JSONObject

interface RecordStore {
    fun get(name: String): String?

    fun put(
        name: String,
        value: String,
    )

    fun settings(): JSONObject = JSONObject(get("settings") ?: "{}")

    fun submissions(): List<PendingSubmission> =
        JSONArray(get("submissions") ?: "[]").objects().map(PendingSubmission::parse)

    fun saveSubmissions(records: List<PendingSubmission>) {
        put("submissions", JSONArray().also { array -> records.forEach { array.put(it.json()) } }.toString())
    }
}
