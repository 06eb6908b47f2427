/*
 * Null-tolerant JSON accessors and display formatters turn server JSON into text for the UI. The
 * accessors return a fallback or an empty object or array instead of null, so chains such as
 * array("steps").objects() never throw on missing keys. The formatters fall back to the raw text,
 * or a dash when it is blank.
 */
package com.dorrevio.mes

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only missing or null keys give the fallback; a present but blank string is returned as is.
 */
fun JSONObject.text(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

fun JSONObject.obj(key: String): JSONObject = optJSONObject(key) ?: JSONObject()

fun JSONObject.array(key: String): JSONArray = optJSONArray(key) ?: JSONArray()

/**
 * Non-object elements are dropped, so positions in the result may not match the array.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }

/**
 * Any parse failure, such as text without an offset, returns the input unchanged, or a dash if it
 * is blank.
 */
fun timestamp(value: String): String =
    try {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    } catch (_: Exception) {
        value.ifBlank { "—" }
    }

fun statusLabel(status: String): String =
    when (status) {
        "released" -> "已释放"
        "draft" -> "草稿"
        "passed" -> "已完成"
        "failed" -> "不合格"
        "overridden" -> "临时放行"
        "overdue" -> "已超期"
        "pending" -> "待完成"
        "in_progress" -> "进行中"
        "completed" -> "完成"
        "paused" -> "暂停"
        else -> status.ifBlank { "—" }
    }

/**
 * Checks run in priority order: a scrapped closure beats completion, and completion beats a
 * blocked step. A blocked step beats all steps being complete. An empty steps list never counts as
 * all complete.
 */
fun executionStatusLabel(execution: JSONObject): String =
    when {
        execution.text("closed_reason") == "scrapped" -> "已报废"
        execution.text("completed_at").isNotBlank() -> "已出站"
        execution.array("steps").objects().any { it.text("status") == "blocked" } -> "待质量处置"
        execution.array("steps").objects().let { it.isNotEmpty() && it.all { s -> s.text("status") == "complete" } } -> "待出站"
        execution.text("execution_id").isNotBlank() -> "执行中"
        else -> "—"
    }

fun inspectionResultLabel(
    item: InspectionItem,
    result: JSONObject?,
): String {
    if (result == null || result.isNull("value")) return "—"
    val value = result.opt("value")
    // A stored value is graded only when the item is boolean-typed and the value is a real
    // Boolean; a string "true" is shown as raw text.
    return if (item.type == "boolean" && value is Boolean) {
        if (value == item.expectedBool) "合格" else "不合格"
    } else {
        result.text("value").ifBlank { "—" }
    }
}
