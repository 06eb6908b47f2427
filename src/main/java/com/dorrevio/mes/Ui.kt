/*
 * The small UI pieces the sections share: headings, label/value rows, hints, the primary button,
 * the status badge, the palette and the app's Material theme.
 */
package com.dorrevio.mes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Red marks errors and Green notices (see MesApp), and Blue is the theme's primary color.
 */
val Red = Color(0xFFC62828)
val Green = Color(0xFF2E7D32)
val Blue = Color(0xFF1565C0)
val Muted = Color(0xFF6B7280)

@Composable
internal fun MesTheme(content: @Composable () -> Unit) {
    // Only primary is set; every other color role keeps the lightColorScheme defaults.
    MaterialTheme(colorScheme = lightColorScheme(primary = Blue), content = content)
}

@Composable
internal fun Heading(text: String) {
    Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The label sits at the left and the value at the right. A blank value is shown as a dash, so an
 * empty row keeps its height.
 */
@Composable
internal fun DataRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Muted, fontSize = 14.sp)
        Text(value.ifBlank { "—" }, fontSize = 14.sp)
    }
}

@Composable
internal fun Hint(text: String) {
    Text(text, color = Muted, fontSize = 13.sp)
}

@Composable
internal fun Primary(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(text) }
}

// Passed and completed read green, failed and overdue red, everything else blue.
@Composable
internal fun Badge(status: String) {
    // The text comes from statusLabel, so an unknown status still gets the blue style with
    // whatever label statusLabel returns.
    val color = when (status) {
        "passed", "completed" -> Green
        "failed", "overdue" -> Red
        else -> Blue
    }
    // The background is the status color at low alpha behind the same color text.
    Text(
        statusLabel(status),
        Modifier.background(color.copy(alpha = 0.12f), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp),
        color = color,
        fontSize = 13.sp,
    )
}

// The value field's suffix is the item's unit.
internal fun inspectionSuffix(item: InspectionItem): String = item.unit

@Composable
internal fun inspectionLabel(item: InspectionItem) {
    Text(if (item.evidenceRequired) "证据（必填）" else "证据")
}
