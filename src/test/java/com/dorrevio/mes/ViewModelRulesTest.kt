/*
 * The view model's own rules, with a store in memory and a transport that answers as each case
 * needs: which failures leave a queued record pending or rejected, how a check-in record is resent
 * or replaced, a 401, unreadable storage, and SecureStore itself.
 */
package com.dorrevio.mes

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorrevio.stubs.AndroidKeyStoreStandIn
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * What the view model stored, by name; the check-in test parses records from here.
     */
    private val saved = mutableMapOf<String, String>()
    /**
     * Every key the transport got, in order and with nulls, to tell a resend from a fresh request.
     */
    private val sentKeys = mutableListOf<String?>()
    /**
     * Answer to a request body; the default throws IOException, as if the server were down.
     */
    private var answer: (JSONObject?) -> JSONObject = { throw IOException("down") }
    private val store = object : RecordStore {
        override fun get(name: String) = saved[name]
        override fun put(name: String, value: String) { saved[name] = value }
    }
    private val transport = object : Transport {
        // Server, path, method and credentials are ignored.
        override suspend fun request(server: String, path: String, method: String, body: JSONObject?, credentials: Credentials, key: String?): JSONObject {
            sentKeys += key
            return answer(body)
        }
    }
    /**
     * Record r1 for task T1: an answer naming task T9 does not confirm it.
     */
    private val record = PendingSubmission("r1", "https://mes", "op", "ST01", "T1", """{"results":[]}""")
    /**
     * Signed in with both permissions, order WO1 released and process P10 offered; checkIn's
     * record key takes server, username and station from here.
     */
    private val vm = MesViewModel(app, store, transport).apply {
        state = state.copy(
            server = "https://mes", username = "op", station = "ST01", token = "t",
            permissions = setOf("inspection.submit", "production.execute"), records = listOf(record),
            orderDetail = JSONObject().put("work_order_no", "WO1").put("status", "released"),
            processOptions = listOf(JSONObject().put("code", "P10")),
        )
    }

    /**
     * Drains the main looper so work the action queued there finishes before the caller asserts.
     */
    private fun act(action: MesViewModel.() -> Unit) {
        vm.action()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun failWith(error: Exception) {
        answer = { throw error }
    }

    @Test
    fun aQueuedSubmissionIsRejectedOnlyOnADefinitiveClientError() {
        // Cases run in order on one record, each starting where the last left it: after the 422
        // rejects it, the 409 returns it to pending.
        val cases = listOf(
            ApiFailure(422, "ITEM_INVALID", "不合规") to "rejected",
            ApiFailure(409, "IDEMPOTENCY_CONFLICT", "冲突") to "pending",
            ApiFailure(400, "INVALID_RESPONSE", "无效") to "pending",
            ApiFailure(500, "SERVER", "故障") to "pending",
            IOException("down") to "pending",
        )
        for ((error, expected) in cases) {
            failWith(error)
            act { retry(vm.state.records.single()) }
            assertEquals(error.toString(), expected, vm.state.records.single().state)
        }
        answer = { JSONObject().put("task", JSONObject().put("task_id", "T9").put("status", "passed")) }
        act { retry(record) }
        assertEquals("服务器未返回有效点检确认，记录保留待核对", vm.state.error)
        answer = { JSONObject().put("task", JSONObject().put("task_id", "T1").put("status", "passed")) }
        act { retry(record) }
        assertEquals("confirmed", vm.state.records.single().state)
        // Every retry sent r1 as its key.
        assertEquals(listOf("r1"), sentKeys.filterNotNull().distinct())
        act { retry(record) }
        assertEquals("此记录已确认或已由后续提交替代", vm.state.error)
    }

    @Test
    fun aConfirmedSubmissionSupersedesEarlierRejectedOnesOfItsTask() {
        val rejected = record.copy(id = "r0", state = "rejected")
        vm.state = vm.state.copy(records = listOf(rejected, record))
        // A failed judgment still confirms: r1 becomes confirmed, the earlier r0 of the same task
        // becomes superseded, and the notice reports the failure.
        answer = { JSONObject().put("task", JSONObject().put("task_id", "T1").put("status", "failed")) }
        act { retry(record) }
        assertEquals(listOf("superseded", "confirmed"), vm.state.records.map { it.state })
        assertEquals("点检已提交，服务器判定不合格，请处理异常", vm.state.notice)
    }

    @Test
    fun aCheckInIsResentUnchangedUntilResolvedAndReplacedAfterwards() {
        // Server, username, station, trimmed SN and process, with no work order, so the WO2
        // attempt below hits this same record.
        val key = "checkin:https://mes:op:ST01:SN1:P10"
        failWith(ApiFailure(409, "IDEMPOTENCY_CONFLICT", "冲突"))
        act { checkIn(" SN1 ", "P10") }
        act { checkIn("SN1", "P10") }
        assertEquals("pending", JSONObject(saved[key]!!).text("state"))
        // The padded and plain SN share one record, and the resend reused the first key.
        assertEquals(sentKeys[0], sentKeys[1])
        // The same SN and process on another order is refused while the first request is pending.
        vm.state = vm.state.copy(orderDetail = JSONObject().put("work_order_no", "WO2").put("status", "released"))
        act { checkIn("SN1", "P10") }
        assertEquals("此 SN 的原进站请求尚未确认，请回到原工单核对；不可改为其他请求", vm.state.error)
        vm.state = vm.state.copy(orderDetail = JSONObject().put("work_order_no", "WO1").put("status", "released"))
        // A 422 marks the record rejected, after which a new request may replace it.
        failWith(ApiFailure(422, "PREVIOUS_PROCESS_MISSING", "前道未完成"))
        act { checkIn("SN1", "P10") }
        assertEquals("rejected", JSONObject(saved[key]!!).text("state"))
        answer = { body -> JSONObject().put("execution", JSONObject(body.toString()).put("execution_id", "E1")) }
        act { checkIn("SN1", "P10") }
        val confirmed = JSONObject(saved[key]!!)
        assertEquals("confirmed" to "E1", confirmed.text("state") to confirmed.text("execution_id"))
        // After one replacement the history holds one entry, and the replacing request used a new
        // key.
        assertEquals(1, confirmed.array("history").length())
        assertTrue(sentKeys.last() != sentKeys.first())
    }

    @Test
    fun aRejectedSessionIsDroppedAndUnreadableStorageStopsEveryAction() {
        // A 401 drops the session: the page goes back to Account and the token is cleared, while
        // queued records are kept.
        failWith(ApiFailure(401, "UNAUTHORIZED", "会话已失效"))
        act { orders() }
        assertEquals(Page.Account to "会话已失效", vm.state.page to vm.state.error)
        assertEquals("" to listOf(record), vm.state.token to vm.state.records)
        // Every read throws, so construction already reports it, and configure is then refused
        // rather than written.
        val broken = MesViewModel(app, object : RecordStore {
            override fun get(name: String): String = throw IllegalArgumentException("本地加密记录损坏，原记录已保留")
            override fun put(name: String, value: String) = Unit
        }, transport)
        assertEquals("本地加密记录无法读取，原文件已保留；请检查设备密钥", broken.state.error)
        broken.configure("https://mes")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("本地加密记录无法读取，已停止写入，请联系管理员检查设备密钥", broken.state.error)
    }

    @Test
    fun secureStoreReadsBackWhatAnotherInstanceWroteAndRefusesADamagedValue() {
        // Registers AndroidKeyStoreStandIn as the AndroidKeyStore provider that SecureStore needs
        // under Robolectric.
        AndroidKeyStoreStandIn.install()
        SecureStore(app).put("settings", """{"server":"https://mes"}""")
        // A second instance decrypts it, as AndroidKeyStoreStandIn keeps keys for the whole
        // process.
        assertEquals("""{"server":"https://mes"}""", SecureStore(app).get("settings"))
        val raw = app.getSharedPreferences("mes_secure_v1", Context.MODE_PRIVATE)
        // The plaintext is not stored as is.
        assertTrue(!raw.getString("settings", "")!!.contains("mes"))
        raw.edit().putString("settings", "not-encrypted").commit()
        // Text not in the encrypted form throws IllegalArgumentException, whose message matches
        // the broken store of the previous test.
        val error = assertThrows(IllegalArgumentException::class.java) { SecureStore(app).get("settings") }
        assertEquals("本地加密记录损坏，原记录已保留", error.message)
    }
}
