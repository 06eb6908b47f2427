/*
 * Submit button for the scan dialog: it sets the shared sending flag, then passes the current SN
 * and process values to onSubmit; sending is never reset here.
 */
package com.dorrevio.mes

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ScanDialogSubmit(
    state: AppState,
    sending: MutableState<Boolean>,
    onSubmit: (String, String) -> Unit,
    sn: MutableState<String>,
    process: MutableState<String>
) {
    fun submit() {
        sending.value = true
        onSubmit(sn.value, process.value)
    }

    // The button stays disabled while busy or while either field is empty or whitespace-only.
    TextButton(
        onClick = { submit() },
        enabled = !state.busy && process.value.isNotBlank() && sn.value.isNotBlank()
    ) { Text("提交") }
}
