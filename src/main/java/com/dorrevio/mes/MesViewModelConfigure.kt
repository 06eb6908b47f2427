/*
 * Checks a server address by requesting its runtime status, then stores the normalized form.
 * Moving to a different server drops the session, station, binding token and token.
 */
package com.dorrevio.mes

internal suspend fun MesViewModel.configure(server: String) {
    val normalized = HttpTransport.normalizeServer(server, BuildConfig.DEBUG)
    transport.request(normalized, "/auth/runtime/status")
    val changed = normalized != state.server
    if (changed) clearSession()
    state = state.copy(notice = "服务器连接正常", server = normalized, station = if (changed) "" else state.station,
        bindingToken = if (changed) "" else state.bindingToken, token = if (changed) "" else state.token)
    // Settings are persisted after the state is updated, so they hold the new server.
    persistSettings()
}
