/*
 * What the tests share: the MES stand-in on 127.0.0.1 with fresh seed data, the keystore stand-in,
 * MesViewModel built as the program builds it, and a wait for its work to finish.
 */
package com.dorrevio.mes

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorrevio.stubs.AndroidKeyStoreStandIn
import com.dorrevio.stubs.MesServer
import org.junit.After
import org.robolectric.Shadows.shadowOf

internal open class Fixture {
    val server = MesServer()
    val port = server.start()
    val address = "http://127.0.0.1:$port"

    init {
        AndroidKeyStoreStandIn.install()
    }

    @After
    fun stopServer() = server.stop()

    fun vm() = MesViewModel(ApplicationProvider.getApplicationContext())

    /** Runs one action and idles the main looper until the view model is no longer busy. */
    fun MesViewModel.act(action: MesViewModel.() -> Unit): MesViewModel {
        action()
        val deadline = System.currentTimeMillis() + 20_000
        while (state.busy && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return this
    }

    /** Configured, bound to ST01 and logged in; op02 has both permissions and no forced change. */
    fun operator(username: String = "op02", password: String = "op02pass") =
        vm().act { configure(address) }.act { bind("admin", "admin123", "ST01") }.act { login(username, password) }

    fun MesViewModel.openTask() = act { inspections() }.apply { task(state.inspectionStatus.array("tasks").objects().first()) }

    /** Answers the seed task T-100 within its limits, or with a torque outside them. */
    fun MesViewModel.fillTask(torque: String = "7") = apply {
        answer("TORQUE", Answer(torque))
        answer("GUARD", Answer("true"))
        answer("FIXTURE", Answer("FX-1"))
    }
}
