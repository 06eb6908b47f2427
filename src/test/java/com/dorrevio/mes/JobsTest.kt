/*
 * One test a job, each through MesViewModel with its own SecureStore and HttpTransport, against the
 * MES stand-in on 127.0.0.1.
 */
package com.dorrevio.mes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Application context and the main looper that Fixture.act idles.
 */
@RunWith(RobolectricTestRunner::class)
internal class JobsTest : Fixture() {
    /**
     * Blank input and an ftp scheme are each refused with their own message. A trailing slash is
     * dropped before the address is stored.
     */
    @Test
    fun job01_setsTheServerAndRefusesEmptyOrMalformedOnes() {
        val vm = vm().act { configure(" ") }
        assertEquals("请输入服务器地址", vm.state.error)
        vm.act { configure("ftp://127.0.0.1:$port") }
        assertEquals("服务器地址须以 https:// 开头", vm.state.error)
        vm.act { configure("$address/") }
        assertEquals(address, vm.state.server)
        assertEquals("服务器地址已校验", vm.state.notice)
    }

    @Test
    fun job02_bindsTheDeviceToAStationWithAnAdministrator() {
        // An unknown station leaves an error and an empty binding token.
        val vm = vm().act { configure(address) }.act { bind("admin", "admin123", "ST99") }
        assertTrue(vm.state.error.isNotBlank())
        assertEquals("", vm.state.bindingToken)
        // The station code is trimmed, so " ST01 " binds as ST01.
        vm.act { bind("admin", "admin123", " ST01 ") }
        assertEquals("ST01", vm.state.station)
        assertTrue(vm.state.bindingToken.isNotBlank())
        assertEquals("工位绑定完成，请登录操作员账号", vm.state.notice)
    }

    @Test
    fun job03_logsInAndHoldsAFirstLoginForThePasswordChange() {
        // op01's first login is held on the Account page until the password changes. op02 goes
        // straight to Orders with a first page of 20 orders.
        val first = operator("op01", "init123")
        assertTrue(first.state.loggedIn && first.state.mustChangePassword)
        assertEquals(Page.Account, first.state.page)
        assertEquals("请先修改初始密码", first.state.notice)
        val regular = operator()
        assertEquals("李四", regular.state.name)
        assertEquals(Page.Orders, regular.state.page)
        assertEquals(20, regular.state.orders.size)
    }

    @Test
    fun job04_changesThePasswordAndRefusesAMismatch() {
        // The mismatch is refused before anything changes. After the real change, a fresh login
        // with the new password shows no forced change.
        val vm = operator("op01", "init123").act { changePassword("init123", "fresh-1", "fresh-2") }
        assertEquals("两次输入的新密码不一致", vm.state.error)
        vm.act { changePassword("init123", "fresh-1", "fresh-1") }
        assertEquals("密码已更新", vm.state.notice)
        assertFalse(vm.state.mustChangePassword)
        vm.act { logout() }.act { login("op01", "fresh-1") }
        assertTrue(vm.state.loggedIn && !vm.state.mustChangePassword)
    }

    @Test
    fun job05_logsOutAndKeepsTheQueuedRecords() {
        // Stopping the server before submit turns the submission into a queued record. Restarting
        // on the same port keeps the stored address valid.
        val vm = operator().openTask().fillTask()
        server.stop()
        vm.act { submit() }
        server.start(port)
        val queued = vm.state.records
        assertEquals("pending", queued.single().state)
        vm.act { logout() }
        assertFalse(vm.state.loggedIn)
        assertEquals(Page.Account, vm.state.page)
        assertEquals("已退出；待提交记录保留", vm.state.notice)
        // After logout the record list is unchanged, element for element.
        assertEquals(queued, vm.state.records)
    }

    @Test
    fun job06_searchesAndFiltersOrders() {
        // The padded query still finds only the matching product, so surrounding spaces do not
        // break the search.
        val vm = operator().act { query(" 电源 ") }.act { orders() }
        assertTrue(vm.state.orders.isNotEmpty() && vm.state.orders.all { it.product == "电源模块" })
        vm.act { query("") }.act { orders("draft") }
        assertTrue(vm.state.orders.isNotEmpty() && vm.state.orders.all { it.status == "draft" })
        vm.act { orders("") }
        // The progress fraction is compared exactly as a Float.
        assertEquals(0.2f, vm.state.orders.first { it.number == "WO-0001" }.fraction)
    }

    @Test
    fun job07_pagesForwardAndBack() {
        val vm = operator()
        // 23 orders at 20 per page put WO-0021 to WO-0023 on page 2. A page 3 request is refused
        // with an error.
        assertEquals(23, vm.state.total)
        vm.act { orderPage(2) }
        assertEquals(listOf("WO-0021", "WO-0022", "WO-0023"), vm.state.orders.map { it.number })
        assertFalse(vm.state.hasMore)
        vm.act { orderPage(3) }
        assertEquals("没有更多工单", vm.state.error)
        vm.act { orderPage(1) }
        assertEquals(1, vm.state.pageNumber)
        assertEquals("WO-0001", vm.state.orders.first().number)
    }

    @Test
    fun job08_opensAnOrderWithItsRoute() {
        // The route's last process, P30, runs only on ST02.
        val vm = operator().act { detail("WO-0001") }
        assertEquals(Page.OrderDetail, vm.state.page)
        val route = RoutePlanner.fromOrder(vm.state.orderDetail!!)
        assertEquals(listOf("P10", "P20", "P30"), route.map { it.code })
        assertEquals(listOf("ST02"), route.last().stations)
    }

