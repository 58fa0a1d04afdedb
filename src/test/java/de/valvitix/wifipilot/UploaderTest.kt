package de.valvitix.wifipilot

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.zip.GZIPInputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Das Hochladen der Messungen an den Server. */
@RunWith(AndroidJUnit4::class)
class UploaderTest {
    private lateinit var context: Context
    private lateinit var speicher: MessungStore
    private lateinit var uploader: Uploader
    private val server = MockWebServer()

    @Before
    fun vorbereiten() {
        context = testumgebung()
        server.start()
        Einstellungen.speichereKopplung(context, "http://localhost:${server.port}", "t0k", "Messhandy 1")
        speicher = MessungStore(context)
        uploader = Uploader(context, speicher)
    }

    @After
    fun aufraeumen() = server.shutdown()

    private fun ladung(anfrage: RecordedRequest) =
        JSONObject(GZIPInputStream(anfrage.body.inputStream()).bufferedReader().readText())

    private fun ablegen(anzahl: Int) = repeat(anzahl) { speicher.ablegen(leereMessung().copy(ssid = "Nr $it")) }

    @Test
    fun sendenLaedtMessungenUndBeiwerkGezipptHoch() {
        ablegen(2)
        uploader.merkePing(Sonden.PingErgebnis("localhost", 5, 4, 20.0, 1.0, 2.0, 3.0, 0.5))
        uploader.merkeUmgebung(listOf(mapOf("bssid" to "aa:bb:cc:dd:ee:02", "ssid" to null, "kanal" to 6)))
        uploader.merkePfad("localhost", listOf(Pfad.Station(1, "127.0.0.1", 0, "an Bord")))
        server.enqueue(MockResponse())

        assertTrue(uploader.senden())
        val anfrage = server.takeRequest()
        assertEquals("POST", anfrage.method)
        assertEquals("/api/v1/ingest", anfrage.path)
        assertEquals("Bearer t0k", anfrage.getHeader("Authorization"))
        assertEquals("gzip", anfrage.getHeader("Content-Encoding"))
        val inhalt = ladung(anfrage)
        val messungen = inhalt.getJSONArray("messungen")
        assertEquals(listOf("Nr 0", "Nr 1"), (0 until messungen.length()).map { messungen.getJSONObject(it).getString("ssid") })
        assertEquals(4, inhalt.getJSONArray("pings").getJSONObject(0).getInt("empfangen"))
        val umgebung = inhalt.getJSONArray("umgebung").getJSONObject(0)
        assertEquals(6, umgebung.getInt("kanal"))
        assertFalse(umgebung.has("ssid"))
        assertEquals("an Bord", inhalt.getJSONArray("pfade").getJSONObject(0).getJSONArray("stationen").getJSONObject(0).getString("art"))

        assertEquals(0, speicher.anzahl())
        assertNotNull(Zustand.anzeige.value.letzterUploadAt)
        // Steht nichts mehr aus, geht keine Anfrage hinaus.
        assertTrue(uploader.senden())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun fehlschlaegeWartenDoppeltBisFuenfMinuten() {
        val naechsterVersuch = Uploader::class.java.getDeclaredField("naechsterVersuchAb").apply { isAccessible = true }
        ablegen(1)
        uploader.merkePing(Sonden.PingErgebnis("localhost", 1, 1, 0.0, 1.0, 1.0, 1.0, 0.0))
        val wartezeiten = (1..6).map {
            naechsterVersuch.set(uploader, 0L)
            server.enqueue(MockResponse().setResponseCode(500))
            val vorher = System.currentTimeMillis()
            assertFalse(uploader.senden())
            // Vor Ablauf der Wartezeit geht keine Anfrage hinaus.
            assertFalse(uploader.senden())
            assertEquals(it, server.requestCount)
            ((naechsterVersuch.get(uploader) as Long) - vorher + 500) / 1000 * 1000
        }
        assertEquals(listOf(30_000L, 60_000L, 120_000L, 240_000L, 300_000L, 300_000L), wartezeiten)
        assertEquals("Server antwortet mit 500", Zustand.anzeige.value.letzterUploadFehler)
        assertEquals(1, speicher.anzahl())

        naechsterVersuch.set(uploader, 0L)
        server.enqueue(MockResponse().setResponseCode(401))
        assertFalse(uploader.senden())
        assertEquals("Der Gerätetoken gilt nicht mehr – bitte neu koppeln.", Zustand.anzeige.value.letzterUploadFehler)

        // Gelingt es wieder, gehen Messung und das liegengebliebene Beiwerk zusammen hinaus.
        naechsterVersuch.set(uploader, 0L)
        server.enqueue(MockResponse())
        assertTrue(uploader.senden())
        repeat(7) { server.takeRequest() }
        val inhalt = ladung(server.takeRequest())
        assertEquals(1, inhalt.getJSONArray("messungen").length())
        assertEquals(1, inhalt.getJSONArray("pings").length())
        assertEquals(0, speicher.anzahl())
    }

    @Test
    fun vieleMessungenGehenInStapelnVon200() {
        ablegen(450)
        repeat(3) { server.enqueue(MockResponse()) }
        assertTrue(uploader.senden())
        assertEquals(listOf(200, 200, 50), (1..3).map { ladung(server.takeRequest()).getJSONArray("messungen").length() })
        assertEquals(0, speicher.anzahl())
    }
}
