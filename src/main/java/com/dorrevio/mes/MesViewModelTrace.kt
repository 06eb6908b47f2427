/*
 * Fetches a product's trace record by its trimmed SN and opens the Trace page showing it.
 */
package com.dorrevio.mes

import org.json.JSONObject

internal suspend fun MesViewModel.trace(sn: String) {
    if (sn.isBlank()) throw IllegalArgumentException("请输入产品 SN")
    state = state.copy(trace = null)
    // The result is written onto this snapshot, taken after the old trace was cleared.
    val captured = state
    val server = state.server
    val data = transport.request(
        server, "/trace/units/${pathPart(sn.trim())}", credentials = credentials()
    ) as JSONObject
    state = captured.copy(page = Page.Trace, trace = data)
}
