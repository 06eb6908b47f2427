/*
 * Renders one work order's summary inside the caller's Column: a header row with the order number
 * and a trailing chevron, three label/value rows, a status row and a thin progress bar. Everything
 * is read from the WorkOrder passed in, so the section keeps no state of its own.
 */
package com.dorrevio.mes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.OrderSection(order: WorkOrder) {
    // SpaceBetween pushes the chevron to the right edge, and Top alignment lines it up with the
    // top of the heading.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Heading(order.number)
        Icon(
            Icons.Outlined.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Muted
        )
    }
    DataRow("产品", order.product)
    DataRow("计划数量", order.planned.toString())
    DataRow("完成数量", order.completed.toString())
    // With three children, SpaceBetween puts the label at the left, the badge in the middle and
    // the completed/planned count at the right.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("状态", color = Muted, fontSize = 14.sp)
        Badge(order.status)
        Text("${order.completed} / ${order.planned}", fontSize = 14.sp)
    }
    // The progress lambda is read at draw time, so a changed fraction repaints the bar without
    // recomposing; height 5.dp sets its thickness.
    LinearProgressIndicator(
        progress = { order.fraction },
        modifier = Modifier
            .fillMaxWidth()
            .height(5.dp),
        trackColor = Color(0xFFE0E4EA),
        // No stop indicator is drawn
        drawStopIndicator = {}
    )
}
