/*
 * The app's screen. It draws MesViewModel's state: the top pages, the busy bar, the error or notice
 * with its dismiss button, back (also on the system back), and one screen for each Page. A scanned
 * SN fills the SN field of the page that is open (check-in or trace) and is then consumed.
 */
package com.dorrevio.mes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Order here is tab order, and the TabRow index is looked up in this list. OrderDetail and
 * InspectionForm are not in it; MesApp maps them to their parent tab before the lookup.
 */
private val topPages = listOf(
    Page.Orders to "工单",
    Page.Inspections to "点检",
    Page.Work to "进站",
    Page.Trace to "追溯",
    Page.Account to "账号",
)

/**
 * scannedSn carries the latest scan result, and blank means there is nothing to apply.
 * onScannedConsumed is called once a page has copied it, and onRequestScan starts a scan. All
 * three are passed only to the Work and Trace pages.
 */
@Composable
internal fun MesApp(scannedSn: String, onScannedConsumed: () -> Unit, onRequestScan: () -> Unit) {
    // viewModel() returns the instance held by the enclosing ViewModelStoreOwner, so recomposition
    // does not create a new one. ScreenTest reads the same instance through ViewModelProvider on
    // the activity.
    val vm: MesViewModel = viewModel()
    val state = vm.state
    // On Orders the handler is disabled, so the system back falls through to the platform's
    // default instead of calling vm.back(). This matches the on-screen back button, which is also
    // absent on Orders.
    BackHandler(enabled = state.page != Page.Orders) { vm.back() }
    Surface(Modifier.fillMaxSize()) {
        // safeDrawingPadding keeps the tabs and content clear of the system bars and cutouts.
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            // The order detail belongs to Orders, the inspection form to Inspections.
            val top = when (state.page) {
                Page.OrderDetail -> Page.Orders
                Page.InspectionForm -> Page.Inspections
                else -> state.page
            }
            TabRow(selectedTabIndex = topPages.indexOfFirst { it.first == top }) {
                topPages.forEach { (page, label) ->
                    Tab(selected = page == top, onClick = { vm.navigate(page) }, text = { Text(label) })
                }
            }
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            val message = state.error.ifBlank { state.notice }
            if (message.isNotBlank()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(message, Modifier.weight(1f), color = if (state.error.isNotBlank()) Red else Green)
                    // JobsTest job15 shows that dismiss leaves the error empty, which hides this
                    // row on the next composition.
                    TextButton(onClick = vm::dismiss) { Text("关闭") }
                }
            }
            // weight(1f) gives this column all the height left under the tabs and the message row,
            // so only the page content scrolls. Keying rememberScrollState on the page creates a
            // new scroll state whenever the page changes, so every page, including one revisited,
            // opens at the top. Padding is applied after verticalScroll, so it sits inside the
            // scrolled content.
            Column(
                Modifier.fillMaxWidth().weight(1f).verticalScroll(key(state.page) { rememberScrollState() }).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // It is disabled while busy, so a page cannot be left while its request is still
                // running.
                if (state.page != Page.Orders) TextButton(onClick = vm::back, enabled = !state.busy) { Text("返回") }
                when (state.page) {
                    Page.Account -> AccountPage(vm, state)
                    Page.Orders -> OrdersPage(vm, state)
                    Page.OrderDetail -> OrderDetailPage(vm, state)
                    Page.Work -> WorkPage(vm, state, scannedSn, onScannedConsumed, onRequestScan)
                    Page.Inspections -> InspectionsPage(vm, state)
                    Page.InspectionForm -> InspectionFormPage(vm, state)
                    Page.Trace -> TracePage(vm, state, scannedSn, onScannedConsumed, onRequestScan)
                }
            }
        }
    }
}

/**
 * The caller owns the MutableState, so the value survives as long as the caller's remember or
 * rememberSaveable keeps it. Every keystroke is written straight back into it. secret only changes
 * how the text is drawn, not the stored value.
 */
@Composable
private fun Field(state: MutableState<String>, label: String, enabled: Boolean, secret: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true,
    )
}

