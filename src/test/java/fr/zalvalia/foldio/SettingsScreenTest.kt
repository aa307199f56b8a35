package fr.zalvalia.foldio

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class SettingsScreenTest {
    @get:Rule(order = 0) val device = DeviceRule { addTrack("Music/lib/A/a1.wav") }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsThePlaylistsScreenAskingForAFolder() {
        rule.waitForText("No music folder selected")
        rule.onNodeWithText("Playlists").assertExists()
        rule.onNodeWithText("Go to settings").performClick()
        rule.onNodeWithText("Music folder").assertExists()
    }

    @Test
    fun pickedFolderIsStoredShownAndLoadsThePlaylists() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Select music folder").performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(treeUri("Music/lib")))
        rule.waitForText(treeUri("Music/lib").toString())
        rule.onNodeWithText("Change music folder").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("A")
        rule.onNodeWithText("1 tracks").assertExists()
    }
}
