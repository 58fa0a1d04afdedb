/*
 * Exercises MessDienst, a single MessZyklus pass, Umfeld and the boot receiver under Robolectric.
 * The service tests let the real background work run and poll shared state through warte; results
 * land in Zustand, in MessungStore and in the notification with id 1. The device-state test fakes
 * Wi-Fi, the scan list, location and connectivity through shadows and points the pairing at a
 * MockWebServer, then calls messen() directly and checks every derived field. The boot test sends
 * broadcasts and idles the main looper, so the receiver has run before the queue of started
 * services is read.
 */
package de.valvitix.wifipilot

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

/** Der Messdienst, eine einzelne Messung und der Neustart nach dem Hochfahren. */
@RunWith(AndroidJUnit4::class)
class MessDienstTest {
    private lateinit var context: Context

    @Before
    fun vorbereiten() {
        context = testumgebung()
    }

    /**
     * Polls bedingung every 50 ms in real time and fails with "Zeit abgelaufen" after 15 s,
     * because the measurement finishes asynchronously.
     */
    private fun warte(bedingung: () -> Boolean) {
        val frist = System.currentTimeMillis() + 15_000
        while (!bedingung()) {
            check(System.currentTimeMillis() < frist) { "Zeit abgelaufen" }
            Thread.sleep(50)
        }
    }

    /**
     * An explicit intent to MessDienst that carries only an action, which is what separates start,
     * stop and one-off measuring.
     */
    private fun absicht(aktion: String) = Intent(context, MessDienst::class.java).setAction(aktion)

    /**
     * Reads the text of notification id 1 from the NotificationManager shadow, or null when no
     * such notification was posted.
     */
    private fun meldungstext(): String? = shadowOf(context.getSystemService(NotificationManager::class.java))
        .getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun dienstMisstImVordergrundBisZumStopp() {
        // create() followed by start id 1; the second command with id 2 checks that repeating
        // START is harmless.
        val steuerung = Robolectric.buildService(MessDienst::class.java, absicht(MessDienst.AKTION_START))
            .create().startCommand(0, 1)
        // Ein zweiter Start darf keine zweite Schleife anwerfen.
        steuerung.startCommand(0, 2)
        val dienst = shadowOf(steuerung.get())
        // The foreground notification must use channel "messung" and carry exactly one action,
        // Beenden; single() fails on zero or several.
        val vordergrund = dienst.lastForegroundNotification
        assertEquals("messung", vordergrund.channelId)
        assertEquals("Beenden", vordergrund.actions.single().title)
        assertTrue(Einstellungen.istAktiv(context))
        assertTrue(Zustand.anzeige.value.laeuft)

        // The test environment has no network, so the first result text starts with "kein Netz";
        // the 500 ms pause gives the updates after that text time to finish before reading them.
        warte { meldungstext()?.startsWith("kein Netz") == true }
        Thread.sleep(500)
        // single() proves that only one pass ran, despite two START commands.
        val messung = Zustand.protokoll.value.single()
        assertEquals(messung, Zustand.anzeige.value.letzteMessung)
        assertEquals(1, MessungStore(context).anzahl())
        // The notification text is the short form plus the number of measurements held in
        // MessungStore, here 1.
        assertEquals("${messung.kurzfassung()}\n1 Messungen warten auf Übertragung", meldungstext())

        // Stop is sent straight to onStartCommand; it must clear the active flag, leave the
        // foreground and stop the service itself.
        steuerung.get().onStartCommand(absicht(MessDienst.AKTION_STOPP), 0, 3)
        assertFalse(Einstellungen.istAktiv(context))
        assertFalse(Zustand.anzeige.value.laeuft)
        assertTrue(dienst.isForegroundStopped)
        assertTrue(dienst.isStoppedBySelf)
        steuerung.destroy()
    }