    @Test
    fun job09_checksInAnSnOnceTheInspectionGatePasses() {
        // Check-in options are refused while the inspection gate blocks. After a passing
        // submission, P10 and P20 are offered. P20 is still refused for a new SN, while P10 is
        // accepted with the SN trimmed.
        val vm = operator().act { detail("WO-0001") }.act { processes() }
        assertEquals("点检门禁未通过，请先处理点检任务", vm.state.error)
        vm.openTask().fillTask().act { submit() }.act { detail("WO-0001") }.act { processes() }
        assertEquals(listOf("P10", "P20"), vm.state.processOptions.map { it.text("code") })
        vm.act { checkIn("sn-1", "P20") }
        assertTrue(vm.state.error.isNotBlank())
        vm.act { checkIn(" sn-1 ", "P10") }
        assertEquals("服务器已确认进站：sn-1。后续工序请在现有工位端继续。", vm.state.notice)
    }

    @Test
    fun job10_showsTheStationsInspectionGate() {
        // The gate starts blocked with at least one reason and exactly one task, T-100.
        val vm = operator().act { inspections() }
        assertEquals(Page.Inspections, vm.state.page)
        assertTrue(vm.state.inspectionStatus.optBoolean("blocked"))
        assertTrue(vm.state.inspectionStatus.array("blocking_reasons").length() > 0)
        assertEquals("T-100", vm.state.inspectionStatus.array("tasks").objects().single().text("task_id"))
    }

    @Test
    fun job11_keepsAnswersAsADraft() {
        // answer is recorded without act. A second view model, created like a restarted app, reads
        // the same draft back for the task.
        val vm = operator().openTask()
        vm.answer("TORQUE", Answer("7", note = "复紧"))
        val restarted = vm()
        restarted.task(vm.state.selectedTask!!)
        assertEquals(Answer("7", note = "复紧"), restarted.state.answers["TORQUE"])
    }

    @Test
    fun job12_submitsAnInspectionThatTheServerJudges() {
        // An empty submission names the first missing required item and records nothing. A torque
        // of 12 lies outside the limits, so the server judges it failed: the record is confirmed
        // and the gate stays blocked.
        val vm = operator().openTask().act { submit() }
        assertEquals("请完成必填项：拧紧扭矩", vm.state.error)
        assertTrue(vm.state.records.isEmpty())
        vm.fillTask(torque = "12").act { submit() }
        assertEquals("点检已提交，服务器判定不合格，请处理异常", vm.state.notice)
        assertEquals("confirmed", vm.state.records.single().state)
        assertTrue(vm.state.inspectionStatus.optBoolean("blocked"))
    }

    @Test
    fun job13_retriesAQueuedSubmission() {
        // The connection error keeps both the answers and the queued record. Retrying it after the
        // restart confirms it, removes it from currentPending and clears the gate.
        val vm = operator().openTask().fillTask()
        server.stop()
        vm.act { submit() }
        assertEquals("连接失败，请检查网络后重试；已有填写和待提交记录保留", vm.state.error)
        val queued = vm.state.currentPending.single()
        assertEquals("pending", queued.state)
        server.start(port)
        vm.act { retry(queued) }
        assertEquals("点检已提交，服务器判定合格", vm.state.notice)
        assertTrue(vm.state.currentPending.isEmpty())
        assertFalse(vm.state.inspectionStatus.optBoolean("blocked"))
    }

    @Test
    fun job14_tracesACheckedInProduct() {
        // The full chain, inspection then check-in then trace, is needed because only a checked-in
        // SN can be traced.
        val vm = operator().openTask().fillTask().act { submit() }.act { detail("WO-0001") }.act { processes() }
            .act { checkIn("sn-1", "P10") }.act { trace(" sn-1 ") }
        assertEquals(Page.Trace, vm.state.page)
        assertEquals("SN-1", vm.state.trace!!.obj("unit").text("unit_code"))
        val execution = vm.state.trace!!.array("executions").objects().single().obj("execution")
        assertEquals("P10" to "执行中", execution.text("process_code") to executionStatusLabel(execution))
        // An SN that was never checked in returns an error.
        vm.act { trace("unknown") }
        assertTrue(vm.state.error.isNotBlank())
    }

    @Test
    fun job15_navigatesAndKeepsTheBindingAcrossARestart() {
        // Back from a top page returns to Orders. An unknown order number leaves an error that
        // dismiss empties at once, without waiting.
        val vm = operator().act { navigate(Page.Trace) }
        assertEquals(Page.Trace, vm.state.page)
        vm.act { back() }
        assertEquals(Page.Orders, vm.state.page)
        vm.act { detail("WO-9999") }
        assertTrue(vm.state.error.isNotBlank())
        vm.dismiss()
        assertEquals("", vm.state.error)
        // A second view model restores the server, station and token but not the login. Logging in
        // again loads the first page of orders.
        val restarted = vm()
        assertEquals(listOf(address, "ST01", vm.state.bindingToken), restarted.state.let { listOf(it.server, it.station, it.bindingToken) })
        assertFalse(restarted.state.loggedIn)
        restarted.act { login("op02", "op02pass") }
        assertEquals(20, restarted.state.orders.size)
    }
}
