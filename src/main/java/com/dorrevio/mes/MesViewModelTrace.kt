/*
 * Fetches a product's trace record by its trimmed SN and opens the Trace page showing it.
 */
package com.dorrevio.mes

internal suspend fun MesViewModel.trace(sn: String) {
    if (sn.isBlank()) throw IllegalArgumentException("请输入产品 SN")
    state = state.copy(trace = null)
    val data = transport.request(
        state.server, "/trace/units/${pathPart(sn.trim())}", credentials = credentials()
    )
    state = state.copy(page = Page.Trace, trace = data)
}
