/*
 * Sends the current and new password to the server, then clears the local session so the user logs
 * in again.
 */
package com.dorrevio.mes

import org.json.JSONObject

internal suspend fun MesViewModel.changePassword(newPassword: String, confirmation: String, currentPassword: String) {
    // The mismatch check runs before any network call is made.
    if (newPassword != confirmation) throw IllegalArgumentException("两次新密码不一致")
    val body = JSONObject().put("username", state.username)
        .put("current_password", currentPassword).put("new_password", newPassword)
    transport.request(state.server, "/auth/change-password", "POST", body, credentials())
    clearSession(); state = state.copy(notice = "密码已修改，请重新登录")
}