// Fills the SN field with a scan that has come back, then marks the scan as handled.
@Composable
private fun ScannedInto(sn: MutableState<String>, scannedSn: String, onScannedConsumed: () -> Unit) {
    // The effect reruns only when scannedSn changes. A scan equal to the previous key therefore
    // does nothing unless the value passed in has changed in between. It runs only while the page
    // that calls it is composed.
    LaunchedEffect(scannedSn) {
        // A blank value means no scan is waiting. This also makes the rerun that follows a reset
        // to blank do nothing.
        if (scannedSn.isNotBlank()) {
            sn.value = scannedSn
            onScannedConsumed()
        }
    }
}

@Composable
private fun ColumnScope.AccountPage(vm: MesViewModel, state: AppState) {
    // The initial values are read only when the slot is first created; later changes to
    // state.server or state.station do not overwrite what is typed. rememberSaveable keeps the
    // typed text across configuration changes.
    val server = rememberSaveable { mutableStateOf(state.server) }
    val admin = rememberSaveable { mutableStateOf("") }
    val adminPassword = rememberSaveable { mutableStateOf("") }
    val station = rememberSaveable { mutableStateOf(state.station) }
    Heading("服务器")
    Field(server, "MES 服务器地址", !state.busy)
    // The raw field text is passed on unchanged. JobsTest job01 shows that the view model refuses
    // blank and non-https input and drops a trailing slash.
    Primary("保存服务器", !state.busy) { vm.configure(server.value) }
    Heading("工位绑定")
    DataRow("当前工位", state.station)
    Field(admin, "管理员账号", !state.busy)
    Field(adminPassword, "管理员密码", !state.busy, secret = true)
    Field(station, "工位编码", !state.busy)
    // The password is cleared immediately after its value is handed to bind, whatever the outcome
    // of the binding. bind has already received the string, so clearing the field does not affect
    // the call.
    Primary("绑定工位", !state.busy) {
        vm.bind(admin.value, adminPassword.value, station.value)
        adminPassword.value = ""
    }
    // These states are declared outside the if, so they persist while the Account page stays
    // composed, whichever branch is showing.
    val username = rememberSaveable { mutableStateOf(state.username) }
    val password = rememberSaveable { mutableStateOf("") }
    val oldPassword = rememberSaveable { mutableStateOf("") }
    val newPassword = rememberSaveable { mutableStateOf("") }
    val confirmPassword = rememberSaveable { mutableStateOf("") }
    if (!state.loggedIn) {
        // The login section receives the page's username and password states rather than owning
        // its own.
        with(AccountLoginSection(state, username, vm, password)) { invoke() }
    } else {
        // A blank display name falls back to the username, so this row shows the username rather
        // than a bare dash.
        DataRow("操作员", state.name.ifBlank { state.username })
        // JobsTest job04 shows that a new password and a confirmation that differ are refused with
        // an error, and that a successful change clears mustChangePassword.
        with(AccountPasswordSection(state, vm, oldPassword, newPassword, confirmPassword)) { invoke() }
        Primary("退出登录", !state.busy) { vm.logout() }
    }
}

@Composable
private fun ColumnScope.OrdersPage(vm: MesViewModel, state: AppState) {
    // Only a hint is shown; the search field, filters and list are still composed.
    if (!state.loggedIn) Hint("请先在账号页登录操作员账号")
    // The query text lives in the view model through vm::query, not in local state, so it survives
    // leaving the page.
    OutlinedTextField(
        value = state.query,
        onValueChange = vm::query,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("工单号或产品") },
        singleLine = true,
    )
    Primary("搜索", !state.busy) { vm.orders() }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The empty string stands for no filter and is labelled separately. A chip is selected
        // when its code equals state.filter.
        listOf("", "released", "draft", "paused", "completed").forEach { status ->
            FilterChip(
                selected = state.filter == status,
                onClick = { vm.orders(status) },
                label = { Text(if (status.isEmpty()) "全部" else statusLabel(status)) },
                enabled = !state.busy,
            )
        }
    }
    Hint("共 ${state.total} 条 · 第 ${state.pageNumber} 页")
    state.orders.forEach { order ->
        Card(Modifier.fillMaxWidth().clickable(enabled = !state.busy) { vm.detail(order.number) }) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { OrderSection(order) }
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // Previous is enabled only above page 1, and next only while hasMore. JobsTest job07
        // checks this: 23 orders at 20 per page put 3 on page 2, where hasMore is false.
        TextButton(onClick = { vm.orderPage(state.pageNumber - 1) }, enabled = !state.busy && state.pageNumber > 1) { Text("上一页") }
        TextButton(onClick = { vm.orderPage(state.pageNumber + 1) }, enabled = !state.busy && state.hasMore) { Text("下一页") }
    }
}

