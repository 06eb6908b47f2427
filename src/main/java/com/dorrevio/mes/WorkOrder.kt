/*
 * Parses a work order JSON row and reports its completion fraction.
 */
package com.dorrevio.mes

import org.json.JSONObject

data class WorkOrder(val number: String, val product: String, val planned: Int, val completed: Int, val status: String) {
    /**
     * Clamped to 0..1, so 150 of 100 gives 1.0, and a plan of 0 gives 0.
     */
    val fraction: Float get() = if (planned > 0) (completed / planned.toFloat()).coerceIn(0f, 1f) else 0f
    companion object { fun parse(row: JSONObject) = WorkOrder(row.text("work_order_no"), row.text("product_name", row.text("product_code")), row.optInt("planned_qty"), row.optInt("completed_qty"), row.text("status")) }
}
