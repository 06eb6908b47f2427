/*
 * Holds the whole screen state as one immutable value, covering the session, paging, orders, the
 * selected task, answers and stored records. Derived properties compute access rights and pending
 * submissions from the stored fields, so they always match the current copy.
 */
package com.dorrevio.mes

import org.json.JSONObject

data class AppState(
    val page: Page = Page.Orders,
    val busy: Boolean = false,
    val error: String = "",
    val notice: String = "",
    val server: String = "",
    val station: String = "",
    val deviceId: String = "",
    val bindingToken: String = "",
    val username: String = "",
    val name: String = "",
    val token: String = "",
    val permissions: Set<String> = emptySet(),
    val mustChangePassword: Boolean = false,
    val query: String = "",
    val appliedQuery: String = "",
    val filter: String = "",
    val pageNumber: Int = 1,
    val total: Int = 0,
    val hasMore: Boolean = false,
    val orders: List<WorkOrder> = emptyList(),
    val orderDetail: JSONObject? = null,
    val inspectionStatus: JSONObject = JSONObject(),
    val selectedTask: JSONObject? = null,
    val answers: Map<String, Answer> = emptyMap(),
    val records: List<PendingSubmission> = emptyList(),
    val processOptions: List<JSONObject> = emptyList(),
    val trace: JSONObject? = null,
) {
    val loggedIn: Boolean
        get() = token.isNotBlank()

    /**
     * Submitting needs a token, no forced password change and the inspection.submit permission;
     * canRetry reuses this same rule.
     */
    val canSubmit: Boolean
        get() = loggedIn && !mustChangePassword && "inspection.submit" in permissions

    val canRetry: Boolean
        get() = canSubmit

    val currentPending: List<PendingSubmission>
        get() = records.filter {
            // A record counts only if its server, user and station all match, and its state is
            // pending or rejected.
            it.server == server &&
                it.user == username &&
                it.station == station &&
                it.state in listOf("pending", "rejected")
        }

    val selectedPending: PendingSubmission?
        get() {
            val activeTaskId = selectedTask?.text("task_id")
            return currentPending.firstOrNull {
                // Rejected records for the selected task are skipped, so only a pending one is
                // returned.
                it.taskId == activeTaskId && it.state == "pending"
            }
        }
}
