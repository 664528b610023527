/*
 * Drives the route panel of the map screen against the seeded example data in a Russian 400×800 dp
 * configuration. It covers typing and picking stations, recent stations that survive a relaunch,
 * favourites kept on a signed-in account, and a From station filled in from a simulated GPS
 * position. launchMap waits until the scheme shows. field matches a node carrying both a field's
 * label and its value, which is how the tests recognise a filled route field.
 */
package com.lanlaren.metroapp

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "ru-w400dp-h800dp")
class MetroMapPickTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Each test starts from a fresh Firestore and Auth with the tutorial marked as seen, so no
     * tutorial step is pending.
     */
    @Before fun seed() = seedExampleData()

    private fun field(label: String, value: String) = compose.onNode(hasText(label) and hasText(value))

    @Test fun typedNameIsSuggestedAndRemembered_closedNameIsNotKept() {
        val map = launchMap(compose)
        // The first "Откуда" node opens the panel before its editable field can take text.
        compose.onAllNodesWithText("Откуда")[0].performClick()
        compose.routeField("Откуда").performTextInput("пуш")
        // Once the suggestion appears, several nodes carry the name, so the last one is clicked.
        compose.onAllNodesWithText("Пушкинская").onLast().performClick()
        field("Откуда", "Пушкинская").assertExists()
        // The pick is stored by station id, 1-3, under RECENT_STATIONS_KEY in the DataStore; the
        // wait covers the asynchronous write.
        compose.waitUntil { runBlocking { metroDataStore(app).data.first()[RECENT_STATIONS_KEY] } == "1-3" }

        // A closed station typed in full is shown on the map instead of kept
        compose.onAllNodesWithText("Куда")[0].performClick()
        compose.routeField("Куда").performTextInput("Горьковская")
        compose.onNodeWithText("Станция закрыта").assertExists()
        field("Куда", "Горьковская").assertDoesNotExist()

        // The activity is torn down and a new one is launched, so the recent list below can only
        // come from the DataStore.
        map.pause().stop().destroy()
        launchMap(compose)
        compose.onAllNodesWithText("Куда")[0].performClick()
        compose.onNodeWithText("Недавние").assertExists()
        compose.onAllNodesWithText("Пушкинская").onLast().performClick()
        field("Куда", "Пушкинская").assertExists()
    }

    @Test fun signedInUserKeepsUpToFiveFavouritesOnTheAccount() {
        launchMap(compose)
        compose.onNodeWithText("Пушкинская").performClick()
        compose.onAllNodesWithText("Отсюда").assertCountEquals(1)
        compose.onNodeWithContentDescription("Добавить в избранное").assertDoesNotExist() // a guest has none

        // Creating the account signs the user in, and after that the favourite button can be
        // clicked on each card.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("fav@metroapp.example", "secret1").result.user!!.uid
        listOf("Пушкинская", "Владимирская", "Маяковская", "Сенная площадь", "Гостиный двор", "Василеостровская").forEach {
            compose.onAllNodesWithText(it)[0].performClick()
            compose.onNodeWithContentDescription("Добавить в избранное").performClick()
        }
        // The sixth add is refused with a limit dialog.
        compose.onNodeWithText("Достигнут лимит избранного").assertExists()
        compose.onNodeWithText("Понятно").performClick()
        compose.waitUntil {
            val doc = FirebaseFirestore.getInstance().collection("users").document(uid).get().result
            // The account list must equal these five ids in this order; it ends with 1-3,
            // Пушкинская, the first station added. The wait polls because the write is
            // asynchronous.
            doc.get("favoriteStations") == listOf("3-2", "2-3", "3-3", "1-2", "1-3")
        }
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.onAllNodesWithText("Откуда")[0].performClick()
        compose.onNodeWithText("Избранное").assertExists()
        compose.onAllNodesWithText("Гостиный двор").assertCountEquals(2) // on the map and among the favourites
    }

    @Test fun nearestStationFillsFromAndTheFieldsSwapAndClear() {
        // Both settings are needed: one for location detection and one for auto-filling the start
        // station.
        app.getSharedPreferences("app_settings", 0).edit()
            .putBoolean("location_auto_detect", true).putBoolean("auto_fill_from_station", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        launchMap(compose)
        // The position is set after launch, and the test then waits for the nearest station,
        // Сенная площадь, to appear in From.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.9269; longitude = 30.3210 })
        compose.waitUntil { compose.onAllNodes(hasText("Откуда") and hasText("Сенная площадь")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Маяковская").performClick()
        compose.onNodeWithText("Сюда").performClick()
        // Before the swap, From is Сенная площадь and To is Маяковская; ⇄ exchanges them.
        compose.onNodeWithText("⇄").performClick()
        field("Откуда", "Маяковская").assertExists()
        field("Куда", "Сенная площадь").assertExists()
        // The first ✕ clears only From; To keeps Сенная площадь in exactly one node.
        compose.onAllNodesWithText("✕")[0].performClick()
        field("Откуда", "Маяковская").assertDoesNotExist()
        assertEquals(1, compose.onAllNodes(hasText("Куда") and hasText("Сенная площадь")).fetchSemanticsNodes().size)
    }
}
