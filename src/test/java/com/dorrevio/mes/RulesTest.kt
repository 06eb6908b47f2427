/*
 * The rules the jobs rest on that need no Android host: pending records, the route's layers,
 * inspection validation and the server address.
 */
package com.dorrevio.mes

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * These rules are plain JVM code, so no Robolectric runner is used.
 */
class RulesTest {
    /**
     * The test fails unless the block throws an IllegalArgumentException; the result is its
     * message.
     */
    private fun refusal(block: () -> Unit): String = assertThrows(IllegalArgumentException::class.java, block).message!!

    @Test
    fun pendingRecordsAreThoseOfThisServerUserAndStationStillOpen() {
        // The defaults match the state below, so each record differs from it only where an
        // argument says so.
        fun record(id: String, state: String, server: String = "s", user: String = "u", task: String = "T1") =
            PendingSubmission(id, server, user, "ST01", task, "{}", state)
        val state = AppState(
            server = "s", username = "u", station = "ST01",
            records = listOf(
                record("a", "pending"), record("b", "rejected", task = "T2"), record("c", "confirmed"),
                record("d", "superseded"), record("e", "pending", server = "x"), record("f", "pending", user = "v"),
            ),
        )
        // a (pending) and b (rejected) are kept. c and d are dropped for their states, e for its
        // server and f for its user.
        assertEquals(listOf("a", "b"), state.currentPending.map { it.id })
        // Only the pending record matches a task. Task T2 has the rejected record b, yet
        // selectedPending is null.
        assertEquals("a", state.copy(selectedTask = JSONObject().put("task_id", "T1")).selectedPending?.id)
        assertNull(state.copy(selectedTask = JSONObject().put("task_id", "T2")).selectedPending)
    }

    @Test
    fun routeIsReleasedInLayersAndACycleIsRefused() {
        // Z is disabled, X is unknown, and D has no card config and no stations.
        val order = JSONObject(
            """{"production_spec": {
                "processes": {"C": {"name": "终检"}, "B": {"workstation_code": "ST02"}, "A": {"workstation_codes": ["ST01"]},
                              "D": {}, "Z": {"enabled": false}},
                "card_configs": {"B": {"direct_previous": ["A"]}, "C": {"direct_previous": ["B", "X", "Z"]}}}}""",
        )
        val route = RoutePlanner.fromOrder(order)
        // A and D have no predecessors and come first, then B, then C. C does not wait for X or Z,
        // and Z is left out of the route.
        assertEquals(listOf("A", "D", "B", "C"), route.map { it.code })
        // Stations come from workstation_codes or the single workstation_code; a process with
        // neither gets an empty list.
        assertEquals(listOf(listOf("ST01"), emptyList(), listOf("ST02"), emptyList()), route.map { it.stations })
        assertEquals("终检", route.last().name)
        // Making A follow C closes the loop A, B, C, so the whole route is refused.
        order.getJSONObject("production_spec").getJSONObject("card_configs").put("A", JSONObject("""{"direct_previous": ["C"]}"""))
        assertEquals("服务器工艺路线存在循环，请联系管理员核对", refusal { RoutePlanner.fromOrder(order) })
    }

    @Test
    fun inspectionAnswersAreTypedAndEachRuleRefusesWithItsMessage() {
        fun item(code: String, type: String, required: Boolean = true, evidence: Boolean = false) =
            InspectionItem(code, "项$code", type, required, false, evidence, true, "", "", "", listOf("A", "B"))
        val items = listOf(item("n", "number"), item("b", "boolean"), item("s", "select"), item("t", "text", false, true))
        val answers = mapOf("n" to Answer(" 12.50 "), "b" to Answer("false"), "s" to Answer("B"), "t" to Answer(" "))
        // Four items give three rows, because the optional text item with a blank answer is left
        // out. The number keeps its trimmed text, "12.50", and "false" becomes a Boolean.
        val rows = InspectionValidation.results(items, answers)
        assertEquals(3, rows.length())
        assertEquals("12.50", rows.getJSONObject(0).get("value").toString())
        assertEquals(false, rows.getJSONObject(1).get("value"))
        // In order, these show: a missing required answer, a non-numeric number, a boolean not
        // written exactly as lowercase true or false, an option outside A and B, an evidence item
        // answered without evidence, all answers empty, and no items at all.
        assertEquals("请完成必填项：项n", refusal { InspectionValidation.results(items, answers - "n") })
        assertEquals("项n必须填写有效数值", refusal { InspectionValidation.results(items, answers + ("n" to Answer("abc"))) })
        assertEquals("请选择项b的检查结果", refusal { InspectionValidation.results(items, answers + ("b" to Answer("True"))) })
        assertEquals("项s的选项无效", refusal { InspectionValidation.results(items, answers + ("s" to Answer("C"))) })
        assertEquals("请补充证据：项t", refusal { InspectionValidation.results(items, answers + ("t" to Answer("x"))) })
        assertEquals("请至少填写一项点检结果", refusal { InspectionValidation.results(items.takeLast(1), emptyMap()) })
        assertEquals("此任务没有可填写项目，请联系管理员", refusal { InspectionValidation.results(emptyList(), answers) })
    }

    @Test
    fun serverAddressIsNormalizedAndMalformedOnesRefused() {
        // Surrounding spaces and a trailing slash are removed. The second argument decides whether
        // http is allowed, and ftp is refused either way.
        assertEquals("https://mes.example:8443", HttpTransport.normalizeServer(" https://mes.example:8443/ ", false))
        assertEquals("http://127.0.0.1:8080", HttpTransport.normalizeServer("http://127.0.0.1:8080", true))
        assertEquals("服务器地址须以 https:// 开头", refusal { HttpTransport.normalizeServer("http://127.0.0.1:8080", false) })
        assertEquals("服务器地址须以 https:// 开头", refusal { HttpTransport.normalizeServer("ftp://mes.example", true) })
        assertEquals("服务器地址不能包含路径", refusal { HttpTransport.normalizeServer("https://mes.example/api", true) })
        for (bad in listOf("mes.example", "https://user@mes.example", "https://mes.example?x=1", "https://mes.example#top")) {
            // The bad input is passed as the failure message, so a failing case names itself.
            assertEquals(bad, "服务器地址需包含主机名，且不能带账号、查询或片段", refusal { HttpTransport.normalizeServer(bad, true) })
        }
        assertEquals("服务器地址格式无效", refusal { HttpTransport.normalizeServer("https://mes example", true) })
    }
}
