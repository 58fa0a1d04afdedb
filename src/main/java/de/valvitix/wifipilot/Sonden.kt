package de.valvitix.wifipilot

import android.net.Network
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import org.json.JSONObject

/** Netz-Sonden: DNS- und HTTP-Latenz, eine reine TCP-Verbindungsmessung, Ping und Durchsatz.
 * Alle Funktionen sind blockierend und müssen von einem Worker-Thread aufgerufen werden. */
object Sonden {

    private const val ZEITGRENZE_MS = 8000L

    data class HttpErgebnis(
        val ms: Int?,            // Gesamtdauer des GET
        val status: Int?,        // HTTP-Statuscode; null = Aufruf fehlgeschlagen
        // Phasen-Zerlegung aus okhttp-EventListener (alles in ms):
        val verbindungMs: Int? = null,       // TCP-Verbindungsaufbau
        val verschluesselungMs: Int? = null, // TLS-Handshake (null ohne HTTPS)
        val antwortMs: Int? = null,          // Zeit vom Ende der Anfrage bis zu den Antwort-Kopfzeilen
    )

    /** HTTP-Roundtrip per GET, optional über das übergebene Netz. */
    fun http(url: String, netz: Network? = null): HttpErgebnis = runCatching {
        val anfrage = Request.Builder()
            .url(url).header("Cache-Control", "no-store")
            .header("User-Agent", "WifiPilot/1.0").get().build()
        val phasen = Phasen()
        val start = System.nanoTime()
        /**
         * execute() returns once the response headers arrive, so ms excludes reading the body. Any
         * exception becomes HttpErgebnis(null, null).
         */
        bauKlient(netz).newBuilder().eventListener(phasen).build().newCall(anfrage).execute().use { antwort ->
            val ms = ((System.nanoTime() - start) / 1_000_000).toInt()
            HttpErgebnis(ms, antwort.code, phasen.verbindungMs, phasen.verschluesselungMs, phasen.antwortMs)
        }
    }.getOrNull() ?: HttpErgebnis(null, null)

    /** DNS-Auflösungs-Zeit in ms, optional über das übergebene Netz. */
    fun dns(host: String, netz: Network? = null): Int? = runCatching {
        val start = System.nanoTime()
        val adressen = netz?.getAllByName(host) ?: InetAddress.getAllByName(host)
        // An empty address list is treated as a failed lookup.
        if (adressen.isEmpty()) null else ((System.nanoTime() - start) / 1_000_000).toInt()
    }.getOrNull()

    /** Reine TCP-Verbindungsmessung (kein DNS, kein TLS, kein HTTP) zu einem festen Ziel. */
    fun neutralerTcp(netz: Network? = null): Int? = runCatching {
        // The timing includes socket creation as well as connect.
        val start = System.nanoTime()
        val socket = netz?.socketFactory?.createSocket() ?: Socket()
        socket.use { it.connect(InetSocketAddress(NEUTRALE_ADRESSE, NEUTRALER_PORT), ZEITGRENZE_MS.toInt()) }
        ((System.nanoTime() - start) / 1_000_000).toInt()
    }.getOrNull()

    /** ICMP-Serie via `ping`: Verlust sowie min/avg/max und mdev als Jitter. */
    fun pingSerie(host: String, anzahl: Int = 5): PingErgebnis? = runCatching {
        val prozess = ProcessBuilder("/system/bin/ping", "-c", anzahl.toString(), "-W", "2", host)
            .redirectErrorStream(true).start()
        // readText blocks until ping closes its output, so waitFor usually returns at once.
        val ausgabe = prozess.inputStream.bufferedReader().readText()
        prozess.waitFor(20L, TimeUnit.SECONDS)
        prozess.destroy()
        // Erkennt sowohl „N received“ als auch „N packets received“.
        val trans = Regex("(\\d+) packets transmitted, (\\d+) (?:packets )?received").find(ausgabe) ?: return null
        val gesendet = trans.groupValues[1].toInt()
        val empfangen = trans.groupValues[2].toInt()
        // Matches the summary line "= min/avg/max/mdev ms". If it is absent (e.g. nothing
        // received), all four stay null.
        val zeile = Regex("=\\s*([\\d.]+)/([\\d.]+)/([\\d.]+)/([\\d.]+)\\s*ms").find(ausgabe)
        PingErgebnis(
            ziel = host, gesendet = gesendet, empfangen = empfangen,
            verlustProzent = if (gesendet > 0) (gesendet - empfangen) * 100.0 / gesendet else 100.0,
            minMs = zeile?.groupValues?.get(1)?.toDoubleOrNull(),
            avgMs = zeile?.groupValues?.get(2)?.toDoubleOrNull(),
            maxMs = zeile?.groupValues?.get(3)?.toDoubleOrNull(),
            jitterMs = zeile?.groupValues?.get(4)?.toDoubleOrNull(),
        )
    }.getOrNull()

    /** Einzelner Ping an die Adresse; Laufzeit aus „time=“, sonst die gemessene Gesamtdauer. */
    fun ersteStation(adresse: String): Int? = runCatching {
        val start = System.nanoTime()
        val prozess = ProcessBuilder("/system/bin/ping", "-c", "1", "-W", "2", adresse)
            .redirectErrorStream(true).start()
        val ausgabe = prozess.inputStream.bufferedReader().readText()
        prozess.waitFor(4, TimeUnit.SECONDS)
        prozess.destroy()
        // With -c 1, only 0 or 1 can be received. Both ping output styles are accepted.
        if (!ausgabe.contains("1 received") && !ausgabe.contains("1 packets received")) return null
        // The fallback duration includes process start and so overstates the round trip.
        Regex("time=([\\d.]+)").find(ausgabe)?.groupValues?.get(1)?.toDoubleOrNull()?.toInt()
            ?: ((System.nanoTime() - start) / 1_000_000).toInt()
    }.getOrNull()

