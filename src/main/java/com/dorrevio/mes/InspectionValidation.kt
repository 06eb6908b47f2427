/*
 * Checks a form's answers against its inspection items and turns them into a JSON array of result
 * rows. Answers are looked up by item code, and a missing answer is treated as a
 * default-constructed Answer. Any broken rule throws IllegalArgumentException with a user-facing
 * message, so the caller gets either the full array or no result.
 */
package com.dorrevio.mes

import org.json.JSONArray
import org.json.JSONObject

object InspectionValidation {
    fun results(items: List<InspectionItem>, answers: Map<String, Answer>): JSONArray {
        if (items.isEmpty()) throw IllegalArgumentException("此任务没有可填写项目，请联系管理员")
        val rows = JSONArray()
        items.forEach { item ->
            val answer = answers[item.code] ?: Answer()
            val text = answer.value.trim()
            // After trimming, a blank value throws for a required item; an optional item is
            // skipped and adds no row.
            if (text.isEmpty()) {
                if (item.required) throw IllegalArgumentException("请完成必填项：${item.label}")
                return@forEach
            }
            if (item.evidenceRequired && answer.evidence.isBlank()) {
                throw IllegalArgumentException("请补充证据：${item.label}")
            }
            // The value is typed by item.type: "number" becomes a BigDecimal ("12.50" gives 12.50,
            // "abc" throws), "boolean" accepts only lowercase "true" or "false", and "select" must
            // match one of item.options. Any other type keeps the trimmed text.
            rows.put(JSONObject()
                .put("item_code", item.code)
                .put("value", when (item.type) {
                    "number" -> text.toBigDecimalOrNull()
                        ?: throw IllegalArgumentException("${item.label}必须填写有效数值")
                    "boolean" -> when (text) {
                        "true" -> true
                        "false" -> false
                        else -> throw IllegalArgumentException("请选择${item.label}的检查结果")
                    }
                    "select" -> item.options.contains(text).let {
                        if (!it) throw IllegalArgumentException("${item.label}的选项无效")
                        text
                    }
                    else -> text
                })
                .put("note", answer.note.trim())
                .put("evidence", answer.evidence.trim()))
        }
        // If every item was optional and left blank, rows is empty, and that is rejected too.
        if (rows.length() <= 0) throw IllegalArgumentException("请至少填写一项点检结果")
        return rows
    }
}