    @Test
    fun jetztMessenMachtEinenDurchgangOhneSchleife() {
        // Created without a start command, so the service is not in the foreground when the
        // one-off action arrives.
        val steuerung = Robolectric.buildService(MessDienst::class.java).create()
        steuerung.get().onStartCommand(absicht(MessDienst.AKTION_JETZT_MESSEN), 0, 1)
        // Waits both for a log entry and for misstGerade to drop, so the assertions see a finished
        // pass.
        warte { Zustand.protokoll.value.isNotEmpty() && !Zustand.anzeige.value.misstGerade }
        assertFalse(Zustand.anzeige.value.laeuft)
        assertFalse(Einstellungen.istAktiv(context))
        // A one-off measurement must neither enter the foreground nor post the status notification
        // nor mark the service active.
        assertNull(shadowOf(steuerung.get()).lastForegroundNotification)
        assertNull(meldungstext())
        steuerung.destroy()
    }

    @Test
    fun messungTraegtDenZustandDesGeraets() {
        val server = MockWebServer()
        // Answers /ping with 204 and the address lookup with fixed JSON; any other path gets 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/ping" -> MockResponse().setResponseCode(204)
                "/api/v1/meineadresse" -> MockResponse().setBody("""{"ip":"203.0.113.7","asn":3320,"betreiber":"Netz AG"}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // The pairing points at this server, so the measurement's requests reach it.
        Einstellungen.speichereKopplung(context, "http://localhost:${server.port}", "t0k", "Messhandy 1")
        // Granted so that Wi-Fi names and scan results are not reported as hidden; the test
        // asserts wlanVerdeckt is false.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        val wlan = shadowOf(context.getSystemService(WifiManager::class.java))
        // Connected to Buero at 2437 MHz, which is 2.4 GHz channel 6, as the kanal and band
        // assertions expect.
        wlan.setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("Buero")
            shadowOf(it).setBSSID("aa:bb:cc:dd:ee:01")
            shadowOf(it).setRssi(-55)
            shadowOf(it).setFrequency(2437)
        })
        // nachbarnGesamt 6 counts every entry; gleicherKanal 2 counts the other Buero sender and
        // Nachbar, both on channel 6; Nebenan at 2422 (channel 3) counts as overlapping while Fern
        // at 2412 (channel 1) does not; the strongest interferer is Nachbar at -60, ahead of the
        // second Buero at -70; senderGleicherSsid 2 counts both Buero entries.
        wlan.setScanResults(listOf(
            ShadowScanResult.newInstance("Buero", "aa:bb:cc:dd:ee:01", "", -55, 2437),
            ShadowScanResult.newInstance("Buero", "aa:bb:cc:dd:ee:02", "", -70, 2437),
            ShadowScanResult.newInstance("Nachbar", "11:22:33:44:55:01", "", -60, 2437),
            ShadowScanResult.newInstance("Nebenan", "11:22:33:44:55:02", "", -80, 2422),
            ShadowScanResult.newInstance("Fern", "11:22:33:44:55:03", "", -85, 2412),
            ShadowScanResult.newInstance("Schnell", "11:22:33:44:55:04", "", -75, 5180),
        ))
        // The GPS fix is stamped with the current time; messen must report its latitude and
        // longitude.
        val ortung = shadowOf(context.getSystemService(LocationManager::class.java))
        ortung.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        ortung.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52; longitude = 13.405; accuracy = 8f; time = System.currentTimeMillis()
        })
        // The active network reports Wi-Fi transport and validation, giving transport "wlan" and
        // validiert true.
        val verbindungen = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(verbindungen).setNetworkCapabilities(verbindungen.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })

        // Standort is started before messen, which takes the position from it.
        val standort = Standort(context).apply { starten() }
        val ergebnis = MessZyklus(context, standort).messen()
        // messen() returns its result directly, so the server can be shut down right after.
        server.shutdown()
        val m = ergebnis.messung

        assertEquals("wlan", m.transport)
        assertEquals(true, m.validiert)
        assertEquals("Buero", m.ssid)
        assertEquals("aa:bb:cc:dd:ee:01", m.bssid)
        assertEquals(-55, m.rssi)
        assertEquals(6, m.kanal)
        assertEquals("2.4", m.band)
        assertEquals(6, m.nachbarnGesamt)
        assertEquals(2, m.nachbarnGleicherKanal)
        assertEquals(1, m.nachbarnUeberlappend)
        assertEquals(-60, m.staerksterStoererDbm)
        assertEquals(2, m.senderGleicherSsid)
        assertEquals(52.52, m.lat!!, 1e-9)
        assertEquals(13.405, m.lon!!, 1e-9)
        assertEquals(204, m.httpStatus)
        assertNotNull(m.httpMs)
        assertEquals("203.0.113.7", m.oeffentlicheIp)
        assertEquals(3320, m.asn)
        assertEquals("127.0.0.1", m.stationen)
        assertNotNull(m.stationenMs?.toIntOrNull())
        assertEquals("an Bord", ergebnis.pfad!!.stationen.single().art)
        assertEquals(5, ergebnis.ping!!.empfangen)
        // umgebung keeps the scan order and maps each frequency to its channel: 2437 to 6 three
        // times, 2422 to 3, 2412 to 1, 5180 to 36.
        assertEquals(listOf(6, 6, 6, 3, 1, 36), ergebnis.umgebung.map { it["kanal"] })
        assertFalse(ergebnis.wlanVerdeckt)
        assertFalse(ergebnis.ortAus)
    }

    @Test
    fun umfeldZaehltStoererNurImEigenenBand() {
        // Umfeld reads the scan list, so the permission is granted first.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ShadowScanResult.newInstance("Buero", "aa:bb:cc:dd:ee:01", "", -55, 2412),
            ShadowScanResult.newInstance("Nachbar", "11:22:33:44:55:01", "", -70, 2412),
            ShadowScanResult.newInstance("Nebenan", "11:22:33:44:55:02", "", -75, 2422),
            ShadowScanResult.newInstance("Sechs", "11:22:33:44:55:03", "", -40, 5955),
        ))
        // Eigener Router auf 2,4 GHz Kanal 1: der Nachbar auf 6 GHz Kanal 1 stört nicht.
        val n = Umfeld.nachbarn(context, "aa:bb:cc:dd:ee:01", 1, "Buero", "2.4")
        // Own 2.4 GHz channel 1: Nachbar is on the same channel, Nebenan at 2422 (channel 3)
        // overlaps, and Sechs at 5955, also channel 1 but in the 6 GHz band, is ignored, so the
        // strongest interferer is -70 rather than -40.
        assertEquals(listOf(1, 1, -70), listOf(n.gleicherKanal, n.ueberlappend, n.staerksterStoererDbm))
        // Eigener Router auf 6 GHz Kanal 1: die Nachbarn auf 2,4 GHz stören weder gleich noch überlappend.
        val s = Umfeld.nachbarn(context, "aa:bb:cc:dd:ee:09", 1, "Buero", "6")
        assertEquals(listOf(1, 0, -40), listOf(s.gleicherKanal, s.ueberlappend, s.staerksterStoererDbm))
    }

    @Test
    fun bootStartetDenDienstNurWennErAnWarUndGekoppeltIst() {
        val anwendung = shadowOf(context as Application)
        // Sends a broadcast limited to this package, idles the main looper so the receiver runs,
        // then takes the next started service intent or null.
        fun senden(aktion: String): Intent? {
            context.sendBroadcast(Intent(aktion).setPackage(context.packageName))
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return anwendung.nextStartedService
        }
        // aus und nicht gekoppelt, dann gekoppelt aber aus
        assertNull(senden(Intent.ACTION_BOOT_COMPLETED))
        Einstellungen.speichereKopplung(context, "http://localhost:1", "token", "Messhandy 1")
        assertNull(senden(Intent.ACTION_BOOT_COMPLETED))
        Einstellungen.setzeAktiv(context, true)
        // Once paired and active, both boot and package replacement start the service with START,
        // while an unrelated screen-on broadcast must not.
        assertEquals(MessDienst.AKTION_START, senden(Intent.ACTION_BOOT_COMPLETED)?.action)
        assertEquals(MessDienst.AKTION_START, senden(Intent.ACTION_MY_PACKAGE_REPLACED)?.action)
        assertNull(senden(Intent.ACTION_SCREEN_ON))
        // an, aber die Kopplung ist vergessen
        Einstellungen.speichereKopplung(context, "", "", "")
        assertNull(senden(Intent.ACTION_BOOT_COMPLETED))
    }
}
