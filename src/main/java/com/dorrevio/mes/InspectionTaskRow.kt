/*
 * Draws one inspection task as stacked rows: a header with the task's name and status badge,
 * equipment and due-time rows, and a footer hint. Every value is read from the task JSON by key.
 * The status string controls both the reinspection notice and the footer wording, so both places
 * must change together when a status is added.
 */
package com.dorrevio.mes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun InspectionTaskRow(task: JSONObject, state: AppState) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Heading(task.text("template_name", task.text("plan_name")))
        Badge(task.text("status"))
    }
    // When the task has no equipment code, the operator's current station is shown in its place.
    DataRow("设备", task.text("equipment_code", state.station))
    DataRow("截止时间", timestamp(task.text("due_at")))
    // A failed result that a reinspection has already resolved.
    if (task.text("status") == "failed" && task.text("resolved_by_task_id").isNotBlank()) {
        Hint("历史结果 · 已复检，请查看关联复检结果")
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Open statuses invite the operator to fill in the task. A failed task with no linked
        // reinspection says that an administrator must arrange one. Every other status, including
        // failures that are already resolved, only offers to view the result.
        val action = when {
            task.text("status") in listOf("pending", "in_progress", "overdue") -> "点击填写"
            task.text("status") == "failed" && task.text("resolved_by_task_id").isBlank() ->
                "查看结果 · 复检需管理员安排"
            else -> "查看检查结果"
        }
        Hint(action)
        Icon(
            Icons.Outlined.ChevronRight,
            null,
            Modifier.size(20.dp),
            tint = Muted,
        )
    }
}