    /** Download-Durchsatz: lädt die URL vollständig und rechnet Größe und Dauer in kbit/s um. */
    data class DurchsatzErgebnis(val kbit: Int, val bytes: Long, val ms: Int)

    fun durchsatz(url: String, netz: Network? = null): DurchsatzErgebnis? = runCatching {
        val anfrage = Request.Builder().url(url).header("Cache-Control", "no-store")
            .header("User-Agent", "WifiPilot/1.0").get().build()
        val start = System.nanoTime()
        bauKlient(netz).newCall(anfrage).execute().use { antwort ->
            if (!antwort.isSuccessful) return@runCatching null
            // The whole body is held in memory. A missing body counts as no result.
            val bytes = antwort.body?.bytes()?.size?.toLong() ?: return@runCatching null
            // The minimum of 1 ms avoids division by zero. Example: 1,000,000 bytes in 800 ms
            // gives 8,000,000 / 800 = 10,000 kbit/s, since bits per ms equal kbit/s.
            val ms = ((System.nanoTime() - start) / 1_000_000).toInt().coerceAtLeast(1)
            DurchsatzErgebnis((bytes * 8L / ms).toInt(), bytes, ms)
        }
    }.getOrNull()

    /** Öffentliche IP, ASN und Betreiber laut JSON-Antwort der übergebenen URL (Bearer-Auth). */
    data class Adresse(val ip: String?, val asn: Int?, val betreiber: String?)

    fun meineAdresse(url: String, token: String): Adresse? = runCatching {
        val anfrage = Request.Builder().url(url).header("Cache-Control", "no-store")
            .header("Authorization", "Bearer $token").get().build()
        // Always uses the default network, never a bound one.
        bauKlient(null).newCall(anfrage).execute().use { antwort ->
            if (!antwort.isSuccessful) return@runCatching null
            // An empty or non-JSON body throws, and runCatching turns that into null.
            val json = JSONObject(antwort.body?.string().orEmpty())
            Adresse(
                ip = json.optString("ip").ifBlank { null },
                asn = json.optInt("asn").takeIf { it > 0 },
                betreiber = json.optString("betreiber").ifBlank { null },
            )
        }
    }.getOrNull()

    /** OkHttp-Klient mit Zeitgrenze ZEITGRENZE_MS (Connect-, Lese- und Call-Timeout), ohne Wiederholungen,
     * plus optionaler Netz-Bindung (DNS + SocketFactory). */
    private fun bauKlient(netz: Network?): OkHttpClient {
        val bauer = OkHttpClient.Builder()
            .connectTimeout(ZEITGRENZE_MS, TimeUnit.MILLISECONDS)
            .readTimeout(ZEITGRENZE_MS, TimeUnit.MILLISECONDS)
            .callTimeout(ZEITGRENZE_MS, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)

        // Both DNS and sockets are bound to the network. With only the SocketFactory, names would
        // still resolve on the default network.
        netz?.let {
            bauer.socketFactory(it.socketFactory)
            bauer.dns(object : Dns {
                override fun lookup(hostname: String) = it.getAllByName(hostname).toList()
            })
        }

        return bauer.build()
    }

    /**
     * Returns null for an unparsable URL or one without a host.
     */
    fun hostAus(url: String): String? = runCatching { URI(url).host }.getOrNull()

    /** okhttp-EventListener, der die Phasen eines HTTP-Aufrufs per System.nanoTime in ms misst. */
    private class Phasen : EventListener() {
        // Timestamps are per call, so a fresh Phasen instance is needed for every request.
        private var verbindungStart = 0L
        private var sicherStart = 0L
        private var anfrageEnde = 0L
        var verbindungMs: Int? = null
        var verschluesselungMs: Int? = null
        var antwortMs: Int? = null

        // When TLS starts, the TCP connection is up, so the connect time is taken here. connectEnd
        // only fires after the handshake and would otherwise include TLS.
        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            verbindungStart = System.nanoTime()
        }
        override fun secureConnectStart(call: Call) {
            sicherStart = System.nanoTime()
            if (verbindungStart > 0) verbindungMs = ms(verbindungStart, sicherStart)
        }
        override fun secureConnectEnd(call: Call, handshake: Handshake?) {
            if (sicherStart > 0) verschluesselungMs = ms(sicherStart, System.nanoTime())
        }
        override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
            // Only without TLS (plain HTTP) is verbindungMs still null here. A value of 0 for a
            // start time means the event never fired.
            if (verbindungMs == null && verbindungStart > 0) verbindungMs = ms(verbindungStart, System.nanoTime())
        }
        override fun requestHeadersEnd(call: Call, request: Request) {
            anfrageEnde = System.nanoTime()
        }
        override fun responseHeadersStart(call: Call) {
            if (anfrageEnde > 0) antwortMs = ms(anfrageEnde, System.nanoTime())
        }
        override fun callFailed(call: Call, ioe: IOException) { /* Ergebnis bleibt das Partielle/Null */ }
        private fun ms(von: Long, bis: Long) = ((bis - von) / 1_000_000).toInt()
    }

    data class PingErgebnis(
        val ziel: String, val gesendet: Int, val empfangen: Int, val verlustProzent: Double,
        val minMs: Double?, val avgMs: Double?, val maxMs: Double?, val jitterMs: Double?,
    )

    // Ziel der neutralen TCP-Messung; die Systemeigenschaft wifipilot.neutraleAdresse lenkt es um (Tests, Probeläufe).
    private val NEUTRALE_ADRESSE = System.getProperty("wifipilot.neutraleAdresse", "1.1.1.1")
    private const val NEUTRALER_PORT = 443
}
