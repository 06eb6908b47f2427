/*
 * Screen tests: MainActivity as the program starts it, against the MES stand-in, where a job's own
 * code lives in the screen: the start, a scan reaching check-in, and an answer reaching the draft.
 */
package com.dorrevio.mes

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
internal class ScreenTest : Fixture() {
    /**
     * The rule launches MainActivity before each test, so the screen is composed with a fresh,
     * unconfigured view model.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The view model is looked up from the activity, so the test drives the same instance the
     * screen draws.
     */
    private val appVm get() = ViewModelProvider(rule.activity)[MesViewModel::class.java]

    /** The screen's own view model, configured, bound and logged in as op02. */
    private fun loggedIn() = appVm.act { configure(address) }.act { bind("admin", "admin123", "ST01") }.act { login("op02", "op02pass") }

    @Test
    fun startsOnOrdersWithTheServerFieldOneTapAway() {
        // Before any login, the order list shows zero orders on page 1.
        rule.onNodeWithText("共 0 条 · 第 1 页").assertIsDisplayed()
        rule.onNodeWithText("账号").performClick()
        rule.onNodeWithText("MES 服务器地址").assertIsDisplayed()
    }

    @Test
    fun aScannedSnFillsTheCheckInDialogAndIsCheckedIn() {
        // The state is prepared through the view model. navigate is called without act because it
        // needs no wait.
        loggedIn().openTask().fillTask().act { submit() }.act { detail("WO-0001") }.navigate(Page.Work)
        rule.onNodeWithText("选择工序进站").performClick()
        // act with an empty action only waits for the options request to finish, so the dialog
        // exists before the next click.
        appVm.act { }
        rule.onNodeWithText("扫码").performClick()
        // The scan activity started for a result is answered with the barcode extra, as a scanner
        // would answer.
        val scan = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "sn-7"))
        rule.onNodeWithText("sn-7").assertIsDisplayed()
        // appVm.act { } waits for the check-in before the notice is read.
        rule.onNodeWithText("提交").performClick()
        appVm.act { }
        assertEquals("服务器已确认进站：sn-7。后续工序请在现有工位端继续。", appVm.state.notice)
    }

    @Test
    fun anAnswerTypedInTheFormIsKeptAsADraft() {
        loggedIn().openTask()
        // The first field and the first pass choice belong to TORQUE and GUARD. The answers reach
        // the draft without any submit.
        rule.onAllNodesWithText("检查值")[0].performScrollTo().performTextInput("7.5")
        rule.onAllNodesWithText("合格")[0].performScrollTo().performClick()
        rule.waitForIdle()
        // A second view model reads the draft back for the same task.
        val restored = vm().apply { task(appVm.state.selectedTask!!) }.state.answers
        assertEquals(listOf("7.5", "true"), listOf(restored["TORQUE"]?.value, restored["GUARD"]?.value))
    }
}
