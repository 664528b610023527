/*
 * Tests the update prompt. `remoteVersion` writes a versionCode to the `appVersion` document, runs
 * AppVersionViewModel's check and returns its `updateRequired`. The test checks three codes: the
 * installed one gives no prompt, a higher one gives info, and a non-numeric one gives none. It
 * also checks that the dialog's button opens the update link and dismisses once.
 */
package com.lanlaren.metroapp

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdatePromptTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Clears the Firestore store after each test, so a written version does not carry into the
     * next test.
     */
    @After fun reset() = FirebaseFirestore.resetForTests()

    private fun remoteVersion(code: String): AppVersionInfo? {
        FirebaseFirestore.getInstance().collection("appVersion").document("appVersion")
            .set(mapOf("versionCode" to code, "updateUrl" to "https://metroapp.example/app")).result
        val vm = AppVersionViewModel(app)
        vm.checkAppVersion()
        // Runs the main-thread work the check posted, so `updateRequired` holds its outcome when
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return vm.updateRequired.value
    }

    @Test fun aNewerVersionIsOfferedAndItsLinkOpened() {
        assertNull(remoteVersion("1")) // the installed versionCode
        val info = remoteVersion("2")!!
        var dismissed = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { UpdateAppDialog(info) { dismissed++ } }
        compose.onNodeWithText(app.getString(R.string.update_app_message)).assertExists()
        compose.onNodeWithText(app.getString(R.string.update_app_button)).performClick()
        // Null if no activity was started, which would fail the next line.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://metroapp.example/app", opened.dataString)
        // The same click both opened the link and called the dismiss callback, exactly once.
        assertEquals(1, dismissed)
        assertTrue(remoteVersion("x") == null)
    }
}
