/*
 * Screen tests: MainActivity as the program starts it, where a job's own code lives in the screen.
 */
package com.dorrevio.mes

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorrevio.stubs.AndroidKeyStoreStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val keystore = AndroidKeyStoreStandIn.install()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnOrdersWithTheServerFieldOneTapAway() {
        rule.onNodeWithText("共 0 条 · 第 1 页").assertIsDisplayed()
        rule.onNodeWithText("账号").performClick()
        rule.onNodeWithText("MES 服务器地址").assertIsDisplayed()
    }
}
