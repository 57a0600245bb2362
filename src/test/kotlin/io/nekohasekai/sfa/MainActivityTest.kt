/*
 * Checks the first screen of the real MainActivity. Every Page entry's title must be displayed, so
 * an entry whose title the dashboard does not show fails this test.
 */
package io.nekohasekai.sfa

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.nekohasekai.sfa.compose.screen.dashboard.Page
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheDashboardWithItsFiveTabs() {
        Page.entries.forEach { rule.onNodeWithText(it.title).assertIsDisplayed() }
    }
}
