package com.lanlaren.metroapp

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * The example data (3 lines, 13 stations, one closed, 3 transfers) in a fresh Firestore; the
 * tutorial counts as seen unless [firstLaunch].
 */
internal fun seedExampleData(firstLaunch: Boolean = false) {
    ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("app_settings", 0).edit()
        .putBoolean(KEY_TUTORIAL_SHOWN, !firstLaunch).commit()
    System.setProperty(FirebaseFirestore.SEED_PROPERTY, File(System.getProperty("metroapp.root"), "stubs/data/firestore.json").path)
    FirebaseFirestore.resetForTests()
    FirebaseAuth.resetForTests()
}

/** The map tab as MainScreen shows it, the tutorial overlay above it. */
internal fun launchMap(compose: ComposeTestRule, tutorial: TutorialState = TutorialState()): ActivityController<ComponentActivity> {
    val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    val activity = controller.get()
    activity.setContent {
        MaterialTheme {
            Box {
                MetroMapScreen(MetroRepository(activity), NavHostController(activity), tutorial)
                TutorialOverlay(tutorial, 0f, 0f)
            }
        }
    }
    compose.waitUntil(10_000) { compose.onAllNodes(hasText("Пушкинская")).fetchSemanticsNodes().isNotEmpty() }
    return controller
}

/** The editable route field labelled [label] ("Откуда" / "Куда") in the opened panel. */
internal fun ComposeTestRule.routeField(label: String): SemanticsNodeInteraction =
    onNode(hasSetTextAction() and hasText(label))
