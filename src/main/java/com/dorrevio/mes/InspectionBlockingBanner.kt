/*
 * Shows a warning row for an inspection gate that stops the operator from entering the station. An
 * amber icon sits beside the text, aligned to the top so that long text wraps below the icon's
 * line. The text joins every blocking reason's message with a full-width semicolon.
 */
package com.dorrevio.mes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Lists the blocking reasons from the inspection status, or a default notice when none are given.
@Composable
internal fun InspectionBlockingBanner(blocking: JSONObject) {
    Row(
        Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(Icons.Outlined.ErrorOutline, null, tint = Color(0xFFB86B00))
        // ifBlank swaps in the default notice only when the joined text has no visible characters.
        // For example, an empty reasons list joins to an empty string, so the default notice is
        // shown.
        Text(
            blocking.array("blocking_reasons").objects().joinToString("；") { it.text("message") }
                .ifBlank { "点检门禁未通过，当前工位禁止进站" },
            color = Color(0xFF8A4F00), fontSize = 14.sp,
        )
    }
}
