/*
 * Runs pairing, server-pushed settings and sign-out through the real MainActivity against a
 * MockWebServer. The dispatcher looks up a canned response in antworten by request path and
 * answers 404 otherwise, but it first blocks on the freigabe latch, so a test can look at the
 * screen while a request is in flight. koppelnMit fills in the form, stops the Compose clock,
 * holds back the response, runs a callback, then releases it and waits until a background thread
 * has applied a snapshot change. The server starts before each test and shuts down after it.
 */
package de.valvitix.wifipilot

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Start, Kopplung, Server-Vorgaben und Abmelden über den echten Bildschirm. */
@RunWith(AndroidJUnit4::class)
class OberflaecheTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var context: Context
    /**
     * JUnit creates a new instance for every test, so each test gets its own server, port and
     * recorded requests.
     */
    private val server = MockWebServer()
    /**
     * Keyed by request path; a test may replace an entry between requests, as koppelnWirdAbgelehnt
     * does.
     */
    private val antworten = mutableMapOf<String, MockResponse>()
    /**
     * A count of zero lets requests answer at once until koppelnMit puts in a fresh latch;
     * Volatile because the server thread reads it.
     */
    @Volatile private var freigabe = CountDownLatch(0) // hält die Antwort des Servers zurück, solange koppelnMit es will
    /**
     * The port is only valid once the server has started.
     */
    private val adresse get() = "http://localhost:${server.port}"

    @Before
    fun vorbereiten() {
        context = testumgebung()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // await returns after at most 10 s whether or not the latch was released.
                freigabe.await(10, TimeUnit.SECONDS)
                return antworten[request.path] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    @After
    fun aufraeumen() = server.shutdown()

    private fun starten() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Waits up to 10 s for any node whose text contains the given text.
     */
    private fun warteAufText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Füllt die Einrichtung aus und drückt „Koppeln“; [unterwegs] läuft, solange der Server mit der Antwort wartet.
     * Die Testumgebung (UnconfinedTestDispatcher) setzt die Koroutine nach withContext(Dispatchers.IO) im
     * IO-Faden fort. Zöge der Hauptfaden dabei die Uhr weiter, liefe das nächste Bild mitunter im IO-Faden;
     * darum steht die Uhr, bis der IO-Faden seine Änderungen gemeldet hat.
     */
    private fun koppelnMit(url: String, code: String, unterwegs: () -> Unit = {}) {
        compose.onNodeWithText("Server-Adresse").performTextReplacement(url)
        compose.onNodeWithText("Einmal-Code vom Dashboard").performTextReplacement(code)
        // Released by the first snapshot apply that happens off the main thread.
        val gemeldet = CountDownLatch(1)
        // The observer fires on every global snapshot apply; only applies from other threads
        // count.
        val beobachter = Snapshot.registerApplyObserver { _, _ ->
            if (!Looper.getMainLooper().isCurrentThread) gemeldet.countDown()
        }
        // Put in before the click, so the pairing request blocks in the dispatcher.
        freigabe = CountDownLatch(1)
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Koppeln").performClick()
        // The clock is stopped here, so the callback must advance frames itself to see the waiting
        // state.
        unterwegs()
        freigabe.countDown()
        // Fails the test if no background snapshot apply arrives within 10 s.
        assertTrue(gemeldet.await(10, TimeUnit.SECONDS))
        beobachter.dispose()
        compose.mainClock.autoAdvance = true
    }

    @Test
    fun startZeigtEinrichtungOderHauptkarten() {
        // Without a pairing, the start shows the setup form.
        starten().use { compose.onNodeWithText("Mit dem Server koppeln").assertExists() }
        Einstellungen.speichereKopplung(context, "http://localhost:1", "token", "Messhandy 1")
        starten().use {
            compose.onNodeWithText("Messhandy 1").assertExists()
            compose.onNodeWithText("Zuletzt gemessen").assertExists()
            compose.onNodeWithText("Abmelden").assertExists()
            compose.onNodeWithText("Mit dem Server koppeln").assertDoesNotExist()
        }
    }

    @Test
    fun koppelnSpeichertKopplungUndStartetDienst() {
        // The pairing response carries the token, the name and a full set of settings, including a
        // 60 s interval.
        antworten["/api/v1/pair"] = MockResponse().setBody(
            """{"token":"t0k","name":"Messhandy Flur","einstellungen":{"zielUrl":"https://ziel.example",
            "zielName":"Kasse","taktSekunden":60,"durchsatzAktiv":true,"durchsatzMinuten":15,"durchsatzKb":512}}"""
        )
        starten().use {
            koppelnMit(adresse, "abc123") {
                // With the clock stopped, one frame is needed before the button shows as disabled.
                compose.mainClock.advanceTimeByFrame()
                compose.onNodeWithText("Koppeln").assertIsNotEnabled()
            }
            warteAufText("Messhandy Flur")

            // The first recorded request is the pairing call.
            val anfrage = server.takeRequest()
            assertEquals("POST", anfrage.method)
            val koerper = JSONObject(anfrage.body.readUtf8())
            // The code is sent uppercased: abc123 becomes ABC123.
            assertEquals("ABC123", koerper.getString("code"))
            assertEquals("1.7", koerper.getString("appVersion"))
            assertTrue(koerper.has("modell") && koerper.has("android"))

            assertEquals(adresse, Einstellungen.serverUrl(context))
            assertEquals("t0k", Einstellungen.token(context))
            assertEquals("Messhandy Flur", Einstellungen.geraetName(context))
            assertEquals("https://ziel.example", Einstellungen.zielUrl(context))
            assertEquals("Kasse", Einstellungen.zielName(context))
            // During pairing the server's interval is taken over, unlike in the status sync of
            // vorgabenDesServersWerdenUebernommen.
            assertEquals(60, Einstellungen.taktSekunden(context))
            assertTrue(Einstellungen.durchsatzAktiv(context))
            assertEquals(15, Einstellungen.durchsatzIntervallMinuten(context))
            assertEquals(512, Einstellungen.durchsatzGroesseKb(context))

            // A successful pairing starts MessDienst with START.
            val dienst = shadowOf(context as Application).nextStartedService
            assertEquals(MessDienst::class.java.name, dienst.component?.className)
            assertEquals(MessDienst.AKTION_START, dienst.action)
        }
    }

    @Test
    fun koppelnWirdAbgelehnt() {
        // Was vor der Anfrage scheitert oder den Server nicht erreicht, meldet Kopplung ohne Umweg über den Server.
        val faelle = listOf(
            Triple("ftp://server.example", "ABC123", "Die Adresse muss mit https:// beginnen"),
            Triple("http://server.example", "ABC123", "Unverschlüsseltes http:// ist nur lokal erlaubt"),
            Triple(adresse, "ABC12", "Der Kopplungscode hat sechs Zeichen"),
            Triple("http://localhost:1", "ABC123", "Failed to connect"),
        )
        for ((url, code, meldung) in faelle) {
            // The cast fails the test if a case succeeds.
            val ergebnis = Kopplung.koppeln(context, url, code) as Kopplung.Ergebnis.Fehler
            // The actual message serves as the assertion message, so a failure shows what came
            // back.
            assertTrue(ergebnis.meldung, ergebnis.meldung.contains(meldung))
        }
        assertEquals(0, server.requestCount)

        // A 403 with a JSON fehler field: the form must show the server's text and stay usable.
        antworten["/api/v1/pair"] = MockResponse().setResponseCode(403)
            .setBody("""{"fehler":"Code ungültig oder bereits verwendet."}""")
        starten().use {
            koppelnMit(adresse, "ABC123")
            warteAufText("Code ungültig oder bereits verwendet.")
            compose.onNodeWithText("Mit dem Server koppeln").assertExists()
            compose.onNodeWithText("Koppeln").assertIsEnabled()
            // A 500 with a body that is not JSON: the screen must name the status code instead.
            antworten["/api/v1/pair"] = MockResponse().setResponseCode(500).setBody("kaputt")
            koppelnMit(adresse, "ABC123")
            warteAufText("Der Server antwortet mit 500")
        }
        // After both refusals nothing is stored and no service was started.
        assertFalse(Einstellungen.istEingerichtet(context))
        assertNull(shadowOf(context as Application).nextStartedService)
    }

    @Test
    fun vorgabenDesServersWerdenUebernommen() {
        // The status response sets taktSekunden 300, which differs from the 15 s chosen below.
        antworten["/api/v1/status"] = MockResponse().setBody(
            """{"einstellungen":{"zielUrl":"https://neu.example","zielName":"Lager","taktSekunden":300,
            "durchsatzAktiv":true,"durchsatzMinuten":5,"durchsatzKb":64}}"""
        )
        Einstellungen.speichereKopplung(context, adresse, "t0k", "Messhandy 1")
        Einstellungen.setzeTakt(context, 15)
        starten().use {
            // The activity fetches the status on start without any click; the test waits on the
            // stored value because no text on screen shows it.
            compose.waitUntil(10_000) { Einstellungen.zielUrl(context) == "https://neu.example" }
            // The status request carries the saved token as a Bearer header.
            assertEquals("Bearer t0k", server.takeRequest().getHeader("Authorization"))
            assertEquals("Lager", Einstellungen.zielName(context))
            assertTrue(Einstellungen.durchsatzAktiv(context))
            assertEquals(5, Einstellungen.durchsatzIntervallMinuten(context))
            assertEquals(64, Einstellungen.durchsatzGroesseKb(context))
            // Den vom Benutzer gewählten Takt überschreibt der Server nicht.
            assertEquals(15, Einstellungen.taktSekunden(context))
        }
    }

    @Test
    fun abmeldenVergisstAlles() {
        Einstellungen.speichereKopplung(context, "http://localhost:1", "token", "Messhandy 1")
        // Puts a measurement into Zustand so that its reset can be checked.
        Zustand.neueMessung(leereMessung(), verdeckt = false, ortAus = false, gepuffert = 1)
        starten().use {
            compose.onNodeWithText("Abmelden").performScrollTo().performClick()
            // Cancelling closes the dialog and keeps the pairing.
            compose.onNodeWithText("Abbrechen").performClick()
            compose.onNodeWithText("Von diesem Server lösen?").assertDoesNotExist()
            assertTrue(Einstellungen.istEingerichtet(context))

            compose.onNodeWithText("Abmelden").performScrollTo().performClick()
            // The dialog's confirm button is also labelled Abmelden; onLast takes it rather than
            // the card's button.
            compose.onAllNodesWithText("Abmelden").onLast().performClick()
            compose.onNodeWithText("Mit dem Server koppeln").assertExists()
        }
        // Sign-out must have sent STOP, cleared the pairing, reset Zustand to its defaults and
        // emptied the log.
        val dienst = shadowOf(context as Application).nextStartedService
        assertEquals(MessDienst.AKTION_STOPP, dienst.action)
        assertFalse(Einstellungen.istEingerichtet(context))
        assertEquals("", Einstellungen.geraetName(context))
        assertEquals(Zustand.Anzeige(), Zustand.anzeige.value)
        assertTrue(Zustand.protokoll.value.isEmpty())
    }
}
