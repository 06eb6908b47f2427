/*
 * Stand-in for the MES server, which cannot be had here. It serves only the paths and fields that
 * the shop-floor terminal app calls (MesViewModel through HttpTransport), and computes every answer
 * from the data it holds: a fresh copy of stubs/seed.json per instance, as changed by earlier calls,
 * plus sessions, station bindings, units, executions and idempotency records kept in memory.
 */
package com.dorrevio.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { getString(it) }

private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

/** Key-sorted JSON text, so two bodies that differ only in key order or spacing compare equal. */
private fun canon(value: Any?): String = when (value) {
    is JSONObject -> value.keys().asSequence().sorted()
        .joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canon(value.opt(it)) }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canon(value.opt(it)) }
    is String -> JSONObject.quote(value)
    else -> value.toString()
}

class MesServer(seed: File = File("stubs/seed.json")) {
    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    private class Session(val username: String, val admin: Boolean)

    private class Reply(val status: Int, val text: String)

    private fun ok(body: JSONObject = JSONObject()) = Reply(200, body.toString())

    private val data = JSONObject(seed.readText(Charsets.UTF_8))
    private val accounts = data.getJSONArray("accounts")
    private val orders = data.getJSONArray("work_orders")
    private val tasks = data.getJSONArray("inspection_tasks")
    private val sessions = mutableMapOf<String, Session>()
    private val bindings = mutableMapOf<String, Pair<String, String>>() // device_id to (station, token)
    private val units = mutableMapOf<String, JSONObject>() // trimmed, upper-cased unit_code to unit
    private val executions = mutableListOf<JSONObject>()
    private val replies = mutableMapOf<String, Pair<String, Reply>>() // "path key" to (body, answer)
    private var server: HttpServer? = null

    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        http.createContext("/") { exchange -> try { serve(exchange) } finally { exchange.close() } }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val uri = exchange.requestURI
        val reply = try {
            handle(exchange.requestMethod, uri.rawPath, uri.rawQuery.orEmpty(), exchange.requestHeaders, text)
        } catch (error: Exception) {
            val fail = error as? Fail ?: Fail(500, "INTERNAL_ERROR", "服务器内部错误：$error")
            val detail = JSONObject().put("code", fail.code).put("message", fail.message)
            Reply(fail.status, JSONObject().put("detail", detail).toString())
        }
        val bytes = reply.text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    @Synchronized
    private fun handle(method: String, rawPath: String, rawQuery: String, headers: Headers, text: String): Reply {
        if (!rawPath.startsWith("/api/v1/")) throw Fail(404, "NOT_FOUND", "接口不存在")
        // Split before decoding, so an encoded "/" inside a segment stays part of that segment.
        val segments = rawPath.removePrefix("/api/v1/").split("/").filter { it.isNotEmpty() }
            .map { decode(it.replace("+", "%2B")) }
        val query = rawQuery.split("&").filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore("=")) to decode(it.substringAfter("=", ""))
        }
        val body = if (text.isBlank()) JSONObject() else try {
            JSONObject(text)
        } catch (_: Exception) {
            throw Fail(400, "INVALID_JSON", "请求内容不是有效的 JSON")
        }
        val key = headers.getFirst("Idempotency-Key")
        fun at(vararg pattern: String) =
            segments.size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == segments[it] }
        return when {
            method == "GET" && at("_local", "version") -> ok(JSONObject().put("version", data.getString("version")))
            method == "POST" && at("auth", "admin", "login") -> adminLogin(body)
            method == "POST" && at("auth", "admin", "logout") -> logout(headers, admin = true)
            method == "POST" && at("station-bindings") -> bind(headers, body)
            method == "POST" && at("auth", "station", "login") -> stationLogin(body)
            method == "POST" && at("auth", "station", "logout") -> logout(headers, admin = false)
            method == "POST" && at("auth", "password", "change") -> changePassword(headers, body)
            method == "GET" && at("work-orders") -> orderList(headers, query)
            method == "GET" && at("work-orders", "*") -> {
                user(headers, admin = false)
                val order = order(segments[1])
                ok(JSONObject().put("work_order", summary(order).put("production_spec", route(order))))
            }
            method == "GET" && at("inspections", "workstations", "*", "status") -> {
                user(headers, admin = false)
                ok(stationStatus(segments[2]))
            }
            method == "POST" && at("inspections", "tasks", "*", "submit") -> submit(headers, segments[2], body, rawPath, key)
            method == "GET" && at("stations", "*", "process-options") -> {
                user(headers, admin = false)
                val order = order(query["work_order_no"].orEmpty())
                val processes = route(order).getJSONObject("processes")
                val items = processesAt(order, segments[1]).map {
                    JSONObject().put("code", it).put("name", processes.getJSONObject(it).optString("name"))
                }
                ok(JSONObject().put("items", JSONArray(items)))
            }
            method == "POST" && at("executions", "check-in") -> checkIn(headers, body, rawPath, key)
            method == "GET" && at("trace", "sn", "*") -> trace(headers, segments[2])
            else -> throw Fail(404, "NOT_FOUND", "接口不存在")
        }
    }

    private fun account(username: String) = accounts.objects().find { it.getString("username") == username }

    /** The account of a live session of the given kind whose user header matches; else 401. */
    private fun user(headers: Headers, admin: Boolean): JSONObject {
        val prefix = if (admin) "X-Admin-" else "X-Station-"
        val session = sessions[headers.getFirst(prefix + "Token").orEmpty()]
        if (session == null || session.admin != admin || session.username != headers.getFirst(prefix + "User")) {
            throw Fail(401, "UNAUTHORIZED", "会话无效或已过期，请重新登录")
        }
        return account(session.username) ?: throw Fail(401, "UNAUTHORIZED", "账号不存在，请重新登录")
    }

    private fun permit(account: JSONObject, permission: String, what: String) {
        if (permission !in account.optJSONArray("permissions").strings()) {
            throw Fail(403, "PERMISSION_DENIED", "当前账号没有${what}权限")
        }
    }

    private fun checkPassword(body: JSONObject): JSONObject {
        val account = account(body.optString("username").trim())
        if (account == null || account.getString("password") != body.optString("password")) {
            throw Fail(401, "LOGIN_FAILED", "用户名或密码错误")
        }
        return account
    }

    private fun newSession(account: JSONObject, admin: Boolean): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = Session(account.getString("username"), admin)
        return token
    }

    private fun adminLogin(body: JSONObject): Reply {
        val account = checkPassword(body)
        if (account.optString("role") != "admin") throw Fail(401, "LOGIN_FAILED", "用户名或密码错误")
        return ok(
            JSONObject()
                .put("username", account.getString("username"))
                .put("session_token", newSession(account, admin = true))
                .put("must_change_password", account.optBoolean("must_change_password")),
        )
    }

    private fun logout(headers: Headers, admin: Boolean): Reply {
        user(headers, admin)
        sessions.remove(headers.getFirst(if (admin) "X-Admin-Token" else "X-Station-Token"))
        return ok()
    }

    private fun bind(headers: Headers, body: JSONObject): Reply {
        user(headers, admin = true)
        val device = body.optString("device_id").trim()
        val station = body.optString("workstation_code").trim()
        if (device.isEmpty()) throw Fail(422, "DEVICE_ID_REQUIRED", "缺少设备标识")
        checkStation(station)
        val token = UUID.randomUUID().toString().replace("-", "")
        bindings[device] = station to token
        return ok(JSONObject().put("workstation_code", station).put("binding_token", token))
    }

    private fun stationLogin(body: JSONObject): Reply {
        val binding = bindings[body.optString("device_id")]
        if (binding == null || binding.first != body.optString("workstation_code") ||
            binding.second != body.optString("binding_token")) {
            throw Fail(403, "BINDING_INVALID", "设备未绑定到该工位或绑定已失效，请重新绑定")
        }
        val account = checkPassword(body)
        return ok(
            JSONObject()
                .put("username", account.getString("username"))
                .put("name", account.optString("name"))
                .put("session_token", newSession(account, admin = false))
                .put("permissions", JSONArray(account.optJSONArray("permissions").strings()))
                .put("must_change_password", account.optBoolean("must_change_password")),
        )
    }

    private fun changePassword(headers: Headers, body: JSONObject): Reply {
        val account = user(headers, admin = false)
        if (account.getString("password") != body.optString("old_password")) {
            throw Fail(400, "OLD_PASSWORD_INVALID", "原密码不正确")
        }
        if (body.optString("new_password").isBlank()) throw Fail(422, "NEW_PASSWORD_INVALID", "新密码不能为空")
        account.put("password", body.optString("new_password")).put("must_change_password", false)
        return ok()
    }

    private fun summary(order: JSONObject) = JSONObject(order, arrayOf(
        "work_order_no", "product_name", "product_code", "planned_qty", "completed_qty", "status",
    ))

    private fun orderList(headers: Headers, query: Map<String, String>): Reply {
        user(headers, admin = false)
        val text = query["query"].orEmpty().trim().lowercase()
        val status = query["status"].orEmpty().trim()
        val page = query["page"]?.toIntOrNull()?.coerceIn(1, 1_000_000) ?: 1
        val size = query["page_size"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val found = orders.objects()
            .filter { status.isEmpty() || it.getString("status") == status }
            .filter { order ->
                text.isEmpty() || listOf("work_order_no", "product_name", "product_code")
                    .any { order.getString(it).lowercase().contains(text) }
            }
            .sortedBy { it.getString("work_order_no") }
        return ok(
            JSONObject()
                .put("items", JSONArray(found.drop((page - 1) * size).take(size).map { summary(it) }))
                .put("total", found.size)
                .put("has_more", page * size < found.size),
        )
    }

    private fun order(number: String) = orders.objects().find { it.getString("work_order_no") == number }
        ?: throw Fail(404, "WORK_ORDER_NOT_FOUND", "工单不存在：$number")

    private fun route(order: JSONObject): JSONObject =
        data.getJSONObject("routes").getJSONObject(order.getString("route"))

    private fun enabled(order: JSONObject): List<String> {
        val processes = route(order).getJSONObject("processes")
        return processes.keys().asSequence()
            .filter { processes.getJSONObject(it).optBoolean("enabled", true) }.sorted().toList()
    }

    private fun processesAt(order: JSONObject, station: String): List<String> {
        val processes = route(order).getJSONObject("processes")
        return enabled(order)
            .filter { station in processes.getJSONObject(it).optJSONArray("workstation_codes").strings() }
    }

    private fun checkStation(station: String) {
        if (station !in data.getJSONArray("stations").strings()) {
            throw Fail(404, "STATION_NOT_FOUND", "工位不存在：$station")
        }
    }

    private fun isOpen(task: JSONObject) = task.getString("status") in listOf("pending", "in_progress", "overdue")

    private fun stationStatus(station: String): JSONObject {
        checkStation(station)
        val own = tasks.objects().filter { it.getString("workstation_code") == station }
        val reasons = own.mapNotNull { task ->
            val name = "点检任务 ${task.getString("task_id")}（${task.optString("template_name")}）"
            when {
                isOpen(task) -> "${name}尚未完成，完成前禁止进站"
                task.getString("status") == "failed" && task.optString("resolved_by_task_id").isEmpty() ->
                    "${name}判定不合格，需管理员安排复检"
                else -> null
            }
        }
        return JSONObject()
            .put("workstation_code", station)
            .put("blocked", reasons.isNotEmpty())
            .put("blocking_reasons", JSONArray(reasons.map { JSONObject().put("message", it) }))
            .put("tasks", JSONArray(own))
    }

    /**
     * Runs action once per (path, key): the same key with the same body gets the first successful
     * answer again, another body gets 409. Refusals are not recorded, so a corrected retry can pass.
     */
    private fun idempotent(path: String, key: String?, body: JSONObject, action: () -> Reply): Reply {
        if (key.isNullOrBlank()) return action()
        val sent = canon(body)
        replies["$path $key"]?.let { (first, reply) ->
            if (first != sent) throw Fail(409, "IDEMPOTENCY_CONFLICT", "该幂等键已用于不同的请求内容")
            return reply
        }
        return action().also { replies["$path $key"] = sent to it }
    }

    private fun judge(item: JSONObject, value: Any): Boolean = when (item.optString("input_type", "text")) {
        "number" -> {
            val number = (value as? Number)?.toString()?.toBigDecimalOrNull()
            val lower = item.optString("lower_limit").toBigDecimalOrNull()
            val upper = item.optString("upper_limit").toBigDecimalOrNull()
            number != null && (lower == null || number >= lower) && (upper == null || number <= upper)
        }
        "boolean" -> value is Boolean && value == item.optBoolean("expected_bool")
        "select" -> value is String && value in item.optJSONArray("options").strings()
        else -> true
    }

    private fun submit(headers: Headers, id: String, body: JSONObject, path: String, key: String?): Reply {
        permit(user(headers, admin = false), "inspection.submit", "提交点检")
        return idempotent(path, key, body) {
            val task = tasks.objects().find { it.getString("task_id") == id }
                ?: throw Fail(404, "TASK_NOT_FOUND", "点检任务不存在：$id")
            if (!isOpen(task)) throw Fail(409, "TASK_CLOSED", "点检任务已关闭，不能再次提交")
            val sent = body.optJSONArray("results")?.objects().orEmpty().associateBy { it.optString("item_code") }
            val results = JSONArray()
            for (item in task.getJSONObject("template_snapshot").getJSONArray("items").objects()) {
                val row = sent[item.getString("code")]
                val value = row?.opt("value")
                if (value == null || value == JSONObject.NULL || (value is String && value.isBlank())) {
                    if (item.optBoolean("required", true)) {
                        throw Fail(422, "REQUIRED_ITEM_MISSING", "必填项未填写：${item.optString("label")}")
                    }
                    continue
                }
                results.put(
                    JSONObject().put("item_code", item.getString("code")).put("value", value)
                        .put("note", row.optString("note")).put("evidence", row.optString("evidence"))
                        .put("passed", judge(item, value)),
                )
            }
            val passed = results.objects().all { it.getBoolean("passed") }
            task.put("status", if (passed) "passed" else "failed").put("results", results)
            ok(JSONObject().put("task", task))
        }
    }

    private fun checkIn(headers: Headers, body: JSONObject, path: String, key: String?): Reply {
        permit(user(headers, admin = false), "production.execute", "进站")
        return idempotent(path, key, body) {
            val unitCode = body.optString("unit_code")
            val number = body.optString("work_order_no")
            val station = body.optString("workstation_code")
            val process = body.optString("process_code")
            val unitKey = unitCode.trim().uppercase()
            if (unitKey.isEmpty()) throw Fail(422, "UNIT_CODE_REQUIRED", "请提供产品 SN")
            val order = order(number)
            if (order.getString("status") != "released") {
                throw Fail(409, "WORK_ORDER_NOT_RELEASED", "工单 $number 未释放，不能进站")
            }
            if (process !in processesAt(order, station)) {
                throw Fail(422, "PROCESS_NOT_AT_STATION", "工序 $process 不是该工单在工位 $station 可执行的工序")
            }
            if (stationStatus(station).getBoolean("blocked")) {
                throw Fail(409, "INSPECTION_BLOCKED", "点检门禁未通过，工位 $station 禁止进站")
            }
            val unit = units[unitKey]
            if (unit != null && unit.getString("work_order_no") != number) {
                throw Fail(409, "UNIT_ORDER_MISMATCH", "SN $unitKey 已属于工单 ${unit.getString("work_order_no")}")
            }
            val done = executions.filter { it.getString("unit_code").trim().uppercase() == unitKey }
                .map { it.getString("process_code") }
            val previous = route(order).getJSONObject("card_configs").optJSONObject(process)
                ?.optJSONArray("direct_previous").strings()
            val live = enabled(order)
            val missing = previous.filter { it in live && it !in done }
            if (missing.isNotEmpty()) {
                throw Fail(409, "PREVIOUS_PROCESS_MISSING", "前道工序未完成：${missing.joinToString("、")}")
            }
            units.getOrPut(unitKey) {
                JSONObject().put("unit_code", unitKey).put("work_order_no", number).put("status", "in_progress")
            }
            val execution = JSONObject().put("execution_id", "EX-%04d".format(executions.size + 1))
                .put("unit_code", unitCode).put("work_order_no", number)
                .put("workstation_code", station).put("process_code", process)
                .put("operator_name", body.optString("operator_name"))
                .put("steps", JSONArray()).put("completed_at", "").put("closed_reason", "")
            executions += execution
            ok(JSONObject().put("execution", execution))
        }
    }

    private fun trace(headers: Headers, sn: String): Reply {
        user(headers, admin = false)
        val unitKey = sn.trim().uppercase()
        val unit = units[unitKey] ?: throw Fail(404, "UNIT_NOT_FOUND", "未找到 SN：$unitKey")
        val own = executions.filter { it.getString("unit_code").trim().uppercase() == unitKey }
        return ok(
            JSONObject()
                .put("unit", unit)
                .put("executions", JSONArray(own.map { JSONObject().put("execution", it) })),
        )
    }
}

fun main(args: Array<String>) {
    val port = MesServer().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("MES stand-in on http://127.0.0.1:$port")
    Thread.currentThread().join()
}
