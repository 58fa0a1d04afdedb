/*
 * Drives MainActivity through Robolectric and the Compose test rule, then checks each card on the
 * main screen against shared state. Every test begins with a saved pairing, so the activity opens
 * on the main cards and not on the pairing form. Tests change state through Zustand, Einstellungen
 * or the Robolectric shadows, then assert on the rendered texts and on the intents the app records
 * as started. Each starten() is wrapped in use, which closes that activity before the next launch.
 * The order of steps inside a test matters because recorded intents are taken off their queue one
 * at a time.
 */
package de.valvitix.wifipilot

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Die Karten des Hauptbildschirms: Rechte, Steuerung, letzte Werte, Protokoll. */
@RunWith(AndroidJUnit4::class)
class KartenTest {
    /**
     * The empty rule launches nothing itself; it finds the Compose content of whatever activity
     * starten() opened.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var context: Context
    /**
     * Each nextStartedActivity or nextStartedService call on this shadow returns and removes the
     * oldest recorded intent, so the assertions must follow the clicks in the same order.
     */
    private val anwendung get() = shadowOf(context as Application)
    /**
     * assertArrayEquals compares these position by position, so this is the exact order the rights
     * card must request; the same array is later granted in one go.
     */
    private val rechte = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    @Before
    fun vorbereiten() {
        context = testumgebung()
        // With a pairing stored, the activity shows the main cards instead of the setup form.
        Einstellungen.speichereKopplung(context, "http://localhost:1", "token", "Messhandy 1")
    }

    /**
     * Launches a fresh MainActivity; callers close it with use so only one activity holds Compose
     * content at a time.
     */
    private fun starten() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Sets through the PowerManager shadow whether this package counts as exempt from battery
     * optimisation, which decides whether the battery item appears on the to-do card.
     */
    private fun akkuFrei(frei: Boolean) =
        shadowOf(context.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(context.packageName, frei)

    @Test
    fun rechteKarteFordertFehlendesAn() {
        // Nothing is granted and the exemption is off, so all three permission lines and both
        // buttons must show.
        akkuFrei(false)
        starten().use { szenario ->
            compose.onNodeWithText("Noch zu erledigen").assertExists()
            compose.onNodeWithText("Standort", substring = true).assertExists()
            compose.onNodeWithText("Telefonstatus", substring = true).assertExists()
            compose.onNodeWithText("Mitteilungen", substring = true).assertExists()

            compose.onNodeWithText("Berechtigungen erteilen").performClick()
            // Robolectric records the permission request instead of showing a dialog, so the
            // requested array can be compared here.
            szenario.onActivity { activity ->
                assertArrayEquals(rechte, shadowOf(activity).lastRequestedPermission.requestedPermissions)
            }

            compose.onNodeWithText("Akku-Optimierung ausschalten").performClick()
            // The click starts a settings activity; the shadow only records the intent.
            val absicht = anwendung.nextStartedActivity
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, absicht.action)
            assertEquals("package:de.valvitix.wifipilot", absicht.dataString)
        }

        // Granting happens after the first activity is closed; the next launch must show the card
        // with only the battery item left.
        anwendung.grantPermissions(*rechte)
        starten().use {
            compose.onNodeWithText("Noch zu erledigen").assertExists()
            compose.onNodeWithText("Berechtigungen erteilen").assertDoesNotExist()
            compose.onNodeWithText("Akku-Optimierung ausschalten").assertExists()
        }
        // With all permissions and the exemption in place, the whole to-do card must be gone.
        akkuFrei(true)
        starten().use { compose.onNodeWithText("Noch zu erledigen").assertDoesNotExist() }
    }

    @Test
    fun steuerungStartetStopptUndWaehltTakt() {
        starten().use {
            // onNode throws if more than one node matches, so this also proves the switch is the
            // only toggleable node; performScrollTo is needed because the card may lie below the
            // visible area.
            val schalter = compose.onNode(isToggleable())
            schalter.performScrollTo().assertIsOff().performClick()
            assertEquals(MessDienst.AKTION_START, anwendung.nextStartedService.action)

            // The test does not wait for the service to change the state; it sets laeuft itself
            // before expecting the switch to be on.
            Zustand.setzeLaeuft(true)
            schalter.assertIsOn()
            compose.onNodeWithText("Messung läuft").assertExists()
            schalter.performClick()
            assertEquals(MessDienst.AKTION_STOPP, anwendung.nextStartedService.action)

            // 30 s is preselected in a fresh environment; choosing 60 s must move the selection,
            // store 60 in Einstellungen and update the summary text.
            compose.onNodeWithText("30 s").assertIsSelected()
            compose.onNodeWithText("60 s").performScrollTo().performClick().assertIsSelected()
            compose.onNodeWithText("30 s").assertIsNotSelected()
            assertEquals(60, Einstellungen.taktSekunden(context))
            compose.onNodeWithText("alle 60 Sekunden", substring = true).assertExists()

            compose.onNodeWithText("Jetzt messen").performScrollTo().performClick()
            assertEquals(MessDienst.AKTION_JETZT_MESSEN, anwendung.nextStartedService.action)
            // Once Zustand reports a measurement in progress, the button changes its label and
            // must be disabled.
            Zustand.setzeMisst(true)
            compose.onNodeWithText("Wird gemessen …").assertIsNotEnabled()
        }
    }

