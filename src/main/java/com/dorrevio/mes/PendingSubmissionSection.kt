/*
 * Shows a check submission still awaiting server confirmation, with a status hint and a button
 * that resends the same record through vm.retry.
 */
package com.dorrevio.mes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PendingSubmissionSection(
    private val record: PendingSubmission,
    private val appState: AppState,
    private val vm: MesViewModel,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        Heading("待提交点检")
        Hint(
            if (record.state == "pending") {
                "尚未收到服务器确认，请恢复网络后重试"
            } else {
                // For any state other than "pending", the record's message is shown, falling back
                // to a waiting text when the message is blank.
                record.message.ifBlank { "等待服务器确认" }
            },
        )
        Primary(
            "重试原提交",
            appState.canRetry && !appState.busy,
            remember(vm, record) {
                {
                    vm.retry(record)
                }
            },
        )
    }
}
