/*
 * Loads one page of orders, starting at 1, using the applied query and filter.
 */
package com.dorrevio.mes

internal suspend fun MesViewModel.orderPage(page: Int) {
    require(page > 0); readOrders(page, state.appliedQuery, state.filter)
}
