/*
 * The start on this machine, which has no Android device: runs MainActivity under Robolectric (the
 * Android host here) against the MES stand-in on 127.0.0.1, as an operator would begin: the first
 * screen, then the Account page, where the stand-in's address is saved, the device bound to ST01 and
 * op02 logged in, then the orders. Each screen is printed as text and saved as a picture under
 * target/start/. Run it with `mvn test -Dtest=Start`; -Dmes.port=N picks the stand-in's port.
 */
package com.dorrevio.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import com.dorrevio.mes.MainActivity
import com.dorrevio.mes.MesViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val server = MesServer()
    private val port = server.start(Integer.getInteger("mes.port", 0))
    private val keystore = AndroidKeyStoreStandIn.install()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("MES stand-in on http://127.0.0.1:$port")
        show("1-first-screen")
        rule.onNodeWithText("账号").performClick()
        type("MES 服务器地址", "http://127.0.0.1:$port")
        press("保存服务器")
        type("管理员账号", "admin")
        type("管理员密码", "admin123")
        type("工位编码", "ST01")
        press("绑定工位")
        type("用户名", "op02")
        type("密码", "op02pass")
        press("登录")
        show("2-orders")
        server.stop()
    }

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun press(label: String) {
        rule.onNodeWithText(label).performScrollTo().performClick()
        val vm = ViewModelProvider(rule.activity)[MesViewModel::class.java]
        val deadline = System.currentTimeMillis() + 20_000
        while (vm.state.busy && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        show("after-$label")
    }

    private fun show(name: String) {
        rule.waitForIdle()
        println("== $name\n" + rule.onRoot().printToString())
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start").mkdirs()
        File("target/start/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
