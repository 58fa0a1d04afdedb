/*
 * Gathers ping, route and environment records in memory and uploads them with queued measurements
 * from MessungStore as one gzip-compressed JSON POST. senden loops: it takes up to 200 stored
 * entries, sends them along with whatever extras are pending, removes the acknowledged ids, and
 * stops once a round carries no measurements. The extra lists are cleared only after a successful
 * response, so a failed round keeps them for the next attempt. Each failure sets a back-off time
 * that senden checks first; the failure counter and that time are shared by senden, sendeStapel
 * and ruecksetzenNachFehler.
 */
package de.valvitix.wifipilot

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.GzipSink
import okio.buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Schickt fällige Messungen samt Sammelwerten als gzip-komprimiertes JSON an den Server und löscht
 * bestätigte Einträge aus der Warteschlange. Bei Fehlern wird mit wachsender Pause erneut versucht.
 */
class Uploader(private val context: Context, private val speicher: MessungStore) {

    private val klient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Counts consecutive failures and drives the back-off length; any success resets it to 0.
     */
    private var fehlversuche = 0
    /**
     * Wall-clock time in milliseconds before which senden refuses to send; 0 means no wait.
     */
    private var naechsterVersuchAb = 0L

    private val offenePings = mutableListOf<JSONObject>()
    private val offeneUmgebung = mutableListOf<JSONObject>()
    private val offenePfade = mutableListOf<JSONObject>()

    fun merkePing(ping: Sonden.PingErgebnis) {
        offenePings += JSONObject().apply {
            put("ts", System.currentTimeMillis())
            put("ziel", ping.ziel)
            put("gesendet", ping.gesendet)
            put("empfangen", ping.empfangen)
            put("verlustProzent", ping.verlustProzent)
            // Optional values are written only when non-null, so a missing key means no value was
            // measured.
            ping.minMs?.let { put("minMs", it) }
            ping.avgMs?.let { put("avgMs", it) }
            ping.maxMs?.let { put("maxMs", it) }
            ping.jitterMs?.let { put("jitterMs", it) }
        }
    }

    fun merkePfad(ziel: String, stationen: List<Pfad.Station>) {
        offenePfade += JSONObject().apply {
            put("ts", System.currentTimeMillis())
            put("ziel", ziel)
            put(
                "stationen",
                JSONArray(stationen.map { st ->
                    JSONObject().apply {
                        put("nr", st.nr)
                        st.ip?.let { put("ip", it) }
                        st.ms?.let { put("ms", it) }
                        st.name?.let { put("name", it) }
                        put("art", st.art)
                    }
                }),
            )
        }
    }

    fun merkeUmgebung(eintraege: List<Map<String, Any?>>) {
        // Every entry from one call gets the same timestamp.
        val jetzt = System.currentTimeMillis()
        eintraege.forEach { e ->
            offeneUmgebung += JSONObject().apply {
                put("ts", jetzt)
                // Null values are dropped rather than written as JSON null.
                e.forEach { (schluessel, wert) -> if (wert != null) put(schluessel, wert) }
            }
        }
    }

    /** Sendet alle offenen Stapel; gibt zurück, ob danach nichts mehr aussteht. */
    fun senden(): Boolean {
        if (!Einstellungen.istEingerichtet(context)) return false
        val jetzt = System.currentTimeMillis()
        // Inside the back-off window nothing is sent, not even pending extras.
        if (jetzt < naechsterVersuchAb) return false

        while (true) {
            val ladung = speicher.naechsterStapel(STAPEL)
            // Pending extras alone justify a request, even when the store batch is empty.
            val mitBeiwerk = offenePings.isNotEmpty() || offeneUmgebung.isNotEmpty() || offenePfade.isNotEmpty()
            if (ladung.eintraege.isEmpty() && !mitBeiwerk) {
                fehlversuche = 0
                return true
            }
            // On failure the stored entries stay in the queue and are fetched again on a later
            // call.
            if (!sendeStapel(ladung)) return false
            speicher.entfernen(ladung.ids)
            Zustand.uploadGelungen(ladung.eintraege.size, speicher.anzahl())
            // A round that carried only extras ends the loop. Otherwise another batch is fetched,
            // so a final batch smaller than 200 is followed by one more check that finds the queue
            // empty.
            if (ladung.eintraege.isEmpty()) {
                fehlversuche = 0
                return true
            }
        }
    }

    private fun sendeStapel(ladung: MessungStore.Stapel): Boolean {
        val server = Einstellungen.serverUrl(context)
        val koerper = JSONObject().apply {
            put("messungen", JSONArray(ladung.eintraege))
            if (offenePings.isNotEmpty()) put("pings", JSONArray(offenePings))
            if (offeneUmgebung.isNotEmpty()) put("umgebung", JSONArray(offeneUmgebung))
            if (offenePfade.isNotEmpty()) put("pfade", JSONArray(offenePfade))
        }.toString()
        val anfrage = Request.Builder()
            .url("$server/api/v1/ingest")
            .header("Authorization", "Bearer ${Einstellungen.token(context)}")
            .header("Content-Encoding", "gzip")
            .post(gezippt(koerper.toRequestBody("application/json".toMediaType())))
            .build()

        // Exceptions such as connection errors are caught and handled like an unsuccessful
        // response.
        return runCatching {
            klient.newCall(anfrage).execute().use { antwort ->
                when {
                    antwort.isSuccessful -> {
                        offenePings.clear()
                        offeneUmgebung.clear()
                        offenePfade.clear()
                        fehlversuche = 0
                        naechsterVersuchAb = 0L
                        true
                    }
                    // A 401 gets its own message, but it is backed off exactly like any other
                    // failure.
                    antwort.code == 401 -> {
                        ruecksetzenNachFehler("Der Gerätetoken gilt nicht mehr – bitte neu koppeln.")
                        false
                    }
                    else -> {
                        ruecksetzenNachFehler("Server antwortet mit ${antwort.code}")
                        false
                    }
                }
            }
        }.getOrElse {
            ruecksetzenNachFehler(it.message ?: "Keine Verbindung zum Server")
            false
        }
    }

    private fun ruecksetzenNachFehler(grund: String) {
        // The wait doubles with each failure: 30 s, 60 s, 120 s, 240 s. From the fifth failure the
        // shift stays at 4, and the resulting 480 s is capped at 300 s.
        fehlversuche++
        val warten = (WARTEN_MIN_MS * (1L shl minOf(fehlversuche - 1, 4))).coerceAtMost(WARTEN_MAX_MS)
        naechsterVersuchAb = System.currentTimeMillis() + warten
        Log.w(MARKE, "Upload fehlgeschlagen: $grund – nächster Versuch in ${warten / 1000} s")
        Zustand.uploadGescheitert(grund, speicher.anzahl())
    }

    private fun gezippt(koerper: RequestBody): RequestBody = object : RequestBody() {
        override fun contentType() = koerper.contentType()
        // The compressed size is not known before writing, so no length is declared.
        override fun contentLength(): Long = -1
        override fun writeTo(sink: BufferedSink) {
            val komprimiert: BufferedSink = GzipSink(sink).buffer()
            koerper.writeTo(komprimiert)
            // Closing finishes the gzip stream by writing its trailer; without it the body would
            // be incomplete.
            komprimiert.close()
        }
    }

    companion object {
        private const val MARKE = "WifiPilot"
        /**
         * Maximum number of stored measurements per request.
         */
        private const val STAPEL = 200
        private const val WARTEN_MIN_MS = 30_000L
        private const val WARTEN_MAX_MS = 300_000L
    }
}