@Composable
private fun ColumnScope.OrderDetailPage(vm: MesViewModel, state: AppState) {
    // Hint returns Unit, so the elvis branch composes the hint and leaves the page in a single
    // expression.
    val order = state.orderDetail ?: return Hint("请先选择工单")
    Heading(order.text("work_order_no"))
    // product_code is passed as the fallback that text uses when product_name is missing.
    DataRow("产品", order.text("product_name", order.text("product_code")))
    DataRow("计划数量", order.text("planned_qty"))
    DataRow("完成数量", order.text("completed_qty"))
    DataRow("状态", statusLabel(order.text("status")))
    Heading("工艺路线")
    // The try is an expression. A route that RoutePlanner refuses, such as a cycle (see
    // RulesTest), shows its message in red and yields an empty list, so no route rows follow. The
    // route is recomputed on every composition.
    try {
        RoutePlanner.fromOrder(order)
    } catch (error: IllegalArgumentException) {
        Text(error.message.orEmpty(), color = Red)
        emptyList()
    }.forEachIndexed { index, node ->
        DataRow("${index + 1}. ${node.name}", node.code)
        // A process without stations gets an empty list from RoutePlanner (process D in
        // RulesTest), which is shown as a dash.
        Hint("工位：" + node.stations.joinToString("、").ifBlank { "—" })
    }
    // The Work page reads the same state.orderDetail, so check-in applies to the order opened
    // here.
    Primary("进站", !state.busy) { vm.navigate(Page.Work) }
}

@Composable
private fun ColumnScope.WorkPage(
    vm: MesViewModel,
    state: AppState,
    scannedSn: String,
    onScannedConsumed: () -> Unit,
    onRequestScan: () -> Unit,
) {
    // Without an opened order the page shows only the hint. ScannedInto below is then not
    // composed, so a waiting scan stays unapplied.
    val order = state.orderDetail ?: return Hint("请先在工单中选择要进站的工单")
    val sn = rememberSaveable { mutableStateOf("") }
    ScannedInto(sn, scannedSn, onScannedConsumed)
    DataRow("工单", order.text("work_order_no"))
    DataRow("当前工位", state.station)
    // JobsTest job09 shows this load being refused with an error while the inspection gate is
    // blocked. Once the gate passes, it returns P10 and P20 for WO-0001.
    Primary("选择工序进站", !state.busy) { vm.processes() }
    // The dialog stays while the options do: a confirmed check-in clears them, a refused one keeps them.
    val closed = remember(state.processOptions) { mutableStateOf(false) }
    if (state.processOptions.isEmpty() || closed.value) return
    // The selection defaults to the first option's code and is reset along with the options.
    val process = remember(state.processOptions) { mutableStateOf(state.processOptions.first().text("code")) }
    // A plain remember is used here: sending is not saved across configuration changes, and
    // ScanDialogSubmit receives it.
    val sending = remember { mutableStateOf(false) }
    // Whenever busy turns false, including on first composition, sending is cleared, which
    // re-enables the SN field after a request ends.
    LaunchedEffect(state.busy) { if (!state.busy) sending.value = false }
    // Dismissing only hides the dialog locally. The options stay in the view model until a new
    // value arrives.
    AlertDialog(
        onDismissRequest = { closed.value = true },
        title = { Text("产品进站") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Field(sn, "产品 SN", !sending.value)
                TextButton(onClick = onRequestScan) { Text("扫码") }
                state.processOptions.forEach { option ->
                    val code = option.text("code")
                    // The row and its radio button set the same code, so a tap anywhere on the
                    // line selects the process.
                    Row(Modifier.clickable { process.value = code }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = process.value == code, onClick = { process.value = code })
                        Text(option.text("name", code))
                    }
                }
                // A refused check-in keeps the dialog open, so the error is repeated inside the
                // dialog as well as in the screen's message row.
                if (state.error.isNotBlank()) Text(state.error, color = Red)
            }
        },
        confirmButton = { ScanDialogSubmit(state, sending, { value, code -> vm.checkIn(value, code) }, sn, process) },
        dismissButton = { TextButton(onClick = { closed.value = true }) { Text("取消") } },
    )
}