    @Test
    fun werteZeigenLetzteMessungUndWarnungen() {
        starten().use {
            // Before any measurement, both the value card and the upload line show placeholders.
            compose.onNodeWithText("Noch keine Messung").assertExists()
            compose.onNodeWithText("noch keine").assertExists()

            // Starting from leereMessung leaves every field not set here unrecorded, which lets
            // the test check that such fields get no row.
            val messung = leereMessung().copy(
                transport = "wlan", validiert = true, wlanVerbunden = true, ssid = "Buero", rssi = -61,
                kanal = 6, band = "2.4", httpMs = 42, httpStatus = 204, zielMs = 80, zielStatus = 200,
                gateway = "192.168.1.1", gatewayMs = 3, oeffentlicheIp = "203.0.113.7", betreiber = "Netz AG",
            )
            // gepuffert = 3 must appear as "3 Messungen"; verdeckt and ortAus each add their own
            // warning line.
            Zustand.neueMessung(messung, verdeckt = true, ortAus = true, gepuffert = 3)
            Zustand.setzeFehler("Sonde kaputt")
            Zustand.uploadGescheitert("Server antwortet mit 500", 3)
            // The state changes come from outside Compose, so the test waits for recomposition
            // before asserting.
            compose.waitForIdle()
            // Each derived format is checked, e.g. rssi -61 gives "-61 dBm", kanal 6 with band 2.4
            // gives "6 (2.4 GHz)", httpMs 42 with status 204 gives "42 ms (HTTP 204)", and gateway
            // plus gatewayMs are joined with " · ".
            for (text in listOf(
                "wlan", "Buero", "-61 dBm", "6 (2.4 GHz)", "42 ms (HTTP 204)", "80 ms (HTTP 200)",
                "192.168.1.1 · 3 ms", "203.0.113.7 · Netz AG", "3 Messungen",
                "WLAN-Name und -Kennung sind verdeckt – der Standortzugriff fehlt.",
                "Die Ortung ist aus – ohne sie meldet Android keine WLAN-Angaben.",
                "Messfehler: Sonde kaputt", "Übertragung: Server antwortet mit 500",
            )) compose.onNodeWithText(text).assertExists()
            // Nicht Erfasstes bekommt keine Zeile.
            compose.onNodeWithText("Mobilfunk").assertDoesNotExist()
            compose.onNodeWithText("Durchsatz").assertDoesNotExist()
            compose.onNodeWithText("Noch keine Messung").assertDoesNotExist()

            // A successful upload must clear the upload error and the "noch keine" placeholder;
            // the second measurement, with both flags false, removes both warnings.
            Zustand.uploadGelungen(3, 0)
            Zustand.neueMessung(messung, verdeckt = false, ortAus = false, gepuffert = 0)
            compose.waitForIdle()
            compose.onNodeWithText("noch keine").assertDoesNotExist()
            compose.onNodeWithText("Übertragung:", substring = true).assertDoesNotExist()
            compose.onNodeWithText("verdeckt", substring = true).assertDoesNotExist()
            compose.onNodeWithText("Die Ortung ist aus", substring = true).assertDoesNotExist()
        }
    }

    @Test
    fun protokollZeigtNeuesteZuerst() {
        starten().use {
            // The log card stays hidden while the log is empty.
            compose.onNodeWithText("Protokoll").assertDoesNotExist()
            val alt = leereMessung(ts = 1_000).copy(wlanVerbunden = true, ssid = "Alt")
            val neu = leereMessung(ts = 2_000).copy(httpMs = 42, httpStatus = 200, ssid = "Neu")
            // The older entry is added first, so the expected order proves that the newest is
            // shown on top.
            Zustand.neueMessung(alt, verdeckt = false, ortAus = false, gepuffert = 1)
            Zustand.neueMessung(neu, verdeckt = false, ortAus = false, gepuffert = 2)
            compose.waitForIdle()
            compose.onNodeWithText("Protokoll").assertExists()
            // Log rows are found by the " · " separator of kurzfassung, and each node's text list
            // is joined into one string; no other card shows " · " here because neither
            // measurement sets a gateway or a public IP.
            val zeilen = compose.onAllNodesWithText(" · ", substring = true).fetchSemanticsNodes()
                .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
            assertEquals(listOf(neu.kurzfassung(), alt.kurzfassung()), zeilen)
            // neu has httpMs 42 and ssid Neu, so its short form reads "42 ms · Neu".
            assertTrue(zeilen[0] == "42 ms · Neu")
        }
    }
}
