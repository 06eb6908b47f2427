/*
 * Describes one inspection checklist entry built from a JSON row, with its input type, requirement
 * and criticality flags, expected boolean, unit, limits and option list.
 */
package com.dorrevio.mes

import org.json.JSONObject

data class InspectionItem(
    val code: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val critical: Boolean,
    val evidenceRequired: Boolean,
    val expectedBool: Boolean,
    val unit: String,
    val lower: String,
    val upper: String,
    val options: List<String>,
) {
    companion object {
        /**
         * Missing keys give a text input type and required set to true, and optBoolean leaves the
         * other flags false.
         */
        fun parse(row: JSONObject) = InspectionItem(
            row.text("code"),
            row.text("label"),
            row.text("input_type", "text"),
            row.optBoolean("required", true),
            row.optBoolean("critical"),
            row.optBoolean("evidence_required"),
            row.optBoolean("expected_bool"),
            row.text("unit"),
            row.text("lower_limit"),
            row.text("upper_limit"),
            row.array("options").strings(),
        )
    }
}
