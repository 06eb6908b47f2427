package com.dorrevio.mes

import org.json.JSONObject

/**
 * A queued submission for one task, tagged with its server, user and station, with its body kept
 * as a raw payload string. json and parse round-trip it through RecordStore's submissions array.
 * Missing fields read back as empty strings, and a missing state reads back as "pending".
 */
data class PendingSubmission(
    val id: String,
    val server: String,
    val user: String,
    val station: String,
    val taskId: String,
    val payload: String,
    val state: String = "pending",
    val message: String = "",
) {
    fun json(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("server", server)
            .put("user", user)
            .put("station", station)
            .put("taskId", taskId)
            .put("payload", payload)
            .put("state", state)
            .put("message", message)

    companion object {
        fun parse(row: JSONObject) =
            PendingSubmission(
                row.text("id"),
                row.text("server"),
                row.text("user"),
                row.text("station"),
                row.text("taskId"),
                row.text("payload"),
                row.text("state", "pending"),
                row.text("message"),
            )
    }
}
