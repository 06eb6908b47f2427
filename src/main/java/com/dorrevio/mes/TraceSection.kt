/*
 * Shows a trace JSON result: the unit's SN and work order, then one row per execution pairing its
 * process code with its status label.
 */
package com.dorrevio.mes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun ColumnScope.TraceSection(trace: JSONObject) {
    DataRow("SN", trace.obj("unit").text("unit_code", trace.text("unit_code")))
    DataRow("工单", trace.obj("unit").text("work_order_no"))
    Hint("服务器授权范围内的追溯记录")
    val executions = trace.array("executions").objects()
    executions.forEach { item ->
        val execution = item.obj("execution")
        DataRow(execution.text("process_code"), executionStatusLabel(execution))
    }
    // With no executions, the unit's status row keeps the section from ending after the header
    // rows.
    if (executions.isEmpty()) {
        DataRow("状态", trace.obj("unit").text("status", trace.text("status")))
    }
}
