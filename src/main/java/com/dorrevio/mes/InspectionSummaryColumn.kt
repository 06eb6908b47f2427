/*
 * Lists the station and operator from the state, with a note that the server schedules tasks.
 */
package com.dorrevio.mes

import androidx.compose.runtime.Composable

@Composable
internal fun InspectionSummaryColumn(state: AppState) {
    DataRow("当前工位", state.station)
    DataRow("操作员", state.name)
    Hint("任务与截止时间由服务器调度")
}