@Composable
private fun ColumnScope.InspectionsPage(vm: MesViewModel, state: AppState) {
    InspectionSummaryColumn(state)
    // The banner is shown only when the status object has blocked set to true. A missing key reads
    // as false through optBoolean.
    if (state.inspectionStatus.optBoolean("blocked")) InspectionBlockingBanner(state.inspectionStatus)
    val tasks = state.inspectionStatus.array("tasks").objects()
    if (tasks.isEmpty()) Hint("当前工位没有点检任务")
    tasks.forEach { task ->
        Card(Modifier.fillMaxWidth().clickable(enabled = !state.busy) { vm.task(task) }) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { InspectionTaskRow(task, state) }
        }
    }
    // currentPending holds this server's, user's and station's records that are pending or
    // rejected (see RulesTest). Each one gets its own section.
    state.currentPending.forEach { record -> with(PendingSubmissionSection(record, state, vm)) { invoke() } }
}

@Composable
private fun ColumnScope.InspectionFormPage(vm: MesViewModel, state: AppState) {
    val task = state.selectedTask ?: return Hint("请选择点检任务")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Heading(task.text("template_name", task.text("plan_name")))
        Badge(task.text("status"))
    }
    // Only these three statuses accept answers or show the submit button; any other status shows
    // the form read-only.
    val open = task.text("status") in listOf("pending", "in_progress", "overdue")
    // A task with a pending record stays read-only, so answers cannot change under a queued
    // submission. JobsTest job13 shows how such a record is cleared with retry.
    val writable = open && state.canSubmit && state.selectedPending == null && !state.busy
    // If the server returns two results with the same item_code, associateBy keeps the last one.
    val results = task.array("results").objects().associateBy { it.text("item_code") }
    // Items come from the task's template_snapshot. An item without a stored answer is given a
    // blank Answer().
    task.obj("template_snapshot").array("items").objects().map(InspectionItem::parse).forEachIndexed { index, item ->
        with(InspectionItemContent(item, writable, state, task, results, state.answers[item.code] ?: Answer(), vm, index)) { invoke() }
    }
    // JobsTest job12 shows a submit with required items missing being refused with a message and
    // leaving no record.
    if (open) Primary("提交点检", state.canSubmit && !state.busy) { vm.submit() }
    // RulesTest shows that selectedPending matches only a pending record for this task_id; a
    // rejected one yields null.
    state.selectedPending?.let { record -> with(PendingSubmissionSection(record, state, vm)) { invoke() } }
}

@Composable
private fun ColumnScope.TracePage(
    vm: MesViewModel,
    state: AppState,
    scannedSn: String,
    onScannedConsumed: () -> Unit,
    onRequestScan: () -> Unit,
) {
    // This state is separate from the Work page's SN, so a value typed in one page does not appear
    // in the other.
    val sn = rememberSaveable { mutableStateOf("") }
    ScannedInto(sn, scannedSn, onScannedConsumed)
    Field(sn, "产品 SN", !state.busy)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The query needs a non-blank SN. JobsTest job14 shows that " sn-1 " is found and that the
        // server reports unit_code SN-1.
        TextButton(onClick = { vm.trace(sn.value) }, enabled = !state.busy && sn.value.isNotBlank()) { Text("查询追溯") }
        TextButton(onClick = onRequestScan, enabled = !state.busy) { Text("扫码") }
    }
    state.trace?.let { TraceSection(it) }
}
