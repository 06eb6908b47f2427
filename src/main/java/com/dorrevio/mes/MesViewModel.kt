/*
 * Drives the production-terminal screens from one observable AppState. Public actions mostly run
 * through work(), which allows one action at a time, maps failures to a message and clears the
 * session on HTTP 401. Settings, drafts and submission records go to the RecordStore; server calls
 * go through the Transport. An inspection submission or a station check-in is saved locally before
 * it is sent, and its record id is sent as the idempotency key, so a retry cannot create a second
 * server-side result. The expected order is configure, then bind (admin), then login (operator),
 * and only then orders, inspections, check-in and trace.
 */
package com.dorrevio.mes

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// 生产页面的状态管理与业务接口编排。
class MesViewModel @JvmOverloads constructor(
    app: Application,
    private val store: RecordStore = SecureStore(app),
    internal val transport: Transport = HttpTransport(),
) : AndroidViewModel(app) {
    /**
     * Compose reads this snapshot state. Every change replaces the whole value with a copy, so
     * readers never see a half-updated state.
     */
    var state by mutableStateOf(AppState())
        internal set
    /**
     * Goes false only when loading from the store fails during init. After that, every work()
     * action and every draft edit is refused, so nothing overwrites records that could not be
     * read.
     */
    private var storageHealthy = true
    /**
     * On a first start with no stored deviceId, a dash-free UUID is the fallback. It is not
     * written back until persistSettings runs in configure, bind or login.
     */
    init {
        try {
            val settings = store.settings()
            state = state.copy(
                server = text(settings, "server"),
                station = text(settings, "station"),
                deviceId = text(settings, "deviceId", UUID.randomUUID().toString().replace("-", "")),
                bindingToken = text(settings, "bindingToken"),
                username = text(settings, "username"),
                records = store.submissions(),
            )
        } catch (_: Exception) {
            // Records are not replaced with an empty list here. The stored files stay untouched,
            // and the new deviceId lives only in memory.
            storageHealthy = false
            state = state.copy(
                deviceId = UUID.randomUUID().toString().replace("-", ""),
                error = "本地加密记录无法读取，原文件已保留；请检查设备密钥",
            )
        }
    }
    /**
     * Built fresh from state on each call, so a request always carries the token current at that
     * moment.
     */
    internal fun credentials() = Credentials(state.username, state.token)
    /**
     * The session token and permissions are not saved. After a restart the operator has to log in
     * again, but the station binding remains.
     */
    internal fun persistSettings() {
        store.put("settings", JSONObject()
            .put("server", state.server)
            .put("station", state.station)
            .put("deviceId", state.deviceId)
            .put("bindingToken", state.bindingToken)
            .put("username", state.username)
            .toString())
    }
    // 只保留服务器、工位绑定、账号名和本地提交记录，其余会话状态恢复默认。
    internal fun clearSession() {
        // busy is copied across because clearSession runs inside work() actions. Resetting it to
        // false there would reopen the guard while the action is still running.
        state = AppState(
            page = Page.Account,
            busy = state.busy,
            server = state.server,
            station = state.station,
            deviceId = state.deviceId,
            bindingToken = state.bindingToken,
            username = state.username,
            records = state.records,
        )
    }
    /**
     * Runs only one action at a time, and the busy check drops the call rather than queuing it.
     * error and notice are cleared at the start, so each message belongs to the latest action.
     * Cancellation is rethrown so the coroutine can stop, and the finally block always releases
     * busy.
     */
    private fun work(action: suspend () -> Unit) {
        if (state.busy) return
        viewModelScope.launch {
            state = state.copy(busy = true, error = "", notice = "")
            try {
                if (!storageHealthy) throw IllegalStateException(
                    "本地加密记录无法读取，已停止写入，请联系管理员检查设备密钥")
                action()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // ApiFailure, IllegalArgumentException and IllegalStateException carry messages
                // meant for the user. Any other exception, such as a socket error, becomes a
                // generic connection message.
                val message = when (error) {
                    is ApiFailure -> error.message ?: ""
                    is IllegalArgumentException, is IllegalStateException -> error.message ?: ""
                    else -> "连接失败，请检查网络后重试；已有填写和待提交记录保留"
                }
                // A 401 means the server no longer accepts the token. The session is dropped
                // before the error is set, so the error stays visible on the Account page.
                if (error is ApiFailure && error.status == 401) clearSession()
                state = state.copy(error = message)
            } finally {
                state = state.copy(busy = false)
            }
        }
    }
    fun dismiss() { state = state.copy(error = "", notice = "") }
    fun query(value: String) { state = state.copy(query = value) }
    fun configure(server: String) = work {
        // "host/api//" becomes "host/api", so later calls can append paths that start with "/".
        val value = server.trim().trimEnd('/')
        if (value.isEmpty()) throw IllegalArgumentException("请输入服务器地址")
        // The address is accepted only if this probe succeeds. A failure aborts before anything
        // changes, so the previous server stays in use.
        transport.request(value, "/_local/version")
        // Credentials and the binding belonged to the previous server, so they are dropped. A new
        // bind and login are needed.
        state = state.copy(
            server = value,
            mustChangePassword = false,
            username = "",
            token = "",
            bindingToken = "",
            permissions = emptySet(),
            page = Page.Account,
            notice = "服务器地址已校验",
        )
        persistSettings()
    }
    fun bind(admin: String, password: String, station: String) = work {
        if (state.server.isBlank()) throw IllegalArgumentException("请先配置服务器")
        val normalized = station.trim()
        if (normalized.isBlank()) throw IllegalArgumentException("请输入管理员确认的工位编码")
        // The admin logs in only to authorise this device. That session is logged out in the
        // finally block whether binding succeeds or fails.
        val adminSession = transport.request(
            state.server,
            "/auth/admin/login",
            "POST",
            JSONObject()
                .put("username", admin.trim())
                .put("password", password)
        )
        val adminCredential = Credentials(
            text(adminSession, "username"), text(adminSession, "session_token"), true)
        try {
            // This check sits inside the try so that the admin session is still logged out when it
            // fails.
            if (adminSession.optBoolean("must_change_password")) {
                throw IllegalArgumentException("管理员需要先在管理端修改初始密码")
            }
            val binding = transport.request(
                state.server,
                "/station-bindings",
                "POST",
                JSONObject()
                    .put("device_id", state.deviceId)
                    .put("workstation_code", normalized),
                adminCredential
            )
            if (text(binding, "binding_token").isBlank()) {
                throw IllegalArgumentException("服务器未返回有效绑定凭据")
            }
            // Ends any operator session that was active before the new binding token replaces the
            // old one.
            clearSession()
            state = state.copy(
                station = text(binding, "workstation_code"),
                bindingToken = text(binding, "binding_token"),
                token = "",
                notice = "工位绑定完成，请登录操作员账号",
            )
            persistSettings()
        } finally {
            // A failed admin logout is ignored, so it cannot hide the binding result or an earlier
            // error.
            try {
                transport.request(
                    state.server, "/auth/admin/logout", "POST", JSONObject(), adminCredential)
            } catch (_: Exception) { }
        }
    }
    fun login(username: String, password: String) = work {
        // Operator login needs a station binding. The binding token and deviceId are sent along,
        // and the server checks them.
        if (state.server.isBlank() || state.bindingToken.isBlank()) {
            throw IllegalArgumentException("请先配置服务器并由管理员绑定工位")
        }
        val session = transport.request(state.server, "/auth/station/login", "POST", JSONObject()
            .put("username", username.trim())
            .put("password", password)
            .put("workstation_code", state.station)
            .put("device_id", state.deviceId)
            .put("binding_token", state.bindingToken))
        if (text(session, "session_token").isBlank()) {
            throw IllegalArgumentException("服务器未返回有效会话")
        }
        // Clears the previous operator's orders, answers and permissions before the new identity
        // is applied.
        clearSession()
        state = state.copy(
            username = text(session, "username"),
            name = text(session, "name"),
            token = text(session, "session_token"),
            permissions = strings(array(session, "permissions")).toSet(),
            mustChangePassword = session.optBoolean("must_change_password"),
        )
        persistSettings()
        // An operator who must change the password is held on the Account page. navigate() also
        // skips data loading until mustChangePassword is cleared.
        if (state.mustChangePassword) {
            state = state.copy(page = Page.Account, notice = "请先修改初始密码")
        } else { state = state.copy(page = Page.Orders); readOrders(1, state.query, state.filter) }
    }
    fun changePassword(old: String, new: String, confirm: String) = work {
        if (state.token.isBlank()) throw IllegalArgumentException("请先完成登录")
        if (new != confirm) throw IllegalArgumentException("两次输入的新密码不一致")
        transport.request(state.server, "/auth/password/change", "POST", JSONObject()
            .put("old_password", old)
            .put("new_password", new), credentials())
        state = state.copy(mustChangePassword = false, page = Page.Orders, notice = "密码已更新")
        readOrders(1, state.query, state.filter)
    }
    fun logout() = work {
        // The server and credentials are captured before clearSession wipes the token. The local
        // logout then takes effect even if the server call fails.
        val oldServer = state.server
        val oldCredential = credentials()
        clearSession()
        try {
            transport.request(oldServer, "/auth/station/logout", "POST", JSONObject(), oldCredential)
            state = state.copy(notice = "已退出；待提交记录保留")
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            state = state.copy(notice = "已在本机退出；服务器会话注销尚未确认，待提交记录保留")
        }
    }
    /**
     * Returns one page of 20 orders. For example, page 2, query " A1 " and filter F request
     * query=pathPart("A1"), status=pathPart(F), page=2 and page_size=20.
     */
    internal suspend fun readOrders(page: Int, query: String, filter: String) {
        val trimmedQuery = query.trim()
        val path = "/work-orders?query=" + pathPart(trimmedQuery) +
            "&status=" + pathPart(filter) +
            "&page=$page&page_size=20"
        val result = transport.request(state.server, path, credentials = credentials())
        val items = objects(array(result, "items")).map { WorkOrder.parse(it) }
        // appliedQuery stores the trimmed query that was actually sent. orderPage then stays on
        // that result set even if the search box has been edited since.
        state = state.copy(page = Page.Orders, appliedQuery = trimmedQuery,
            filter = filter, pageNumber = page,
            total = result.optInt("total"),
            hasMore = result.optBoolean("has_more"), orders = items)
    }
    fun orders(filter: String = state.filter, page: Int = 1) = work {
        readOrders(page, state.query, filter)
    }
    fun orderPage(page: Int) = work {
        // The page number is not checked against total. Moving forward is refused only when the
        // last response reported has_more false.
        if (page > state.pageNumber && !state.hasMore) throw IllegalArgumentException("没有更多工单")
        readOrders(page, state.appliedQuery, state.filter)
    }
    fun detail(order: String) = work {
        val result = transport.request(state.server,
            "/work-orders/${pathPart(order)}?page_size=1", credentials = credentials())
        // Options from a previously viewed order are cleared, so checkIn cannot use processes that
        // were listed for another order.
        state = state.copy(
            page = Page.OrderDetail, orderDetail = obj(result, "work_order"),
            processOptions = emptyList())
    }
    private suspend fun readInspections() {
        val result = transport.request(state.server,
            "/inspections/workstations/${pathPart(state.station)}/status",
            credentials = credentials())
        state = state.copy(inspectionStatus = result)
    }
    fun inspections() = work {
        readInspections()
        state = state.copy(page = Page.Inspections)
    }
    fun task(task: JSONObject) {
        // Draft keys are scoped by server, user, station and task. Another operator or station
        // never loads these answers.
        val base = "draft:${state.server}:${state.username}:${state.station}"
        val drafts = try { JSONObject(store.get("$base:${text(task, "task_id")}") ?: "{}") }
            catch (_: Exception) {
                state = state.copy(error = "草稿无法读取，原记录已保留，请联系管理员检查设备密钥")
                return
            }
        // A pending submission takes precedence over the draft. The form shows exactly what was
        // sent and is waiting for confirmation, and answer() then refuses edits.
        val pending = state.currentPending.find {
            it.taskId == text(task, "task_id") && it.state == "pending"
        }
        val pendingAnswers = pending?.let {
            objects(array(JSONObject(it.payload), "results")).associateBy { item -> text(item, "item_code") }
        }
        val items = objects(array(obj(task, "template_snapshot"), "items")).associate { item ->
            val code = text(item, "code")
            // When a pending payload exists, an item missing from it shows as empty and does not
            // fall back to the draft.
            val saved = pendingAnswers?.getOrElse(code) { JSONObject() } ?: obj(drafts, code)
            code to Answer(text(saved, "value"), text(saved, "note"), text(saved, "evidence"))
        }
        state = state.copy(
            page = Page.InspectionForm, selectedTask = task, answers = items,
            error = "", notice = "")
    }
    fun answer(code: String, value: Answer) {
        // Edits are dropped silently in these cases: storage unreadable, an action running, no
        // submit right, a submission already pending for this task, or a task not in pending,
        // in_progress or overdue.
        if (!storageHealthy || state.busy) return
        if (!state.canSubmit || state.selectedPending != null) return
        val task = state.selectedTask ?: return
        if (text(task, "status") !in listOf("pending", "in_progress", "overdue")) return
        state = state.copy(answers = state.answers + (code to value))
        // The whole answer map is rewritten on every edit under the same key that task() reads. A
        // failed write keeps the in-memory answers and only shows an error.
        try {
            val draft = JSONObject()
            state.answers.forEach {
                draft.put(it.key, JSONObject().put("value", it.value.value)
                    .put("note", it.value.note).put("evidence", it.value.evidence))
            }
            store.put("draft:${state.server}:${state.username}:${state.station}:${text(task, "task_id")}",
                draft.toString())
        } catch (_: Exception) {
            state = state.copy(error = "草稿保存失败，请保留当前页面并检查设备存储")
        }
    }
    fun submit() = work {
        if (!state.canSubmit) throw IllegalArgumentException("当前账号没有提交点检权限")
        val task = state.selectedTask ?: throw IllegalArgumentException("请选择点检任务")
        if (text(task, "status") !in listOf("pending", "in_progress", "overdue")) {
            throw IllegalArgumentException("此任务不可再次提交，请由管理员安排复检")
        }
        val items = objects(array(obj(task, "template_snapshot"), "items")).map { InspectionItem.parse(it) }
        // InspectionValidation builds the results array from the template items and the current
        // answers. A failure there ends the action before any record is created.
        val results = InspectionValidation.results(items, state.answers)
        val body = JSONObject().put("operator_name", state.name).put("results", results).toString()
        val incomplete = state.selectedPending
        // The payload strings must match exactly. A retry after editing is refused, so the server
        // never gets different data under the same idempotency key.
        if (incomplete != null && incomplete.payload != body) {
            throw IllegalArgumentException("此任务已有待确认提交，先重试原记录，不可覆盖为新数据")
        }
        // A new record is saved as pending before it is sent. If the app stops mid-request, the
        // record can still be retried with the same id.
        val item = incomplete ?: run {
            val created = PendingSubmission(UUID.randomUUID().toString(), state.server,
                state.username, state.station, text(task, "task_id"), body)
            updateRecord(created)
            created
        }
        sendRecord(item)
    }
    private fun updateRecord(item: PendingSubmission) {
        // The record is replaced by id and moved to the end of the list. The store is written
        // before state, so a failed write leaves state unchanged.
        val updated = (state.records.filterNot { it.id == item.id } + item).map { old ->
            if (item.state == "confirmed" && old.state == "rejected" && old.server == item.server &&
                old.user == item.user && old.station == item.station && old.taskId == item.taskId) {
                // Once any submission for the same server, user, station and task is confirmed,
                // earlier rejected records for that task become superseded. They stay in the list
                // but can no longer be retried.
                old.copy(state = "superseded", message = "后续提交已获服务器确认；此拒绝记录保留备查")
            } else old
        }
        store.saveSubmissions(updated)
        state = state.copy(records = updated)
    }
    private suspend fun sendRecord(item: PendingSubmission) {
        if (!state.canRetry) {
            throw IllegalArgumentException("请先完成登录、修改初始密码，并确认账号具有点检提交权限")
        }
        if (item.server != state.server || item.user != state.username || item.station != state.station) {
            throw IllegalArgumentException("请使用原服务器、账号和工位重试此记录")
        }
        // Both the passed record and its stored copy must be pending or rejected. A stale copy
        // held by the UI cannot resend a record that has since been confirmed or superseded.
        if (item.state !in listOf("pending", "rejected") ||
            state.records.none { it.id == item.id && it.state in listOf("pending", "rejected") }) {
            throw IllegalArgumentException("此记录已确认或已由后续提交替代")
        }
        try {
            // The record id is the idempotency key, so a resend after a lost response is matched
            // to the original submission.
            val result = transport.request(item.server,
                "/inspections/tasks/${pathPart(item.taskId)}/submit",
                "POST", JSONObject(item.payload), credentials(), key = item.id)
            val returnedTask = obj(result, "task")
            // A response counts as confirmation only if it names this task and a final status of
            // passed or failed. Anything else is treated as an error, and the record stays
            // retryable.
            if (text(returnedTask, "task_id") != item.taskId ||
                text(returnedTask, "status") !in listOf("passed", "failed")) {
                throw IllegalArgumentException("服务器未返回有效点检确认，记录保留待核对")
            }
            val status = text(returnedTask, "status")
            val message = if (status == "passed") "点检已提交，服务器判定合格"
            else "点检已提交，服务器判定不合格，请处理异常"
            updateRecord(item.copy(state = "confirmed", message = message))
            val shown = state.selectedTask
            state = state.copy(page = Page.Inspections, notice = message,
                selectedTask = if (shown?.let { text(it, "task_id") } == item.taskId) returnedTask
                    else state.selectedTask)
            // If this refresh fails after the record is confirmed, the catch block below leaves
            // the record confirmed.
            readInspections()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Guards against turning a confirmed record back into pending when only the status
            // refresh failed.
            if (state.records.find { it.id == item.id }?.state != "confirmed") {
                // A record is marked rejected only on a definitive client error. For example, 422
                // with another code gives rejected, while 409 with IDEMPOTENCY_CONFLICT or any
                // network error stays pending for retry.
                val rejected = error is ApiFailure &&
                    error.status in listOf(400, 403, 404, 409, 422) &&
                    error.code !in listOf(
                        "INVALID_RESPONSE", "RESPONSE_TOO_LARGE", "IDEMPOTENCY_CONFLICT")
                updateRecord(item.copy(state = if (rejected) "rejected" else "pending",
                    message = if (error is ApiFailure || error is IllegalArgumentException ||
                        error is IllegalStateException) error.message ?: "提交未确认，请重试"
                        else "连接失败，原提交已保留，请恢复网络后重试"))
            }
            // Rethrown so that work() shows the message and applies the 401 handling.
            throw error
        }
    }
    fun retry(record: PendingSubmission) = work {
        sendRecord(record)
    }
    fun processes() = work {
        // Cleared first, so a failed check leaves no options behind that checkIn could accept.
        state = state.copy(processOptions = emptyList())
        val order = state.orderDetail ?: throw IllegalArgumentException("请选择工单")
        if (text(order, "status") != "released") {
            throw IllegalArgumentException("当前工单未释放，不能进站")
        }
        if ("production.execute" !in state.permissions) {
            throw IllegalArgumentException("当前账号没有进站权限")
        }
        // The inspection status is refreshed before deciding. An old blocked flag does not let a
        // check-in through, and an old pass does not hide a new block.
        readInspections()
        if (state.inspectionStatus.optBoolean("blocked")) {
            throw IllegalArgumentException("点检门禁未通过，请先处理点检任务")
        }
        val result = transport.request(state.server,
            "/stations/${pathPart(state.station)}/process-options?work_order_no=${pathPart(text(order, "work_order_no"))}",
            credentials = credentials())
        val options = objects(array(result, "items"))
        if (options.isEmpty()) throw IllegalArgumentException("当前工位没有可执行工序")
        state = state.copy(processOptions = options)
    }
    fun checkIn(sn: String, process: String) = work {
        if (!state.loggedIn || state.mustChangePassword ||
            "production.execute" !in state.permissions) {
            throw IllegalArgumentException("当前账号不能进站，请完成登录及密码修改")
        }
        if (sn.isBlank()) throw IllegalArgumentException("请输入产品 SN")
        if (state.processOptions.none { text(it, "code") == process }) {
            throw IllegalArgumentException("请选择当前工位的有效工序")
        }
        val order = state.orderDetail ?: throw IllegalArgumentException("请选择工单")
        val payload = JSONObject()
            .put("unit_code", sn.trim())
            .put("work_order_no", text(order, "work_order_no"))
            .put("workstation_code", state.station)
            .put("process_code", process)
            .put("operator_name", state.name)
        // There is one record per server, user, station, SN and process. For example, SN " ab "
        // and process P1 at station ST01 give "checkin:<server>:<user>:ST01:ab:P1".
        val key = "checkin:${state.server}:${state.username}:${state.station}:${sn.trim()}:$process"
        val previous = store.get(key)?.let { JSONObject(it) }
        if (previous != null && text(previous, "state") !in listOf("", "pending", "confirmed", "rejected")) {
            throw IllegalArgumentException("原进站记录状态无效，请联系管理员核对；原记录保留")
        }
        // A previous record that is neither confirmed nor rejected is still unresolved. It is sent
        // again with its original id and payload, not replaced.
        val preserved = previous != null && text(previous, "state") !in
            listOf("confirmed", "rejected")
        val record = if (previous != null && preserved) {
            if (text(previous, "id").isBlank() || text(previous, "payload").isBlank()) {
                throw IllegalArgumentException("原进站记录不完整，请联系管理员核对；原记录保留")
            }
            val original = JSONObject(text(previous, "payload"))
            // An unresolved request can only be resent unchanged. A different order or process for
            // the same key is refused, so an open request is not quietly replaced.
            if (listOf("unit_code", "work_order_no", "workstation_code", "process_code").any {
                text(original, it) != text(payload, it)
            }) throw IllegalArgumentException("此 SN 的原进站请求尚未确认，请回到原工单核对；不可改为其他请求")
            previous
        } else {
            // A finished previous record is archived into history without its own history field,
            // which avoids nesting. A previous record [h1] becomes a new record with history [h1,
            // previous].
            val history = previous?.let { array(it, "history") } ?: JSONArray()
            previous?.let {
                history.put(JSONObject().also { archived ->
                    it.keys().forEach { name -> if (name != "history") archived.put(name, it.get(name)) }
                })
            }
            JSONObject().put("id", UUID.randomUUID().toString())
                .put("payload", payload.toString()).put("state", "pending").put("history", history)
        }
        // Saved before sending, so a crash or timeout leaves a pending record whose id is reused
        // as the idempotency key.
        store.put(key, record.toString())
        try {
            val savedPayload = JSONObject(text(record, "payload"))
            val result = transport.request(state.server, "/executions/check-in", "POST",
                savedPayload, credentials(), key = text(record, "id"))
            // The check-in result is accepted either wrapped under "execution" or at the top
            // level.
            val execution = result.optJSONObject("execution") ?: result
            // Confirmation needs an execution id, and the four identifying fields must match what
            // was sent. A mismatch leaves the record pending for later checking.
            if (text(execution, "execution_id").isBlank() ||
                listOf("unit_code", "work_order_no", "workstation_code", "process_code")
                    .any { text(execution, it) != text(savedPayload, it) }) {
                throw IllegalArgumentException("服务器未返回与原请求一致的进站确认，记录保留待核对")
            }
            record.put("state", "confirmed").put("execution_id", text(execution, "execution_id"))
            store.put(key, record.toString())
            state = state.copy(processOptions = emptyList(),
                notice = if (preserved) "已核对原进站请求：${sn.trim()}。请在追溯中确认该执行记录的当前状态。"
                    else "服务器已确认进站：${sn.trim()}。后续工序请在现有工位端继续。")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // This uses the same test as sendRecord. Only definitive client errors mark the record
            // rejected, and everything else stays pending, so the same key and payload are resent.
            if (error is ApiFailure && error.status in listOf(400, 403, 404, 409, 422) &&
                error.code !in listOf("INVALID_RESPONSE", "RESPONSE_TOO_LARGE", "IDEMPOTENCY_CONFLICT")) {
                record.put("state", "rejected").put("message", error.message ?: "")
                store.put(key, record.toString())
            }
            throw error
        }
    }
    fun trace(sn: String) = work {
        val result = transport.request(state.server,
            "/trace/sn/${pathPart(sn.trim())}", credentials = credentials())
        // The server's unit_code must equal the trimmed, upper-cased input. For example, " ab12 "
        // must return "AB12", otherwise the result is discarded.
        if (text(obj(result, "unit"), "unit_code") != sn.trim().uppercase()) {
            throw IllegalArgumentException("服务器返回的追溯对象与查询 SN 不一致，结果已丢弃")
        }
        state = state.copy(trace = result, page = Page.Trace)
    }
    /**
     * Does nothing while an action runs. Orders and Inspections reload only after login and the
     * password change are complete. Other pages just switch.
     */
    fun navigate(page: Page) {
        if (state.busy) return
        state = state.copy(page = page, error = "", notice = "")
        if (!state.loggedIn || state.mustChangePassword) return
        when (page) {
            Page.Orders -> orders()
            Page.Inspections -> inspections()
            else -> Unit
        }
    }
    /**
     * The inspection form returns to the inspection list. Every other page goes back to the order
     * list.
     */
    fun back() = navigate(when (state.page) {
        Page.InspectionForm -> Page.Inspections
        else -> Page.Orders
    })
}

// The view model reads server JSON through these, in the form of Models.kt's accessors.
private fun text(o: JSONObject, key: String, fallback: String = ""): String = o.text(key, fallback)
private fun obj(o: JSONObject, key: String): JSONObject = o.obj(key)
private fun array(o: JSONObject, key: String): JSONArray = o.array(key)
private fun objects(a: JSONArray): List<JSONObject> = a.objects()
private fun strings(a: JSONArray): List<String> = a.strings()
