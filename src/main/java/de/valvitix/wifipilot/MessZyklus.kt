/*
 * Takes one full snapshot of radio, network, latency, data-usage and location state and returns it
 * as a Messung inside an Ergebnis, together with optional probe results. messen calls the Funk,
 * Umfeld, Netzdetails, Sonden, Pfad, Einstellungen and Standort helpers in a fixed order and
 * blocks the caller for its sleeps and for every network probe it runs. The ping series,
 * environment scan, route trace with public-address lookup and throughput test each run only when
 * their interval since the last run has elapsed. Instance fields track those intervals and also
 * hold the previous usage counters, the public address and the chosen measuring points, so one
 * instance has to be reused across measurements for these to work.
 */
package de.valvitix.wifipilot

import android.content.Context
import android.location.Location
import android.util.Log

/**
 * Führt eine vollständige Messung durch: erfasst alle Funk-Messwerte und startet
 * dazu passende Sonden (Ping, Umgebungsscan, Pfad).
 */
class MessZyklus(
    private val context: Context,
    private val standort: Standort,
) {
    /**
     * All three probe intervals are 5 * 60 * 1000 = 300000 ms; because the timestamps start at 0,
     * the first call to messen runs every interval-gated probe.
     */
    companion object {
        private const val MARKE = "WifiPilot"

        // Sonden laufen in günstigem Rhythmus, nicht bei jeder Messung.
        private const val PING_ABSTAND_MS = 5 * 60 * 1000L
        private const val UMGEBUNG_ABSTAND_MS = 5 * 60 * 1000L
        private const val PFAD_ABSTAND_MS = 5 * 60 * 1000L
    }

    /**
     * Each timestamp is set before its probe runs, so a failed or empty probe still waits a full
     * interval before it is tried again.
     */
    private var letzterPing = 0L
    private var letzteUmgebung = 0L
    private var letzterPfad = 0L

    // Zeitpunkt des letzten Durchsatz-Tests (läuft nur im eingestellten Abstand).
    private var letzterDurchsatz = 0L

    // Letzte gemessene Verbrauchsstände (kumulativ) für die Differenz-Bildung.
    private var letzterVerbrauchGesamt: Long? = null
    /**
     * Both are null until the first call, so the first Messung carries no byte differences.
     */
    private var letzterVerbrauchMobil: Long? = null

    // Zuletzt ermittelter Messpfad (bleibt zwischen den Pfad-Läufen erhalten).
    private var messpunkte: List<Pfad.Messpunkt> = emptyList()
    /**
     * Kept across calls and overwritten only when meineAdresse returns a result, so measurements
     * between route traces repeat the last known values.
     */
    private var oeffentlicheIp: String? = null
    private var asn: Int? = null
    private var betreiber: String? = null

    /** Ergebnis der Pfadverfolgung zum Server-Host. */
    data class PfadErgebnis(val ziel: String, val stationen: List<Pfad.Station>)

    /**
     * ping is null and umgebung empty when their interval has not elapsed; pfad is null unless a
     * route trace ran in this call and returned stations.
     */
    data class Ergebnis(
        val messung: Messung,
        val ping: Sonden.PingErgebnis?,
        val umgebung: List<Map<String, Any?>>,
        val pfad: PfadErgebnis?,
        // true, wenn die WLAN-Angaben verdeckt sind.
        val wlanVerdeckt: Boolean,
        // true, wenn die Standort-Ortung aus ist.
        val ortAus: Boolean,
    )

    fun messen(): Ergebnis {
        /**
         * One timestamp serves as the Messung time and for every interval check in this call.
         */
        val jetzt = System.currentTimeMillis()
        val serverUrl = Einstellungen.serverUrl(context)
        val zielUrl = Einstellungen.zielUrl(context)
        val netz = Funk.netzzustand(context)
        val wlan = Funk.wlan(context)

        // Signalverlauf: mehrere RSSI-Werte kurz hintereinander sammeln (Schwanken).
        val rssiVerlauf = mutableListOf<Int>()
        /**
         * Collects up to four RSSI samples over about 360 ms, the first from wlan and three fresh
         * reads 120 ms apart; null readings are skipped, so rssiMin and rssiMax are null if no
         * sample arrives.
         */
        wlan.rssi?.also { rssiVerlauf.add(it) }
        repeat(3) {
            Thread.sleep(120)
            Funk.wlan(context).rssi?.also { rssiVerlauf.add(it) }
        }

        // Umfeld: Nachbarnetze / Störer.
        val umfeld = Umfeld.nachbarn(context, wlan.bssid, wlan.kanal, wlan.ssid, wlan.band)
        val mobil = Funk.mobilfunk(context)
        val wlanNetz = Funk.wlanNetz(context)
        val netzdetails = Netzdetails.ermitteln(context, wlanNetz)

        /**
         * Gateway latency is only measured when Netzdetails found a gateway, otherwise it stays
         * null.
         */
        val gatewayAntwortMs = netzdetails.gateway?.let { Sonden.ersteStation(it) }
        val serverHost = Sonden.hostAus(serverUrl)
        val dnsMs = serverHost?.let { Sonden.dns(it) }
        /**
         * A blank server URL yields an empty HttpErgebnis instead of a request, so the HTTP timing
         * and status fields stay null.
         */
        val http = if (serverUrl.isNotBlank()) {
            Sonden.http("$serverUrl/ping")
        } else {
            Sonden.HttpErgebnis(null, null)
        }

        // Neutraler Kontrollwert, kein App-Server.
        val kontrolleMs = Sonden.neutralerTcp()

        // WLAN-Teilstrecke: Anfrage gezielt über das WLAN-Netz.
        val wlanHttp = if (wlan.verbunden && wlanNetz != null && serverUrl.isNotBlank()) {
            // This second request passes wlanNetz to Sonden.http and runs only when Wi-Fi is
            // connected, wlanNetz exists and a server URL is set.
            Sonden.http("$serverUrl/ping", wlanNetz)
        } else {
            Sonden.HttpErgebnis(null, null)
        }

        // Ziel-Messung gegen die eingestellte Ziel-URL.
        val zielHost = Sonden.hostAus(zielUrl)
        val zielDnsMs = zielHost?.let { Sonden.dns(it) }
        val zielHttp = if (zielUrl.isNotBlank()) Sonden.http(zielUrl) else Sonden.HttpErgebnis(null, null)

        // Verbrauchs-Zähler: kumulative Stände, dazu die Differenz zur letzten Messung.
        val zaehler = Funk.verbrauch()
        /**
         * differenz gives null when either reading is missing or the counter went down: 1000 then
         * 1500 gives 500, but 1500 then 200 gives null. The new readings are stored even when
         * null, so one missing reading also makes the next difference null.
         */
        val verbrauchGesamt = differenz(letzterVerbrauchGesamt, zaehler.gesamt)
        val verbrauchMobil = differenz(letzterVerbrauchMobil, zaehler.mobil)
        letzterVerbrauchGesamt = zaehler.gesamt
        letzterVerbrauchMobil = zaehler.mobil

        // Durchsatz-Test nur in konfigurierbarem Abstand und nur, wenn aktiv geschaltet.
        val durchsatzKbit = run {
            // The setting is in minutes, e.g. 15 gives 900000 ms; letzterDurchsatz is updated only
            // when the test actually starts, and a null test result yields a null throughput.
            val abstandMs = Einstellungen.durchsatzIntervallMinuten(context) * 60_000L
            if (Einstellungen.durchsatzAktiv(context) && serverUrl.isNotBlank() &&
                jetzt - letzterDurchsatz >= abstandMs
            ) {
                letzterDurchsatz = jetzt
                val kb = Einstellungen.durchsatzGroesseKb(context)
                Sonden.durchsatz("$serverUrl/api/v1/durchsatz?kb=$kb")?.kbit
            } else {
                null
            }
        }

        // Messpfad + Meine IP/ASN/Anbieter – nur in eigenem, 5-Min.-Rhythmus.
        var pfadErgebnis: PfadErgebnis? = null
        /**
         * Requires a server host; the address lookup uses the full server URL plus token and
         * shares the route trace's 5-minute rhythm.
         */
        if (serverHost != null && jetzt - letzterPfad >= PFAD_ABSTAND_MS) {
            letzterPfad = jetzt
            // Eigene öffentliche IP/Anbieter vom Server holen.
            Sonden.meineAdresse(
                "$serverUrl/api/v1/meineadresse",
                Einstellungen.token(context),
            )?.let {
                oeffentlicheIp = it.ip
                asn = it.asn
                betreiber = it.betreiber
            }
            val weg = Pfad.verfolgen(serverHost)
            // An empty trace keeps the previous messpunkte and leaves pfadErgebnis null, so later
            // calls keep measuring the old points.
            if (weg.isNotEmpty()) {
                pfadErgebnis = PfadErgebnis(serverHost, weg)
                messpunkte = Pfad.messpunkteWaehlen(weg)
            }
        }
        // Fallback: ohne ermittelten Pfad wenigstens den Heimrouter messen.
        if (messpunkte.isEmpty() && netzdetails.gateway != null) {
            // Used only when no points are known at all; a later non-empty trace replaces this
            // single gateway point. The points are timed on every call, but only when serverHost
            // is non-null, otherwise the timings list is empty.
            messpunkte = listOf(Pfad.Messpunkt(netzdetails.gateway, 1))
        }
        // Die gewählten Stationen mit jeder Messung gegenmessen (messpunkte bleiben bis zur nächsten Route-Ermittlung).
        val stationsMs = if (serverHost != null) Pfad.messen(serverHost, messpunkte) else emptyList()

        val ort: Location? = standort.aktuell()

        /**
         * A null or zero neighbour total turns nachbarnGesamt, nachbarnGleicherKanal and
         * nachbarnUeberlappend all into null, and senderGleicherSsid likewise drops zero, so zero
         * is stored as unknown.
         */
        val messung = Messung(
            ts = jetzt,
            transport = netz.transport,
            validiert = netz.validiert,
            captive = netz.captive,
            flugmodus = Funk.flugmodus(context),
            wlanEingeschaltet = Funk.wlanEingeschaltet(context),
            wlanVerbunden = wlan.verbunden,
            ssid = wlan.ssid,
            bssid = wlan.bssid,
            rssi = wlan.rssi,
            frequenz = wlan.frequenz,
            kanal = wlan.kanal,
            band = wlan.band,
            linkspeedTx = wlan.linkspeedTx,
            linkspeedRx = wlan.linkspeedRx,
            wlanStandard = wlan.standard,
            sicherheit = wlan.sicherheit,
            maxTx = wlan.maxTx,
            maxRx = wlan.maxRx,
            kanalbreite = umfeld.kanalbreite,
            rssiMin = rssiVerlauf.minOrNull(),
            rssiMax = rssiVerlauf.maxOrNull(),
            nachbarnGesamt = umfeld.gesamt?.takeIf { it > 0 },
            nachbarnGleicherKanal = umfeld.gesamt?.takeIf { it > 0 }?.let { umfeld.gleicherKanal },
            nachbarnUeberlappend = umfeld.gesamt?.takeIf { it > 0 }?.let { umfeld.ueberlappend },
            staerksterStoererDbm = umfeld.staerksterStoererDbm,
            senderGleicherSsid = umfeld.gleicheSsid?.takeIf { it > 0 },
            bluetoothAn = Umfeld.bluetoothAn(context),
            mobilBetreiber = mobil.betreiber,
            mobilTyp = mobil.typ,
            mobilDbm = mobil.dbm,
            mobilStufe = mobil.stufe,
            mobilRoaming = mobil.roaming,
            funkzelle = Funk.funkzelle(context),
            gateway = netzdetails.gateway,
            gatewayMs = gatewayAntwortMs,
            dnsServer = netzdetails.dnsServer,
            privatesDns = netzdetails.privatesDnsAktiv,
            privatesDnsName = netzdetails.privatesDnsName,
            mtu = netzdetails.mtu,
            eigeneIp = netzdetails.eigeneIp,
            dnsMs = dnsMs,
            httpMs = http.ms,
            httpStatus = http.status,
            neutralMs = kontrolleMs,
            verbindungMs = http.verbindungMs,
            verschluesselungMs = http.verschluesselungMs,
            antwortMs = http.antwortMs,
            wlanHttpMs = wlanHttp.ms,
            wlanHttpStatus = wlanHttp.status,
            zielDnsMs = zielDnsMs,
            zielMs = zielHttp.ms,
            zielStatus = zielHttp.status,
            oeffentlicheIp = oeffentlicheIp,
            asn = asn,
            betreiber = betreiber,
            stationen = if (messpunkte.isEmpty()) {
                null
            } else {
                // Point IPs joined with "|" in messpunkte order; no points gives null rather than
                // an empty string.
                messpunkte.joinToString("|") { it.ip }
            },
            stationenMs = if (stationsMs.isEmpty()) {
                // Null when Pfad.messen was skipped or returned no entries.
                null
            } else {
                // Stations without an answer become empty fields so positions stay aligned with
                // stationen, e.g. "4||19" for three hosts.
                stationsMs.joinToString("|") { it?.toString() ?: "" }
            },
            bytesGesamt = verbrauchGesamt,
            bytesMobil = verbrauchMobil,
            durchsatzKbit = durchsatzKbit,
            lat = ort?.latitude,
            lon = ort?.longitude,
            genauigkeit = ort?.accuracy,
            geschwindigkeit = ort?.speed,
            posTs = ort?.time,
            akku = Funk.akkustand(context),
            bildschirmAn = Funk.bildschirmAn(context),
        )

        /**
         * The ping series and the environment scan run after the Messung is built and reach only
         * the Ergebnis, not the stored Messung fields.
         */
        val ping = if (serverHost != null && jetzt - letzterPing >= PING_ABSTAND_MS) {
            letzterPing = jetzt
            Sonden.pingSerie(serverHost)
        } else {
            null
        }

        val umgebung = if (jetzt - letzteUmgebung >= UMGEBUNG_ABSTAND_MS) {
            letzteUmgebung = jetzt
            // Needs no server and depends only on its own 5-minute interval.
            Funk.umgebung(context)
        } else {
            emptyList()
        }

        Log.d(MARKE, "Messung: ${messung.kurzfassung()}")
        /**
         * ortAus is read from Standort at return time, separately from whether a location was
         * obtained above.
         */
        return Ergebnis(
            messung, ping, umgebung, pfadErgebnis, wlan.verdeckt,
            // Hinweis: Ortung aus.
            ortAus = !standort.ortIstAn(),
        )
    }

    // Differenz kumulativer Zähler – nur gültig, wenn zwei Stände vorliegen.
    private fun differenz(vorher: Long?, jetzt: Long?): Long? =
        if (vorher == null || jetzt == null) null else (jetzt - vorher).takeIf { it >= 0 }
}
