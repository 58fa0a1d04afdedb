/*
 * Messung holds one snapshot of measured values covering Wi-Fi, neighbouring transmitters,
 * cellular radio, network timings, public address, data usage, position and device state, with
 * most fields nullable for values that were not captured. alsJson copies every property into a
 * JSONObject under a key equal to the property name. ts, transport and wlanVerbunden are always
 * written, while each nullable field goes through the private extension setze, so a missing value
 * yields a missing key instead of a JSON null. kurzfassung condenses the same data into a short
 * human-readable line whose parts are joined with " · ".
 */
package de.valvitix.wifipilot

import org.json.JSONObject

/** Eine vollständige Messung mit allen erfassten Werten. */
data class Messung(
    val ts: Long,
    val transport: String,
    val validiert: Boolean?,
    val captive: Boolean?,
    val flugmodus: Boolean?,
    // WLAN
    val wlanEingeschaltet: Boolean?,
    val wlanVerbunden: Boolean,
    val ssid: String?,
    val bssid: String?,
    val rssi: Int?,
    val frequenz: Int?,
    val kanal: Int?,
    val band: String?,
    val linkspeedTx: Int?,
    val linkspeedRx: Int?,
    val wlanStandard: String?,
    val sicherheit: String?,
    val maxTx: Int?,
    val maxRx: Int?,
    val kanalbreite: Int?,
    val rssiMin: Int?,
    val rssiMax: Int?,
    // Umfeld: Störer rund um den verbundenen Kanal
    val nachbarnGesamt: Int?,
    val nachbarnGleicherKanal: Int?,
    val nachbarnUeberlappend: Int?,
    val staerksterStoererDbm: Int?,
    /** Anzahl der Sender mit derselben SSID. */
    val senderGleicherSsid: Int?,
    val bluetoothAn: Boolean?,
    // Mobilfunk
    val mobilBetreiber: String?,
    val mobilTyp: String?,
    val mobilDbm: Int?,
    val mobilStufe: Int?,
    val mobilRoaming: Boolean?,
    /** Aktive Funkzelle. */
    val funkzelle: Long?,
    // Netz-Details
    val gateway: String?,
    val gatewayMs: Int?,
    val dnsServer: String?,
    val privatesDns: Boolean?,
    val privatesDnsName: String?,
    val mtu: Int?,
    val eigeneIp: String?,
    val dnsMs: Int?,
    val httpMs: Int?,
    val httpStatus: Int?,
    // Neutraler Verbindungstest
    val neutralMs: Int?,
    val verbindungMs: Int?,
    val verschluesselungMs: Int?,
    val antwortMs: Int?,
    // HTTP-Messung über das WLAN
    val wlanHttpMs: Int?,
    val wlanHttpStatus: Int?,
    // Wahl-Ziel
    val zielDnsMs: Int?,
    val zielMs: Int?,
    val zielStatus: Int?,
    // Öffentliche Adresse und Netzbetreiber
    val oeffentlicheIp: String?,
    val asn: Int?,
    val betreiber: String?,
    val stationen: String?,
    val stationenMs: String?,
    // Datenverbrauch
    val bytesGesamt: Long?,
    val bytesMobil: Long?,
    /** Datenrate [kbit/s] */
    val durchsatzKbit: Int?,
    // Position des Messpunkts
    val lat: Double?,
    val lon: Double?,
    val genauigkeit: Float?,
    val geschwindigkeit: Float?,
    val posTs: Long?,
    // Gerätezustand
    val akku: Int?,
    val bildschirmAn: Boolean?,
) {
    // Keys must stay equal to the property names, since the JSON is the serialized form of this
    // class; renaming a key here changes the output format without touching the Kotlin field.
    fun alsJson(): JSONObject = JSONObject().apply {
        put("ts", ts)
        put("transport", transport)
        setze("validiert", validiert)
        setze("captive", captive)
        setze("flugmodus", flugmodus)
        setze("wlanEingeschaltet", wlanEingeschaltet)
        // wlanVerbunden is non-nullable, so it is put directly and is always present, like ts and
        // transport.
        put("wlanVerbunden", wlanVerbunden)
        setze("ssid", ssid)
        setze("bssid", bssid)
        setze("rssi", rssi)
        setze("frequenz", frequenz)
        setze("kanal", kanal)
        setze("band", band)
        setze("linkspeedTx", linkspeedTx)
        setze("linkspeedRx", linkspeedRx)
        setze("wlanStandard", wlanStandard)
        setze("sicherheit", sicherheit)
        setze("maxTx", maxTx)
        setze("maxRx", maxRx)
        setze("kanalbreite", kanalbreite)
        setze("rssiMin", rssiMin)
        setze("rssiMax", rssiMax)
        setze("nachbarnGesamt", nachbarnGesamt)
        setze("nachbarnGleicherKanal", nachbarnGleicherKanal)
        setze("nachbarnUeberlappend", nachbarnUeberlappend)
        setze("staerksterStoererDbm", staerksterStoererDbm)
        setze("senderGleicherSsid", senderGleicherSsid)
        setze("bluetoothAn", bluetoothAn)
        setze("mobilBetreiber", mobilBetreiber)
        setze("mobilTyp", mobilTyp)
        setze("mobilDbm", mobilDbm)
        setze("mobilStufe", mobilStufe)
        setze("mobilRoaming", mobilRoaming)
        setze("funkzelle", funkzelle)
        setze("gateway", gateway)
        setze("gatewayMs", gatewayMs)
        setze("dnsServer", dnsServer)
        setze("privatesDns", privatesDns)
        setze("privatesDnsName", privatesDnsName)
        setze("mtu", mtu)
        setze("eigeneIp", eigeneIp)
        setze("dnsMs", dnsMs)
        setze("httpMs", httpMs)
        setze("httpStatus", httpStatus)
        setze("neutralMs", neutralMs)
        setze("verbindungMs", verbindungMs)
        setze("verschluesselungMs", verschluesselungMs)
        setze("antwortMs", antwortMs)
        setze("wlanHttpMs", wlanHttpMs)
        setze("wlanHttpStatus", wlanHttpStatus)
        setze("zielDnsMs", zielDnsMs)
        setze("zielMs", zielMs)
        setze("zielStatus", zielStatus)
        setze("oeffentlicheIp", oeffentlicheIp)
        setze("asn", asn)
        setze("betreiber", betreiber)
        setze("stationen", stationen)
        setze("stationenMs", stationenMs)
        setze("bytesGesamt", bytesGesamt)
        setze("bytesMobil", bytesMobil)
        setze("durchsatzKbit", durchsatzKbit)
        setze("lat", lat)
        setze("lon", lon)
        // The Float fields are widened to Double before storing; for example 12.3f becomes
        // 12.300000190734863, so the written number can carry more digits than the measured Float
        // suggested.
        setze("genauigkeit", genauigkeit?.toDouble())
        setze("geschwindigkeit", geschwindigkeit?.toDouble())
        setze("posTs", posTs)
        setze("akku", akku)
        setze("bildschirmAn", bildschirmAn)
    }

    /** Legt ein Feld nur dann an, wenn ein Wert vorliegt. */
    private fun JSONObject.setze(name: String, wert: Any?) {
        // Because of this check the number of keys varies per Messung, and a consumer must treat
        // every key except ts, transport and wlanVerbunden as optional.
        if (wert != null) put(name, wert)
    }

    // Parts are appended in a fixed order: reachability, target, gateway, signal, network name.
    // Example: httpStatus 204, httpMs 85, zielDnsMs 12 with zielStatus null, gateway set with
    // gatewayMs null, rssi -61, ssid "Heim" gives "85 ms · Ziel weg · AP stumm · -61 dBm · Heim".
    fun kurzfassung(): String = buildList {
        add(
            when {
                // Any status from 200 to 399 counts as an answer, so redirects pass; a 500 or a
                // missing httpMs falls through even when a time was measured.
                httpStatus != null && httpStatus in 200..399 && httpMs != null -> "$httpMs ms"
                // Only reached without a usable HTTP answer; the Wi-Fi link state alone decides
                // between the two failure texts.
                wlanVerbunden -> "keine Antwort"
                else -> "kein Netz"
            }
        )
        // Zielmessung
        if (zielMs != null && zielStatus != null && zielStatus in 200..399) {
            // The target counts as reached only with both a time and a 2xx or 3xx status.
            add("Ziel $zielMs ms")
        } else if (zielStatus != null || zielDnsMs != null) {
            // Any trace of an attempt, a status or just a DNS time, without success is reported as
            // gone; with all three target fields null nothing is added.
            add("Ziel weg")
        }
        // Gateway bekannt, aber ohne Antwortzeit
        if (gateway != null && gatewayMs == null) {
            // A known gateway without a measured response time is flagged; with no gateway at all
            // nothing is said.
            add("AP stumm")
        }
        if (rssi != null) add("$rssi dBm")
        if (ssid != null) add(ssid)
    }.joinToString(" · ")
}
