/*
 * Funk is a stateless object of read-only probes that report the device's current radio and power
 * state: the Wi-Fi link, the transport of the active network, mobile signal and cell, nearby scan
 * results, traffic counters, battery, screen and airplane mode. Each function queries one Android
 * system service, or TrafficStats, and converts the answer into plain Kotlin values. Values that
 * cannot be read, and sentinel values, become null instead of being passed on. The Wi-Fi functions
 * ask WlanBeobachter first and fall back to ConnectivityManager or WifiManager. Funk keeps no
 * state of its own, so the functions can be called in any order.
 */
package de.valvitix.wifipilot

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.TelephonyManager

/**
 * Lesen des aktuellen Funkzustands.
 */
object Funk {

    /** SSID und BSSID, die Android ohne Standortberechtigung liefert. */
    const val SSID_UNBEKANNT = "<unknown ssid>"
    /**
     * Together with SSID_UNBEKANNT, wlan uses this value to set verdeckt and to replace the
     * placeholder with null in the returned fields.
     */
    const val BSSID_UNBEKANNT = "02:00:00:00:00:00"

    /** WLAN-Zustand; RSSI und Frequenz sind sichtbar, SSID/BSSID hängen an der Standortfreigabe. */
    data class WlanZustand(
        val verbunden: Boolean,
        val ssid: String?,
        val bssid: String?,
        val rssi: Int?,
        val frequenz: Int?,
        val kanal: Int?,
        val band: String?,          // "2.4" | "5" | "6", nur aus der Frequenz abgeleitet
        val linkspeedTx: Int?,      // Mbit/s-Theorie, Sende
        val linkspeedRx: Int?,      // Mbit/s-Theorie, Empfang
        val standard: String?,      // WLAN-Generation: n | ac | ax …
        val sicherheit: String?,    // offen | WEP | WPA2 | WPA3 …
        val maxTx: Int?,            // Fähigkeit der Hardware, Tx
        val maxRx: Int?,
        val verdeckt: Boolean,      // SSID oder BSSID als Platzhalter gemeldet
    )

    /** Mobilfunk-Zustand. */
    data class MobilZustand(
        val betreiber: String?,
        val typ: String?,           // LTE | 5G | 3G …
        val dbm: Int?,              // erste Funkzelle mit gültigem Wert
        val stufe: Int?,            // 0..4
        val roaming: Boolean?,
    )

    /**
     * validiert and captive are null only when there is no active network or its capabilities
     * cannot be read. Otherwise both are real booleans.
     */
    data class Netzzustand(
        val transport: String,      // wlan | mobilfunk | ethernet | sonstiges | keins
        val validiert: Boolean?,    // NET_CAPABILITY_VALIDATED
        val captive: Boolean?,      // NET_CAPABILITY_CAPTIVE_PORTAL
    )

    /**
     * Welcher Transport trägt gerade das aktive Netz?
     */
    fun netzzustand(context: Context): Netzzustand {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val netz = cm?.activeNetwork
        /**
         * A missing ConnectivityManager, a missing active network and null capabilities all lead
         * to the same result: transport "keins" with both flags null.
         */
        val faehigkeiten = netz?.let { cm?.getNetworkCapabilities(it) }
            ?: return Netzzustand("keins", null, null)
        /**
         * The first matching branch wins, so a network that reports both Wi-Fi and cellular
         * transport is labelled "wlan".
         */
        val transport = when {
            faehigkeiten.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wlan"
            faehigkeiten.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobilfunk"
            faehigkeiten.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "sonstiges"
        }
        return Netzzustand(
            transport = transport,
            validiert = faehigkeiten.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            captive = faehigkeiten.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
        )
    }

    /**
     * Das WLAN-Netz, an das Messungen gebunden werden können.
     *
     * Liefert null, wenn kein WLAN-Netz bekannt ist.
     */
    fun wlanNetz(context: Context): Network? {
        // Vorzugsweg: das Netz, das der Beobachter schon kennt.
        WlanBeobachter.netz()?.let { return it }
        // This fallback runs only when WlanBeobachter.netz() returns null. If no network has the
        // Wi-Fi transport, firstOrNull returns null.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        // Sonst das erste bekannte Netz mit WLAN-Transport.
        return cm.allNetworks.firstOrNull { netz ->
            cm.getNetworkCapabilities(netz)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    /** Frequenz in MHz → Funkband. */
    fun bandAus(mhz: Int) = when (mhz) {
        in 2400..2500 -> "2.4"
        in 4900..5900 -> "5"
        in 5925..7125 -> "6"
        else -> null
    }

    /**
     * Builds the Wi-Fi snapshot from a single WifiInfo. If there is no usable info, it returns an
     * object with every field null and verbunden false.
     */
    fun wlan(context: Context): WlanZustand {
        val wm = context.applicationContext.getSystemService(WifiManager::class.java)
        // WlanBeobachter.aktuell() is preferred. WifiManager.connectionInfo is read only when
        // aktuell() returns null.
        val info: WifiInfo? = WlanBeobachter.aktuell() ?: wm?.connectionInfo

        // Ohne Netz-ID und ohne BSSID besteht keine Verbindung.
        if (info == null || (info.networkId == -1 && info.bssid == null)) return WlanZustand(
            verbunden = false, ssid = null, bssid = null, rssi = null,
            frequenz = null, kanal = null, band = null,
            linkspeedTx = null, linkspeedRx = null,
            standard = null, sicherheit = null, maxTx = null, maxRx = null, verdeckt = false,
        )

        // Android reports the SSID wrapped in quotes; trim('"') removes quote characters at both
        // ends, so "\"Heim\"" becomes Heim.
        val ssid = info.ssid?.trim('"')
        val bssid = info.bssid
        // verdeckt is computed from the raw values before they are replaced with null below. A
        // placeholder therefore yields verdeckt = true together with a null ssid or bssid.
        val verdeckt = ssid == SSID_UNBEKANNT || bssid == BSSID_UNBEKANNT
        // Only a null or all-zero BSSID counts as disconnected. The placeholder BSSID still counts
        // as connected.
        val istVerbunden = bssid != null && bssid != "00:00:00:00:00:00"

        // Each number is kept only if it is plausible: rssi must be negative and not -127, and
        // frequency must be above 0. A frequency of 0 nulls frequenz, kanal and band together.
        // Example: 2437 MHz gives kanal 6 and band "2.4".
        return WlanZustand(
            verbunden = istVerbunden,
            ssid = ssid?.takeIf { it != SSID_UNBEKANNT && it.isNotBlank() },
            bssid = bssid?.takeIf { it != BSSID_UNBEKANNT },
            rssi = info.rssi.takeIf { it != -127 && it < 0 },
            frequenz = info.frequency.takeIf { it > 0 },
            kanal = info.frequency.takeIf { it > 0 }?.let { kanalAus(it) },
            band = info.frequency.takeIf { it > 0 }?.let { bandAus(it) },
            linkspeedTx = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) info.txLinkSpeedMbps else info.linkSpeed)
                .takeIf { it > 0 },
            // Empfangs-Linkspeed erst ab Android 11 zugänglich.
            linkspeedRx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) info.rxLinkSpeedMbps.takeIf { it > 0 } else null,
            standard = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) standardName(info.wifiStandard) else null,
            sicherheit = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) sicherheitName(info.currentSecurityType) else null,
            maxTx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) info.maxSupportedTxLinkSpeedMbps.takeIf { it > 0 } else null,
            maxRx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) info.maxSupportedRxLinkSpeedMbps.takeIf { it > 0 } else null,
            verdeckt = verdeckt,
        )
    }

    /** Verschlüsselungsart des Funknetzes, ab Android 12. */
    private fun sicherheitName(art: Int) = when (art) {
        // Unlisted security types map to null. PSK is shown as "WPA2", and both WAPI variants
        // collapse into "WAPI".
        WifiInfo.SECURITY_TYPE_OPEN -> "offen"
        WifiInfo.SECURITY_TYPE_WEP -> "WEP"
        WifiInfo.SECURITY_TYPE_PSK -> "WPA2"
        WifiInfo.SECURITY_TYPE_SAE -> "WPA3"
        WifiInfo.SECURITY_TYPE_EAP -> "EAP"
        WifiInfo.SECURITY_TYPE_OWE -> "OWE"
        WifiInfo.SECURITY_TYPE_WAPI_PSK, WifiInfo.SECURITY_TYPE_WAPI_CERT -> "WAPI"
        else -> null
    }

    /**
     * Ist der WLAN-Schalter an? null, wenn er sich nicht lesen lässt.
     */
    fun wlanEingeschaltet(context: Context): Boolean? =
        runCatching {
            // Null covers two cases: the WifiManager is missing, or the call threw.
            context.applicationContext.getSystemService(WifiManager::class.java)?.isWifiEnabled
        }.getOrNull()

    /**
     * Datenverbrauch dieses Gerätes seit dem letzten Neustart.
     *
     * TrafficStats braucht keine Berechtigung. Negative Werte („nicht
     * unterstützt") werden zu null.
     */
    data class Verbrauch(
        val gesamt: Long?,   // alle Schnittstellen, inkl. WLAN
        val mobil: Long?,    // nur Mobilfunk
    )

    /**
     * Rx and Tx are added first, and only the sum is tested for being negative. For example, -1 +
     * -1 = -2 gives null.
     */
    fun verbrauch(): Verbrauch {
        val gesamt = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()
        val mobil = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes()
        return Verbrauch(
            gesamt = gesamt.takeIf { it >= 0 },
            mobil = mobil.takeIf { it >= 0 },
        )
    }

    /**
     * Kennung der angemeldeten Funkzelle; null, wenn keine bekannt ist.
     */
    fun funkzelle(context: Context): Long? {
        return runCatching {
            val tm = context.getSystemService(TelephonyManager::class.java) ?: return null
            // Only the first registered cell is used. A null cell list, or one with no registered
            // cell, returns null from funkzelle itself.
            val info = tm.allCellInfo?.firstOrNull { it.isRegistered } ?: return null
            // LTE, WCDMA and GSM identities are Int values widened to Long, with Int.MAX_VALUE
            // excluded. The NR identity is already a Long, with Long.MAX_VALUE excluded. Any other
            // identity type gives null.
            when (val id = info.cellIdentity) {
                is CellIdentityLte -> id.ci.toLong().takeIf { it != Int.MAX_VALUE.toLong() }
                is CellIdentityNr -> id.nci.takeIf { it != Long.MAX_VALUE }
                is CellIdentityWcdma -> id.cid.toLong().takeIf { it != Int.MAX_VALUE.toLong() }
                is CellIdentityGsm -> id.cid.toLong().takeIf { it != Int.MAX_VALUE.toLong() }
                else -> null
            }
        }.getOrNull()
    }

    /** Flugmodus an? */
    fun flugmodus(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0

    /**
     * Akkustand in Prozent; null, wenn er sich nicht lesen lässt.
     */
    fun akkustand(context: Context): Int? {
        val bm = context.getSystemService(BatteryManager::class.java) ?: return null
        // Any capacity outside 0..100 is reported as null.
        val stand = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        return stand.takeIf { it in 0..100 }
    }

    /**
     * Bildschirm an?
     */
    fun bildschirmAn(context: Context): Boolean? {
        // isInteractive reports whether the device is ready to interact with the user. Null means
        // only that no PowerManager was available.
        val pm = context.getSystemService(PowerManager::class.java) ?: return null
        return pm.isInteractive
    }

    // Frequenz in MHz → WLAN-Kanal
    private fun kanalAus(mhz: Int): Int? = when {
        // This covers 2.4 GHz channels 1 to 13 in 5 MHz steps. For example, (2437 - 2412) / 5 + 1
        // = 6 and 2472 gives 13.
        mhz in 2412..2472 -> (mhz - 2412) / 5 + 1
        mhz == 2484 -> 14
        // For 5 GHz, the channel is the offset from 5000 MHz divided by 5. For example, 5180 gives
        // 36 and 5825 gives 165.
        mhz in 5170..5825 -> (mhz - 5000) / 5
        // 6 GHz channels count from 5955 MHz: 5955 gives 1 and 6115 gives 33. bandAus accepts
        // wider ranges, so 4920 MHz has band "5" but channel null.
        mhz in 5955..7115 -> (mhz - 5955) / 5 + 1
        else -> null
    }

    /**
     * Maps the value from WifiInfo.wifiStandard to a short generation name. Unlisted values give
     * null.
     */
    private fun standardName(kennung: Int) = when (kennung) {
        ScanResult.WIFI_STANDARD_11N -> "n"
        ScanResult.WIFI_STANDARD_11AC -> "ac"
        ScanResult.WIFI_STANDARD_11AX -> "ax"
        ScanResult.WIFI_STANDARD_11BE -> "be"
        ScanResult.WIFI_STANDARD_LEGACY -> "a/b/g"
        else -> null
    }

    // Was liefert das WLAN gerade aus der Nähe?
    fun umgebung(context: Context): List<Map<String, Any?>> {
        // Each scan result becomes a map with the same keys, and a blank SSID becomes null. If
        // reading scanResults throws, the list is empty.
        val wm = context.applicationContext.getSystemService(WifiManager::class.java)
            ?: return emptyList()
        // Letzte Scanergebnisse des Geräts; es wird kein neuer Scan angestoßen.
        return runCatching {
            wm.scanResults.map { s ->
                mapOf(
                    "ssid" to s.SSID?.takeIf { it.isNotBlank() },
                    "bssid" to s.BSSID,
                    "rssi" to s.level,
                    "frequenz" to s.frequency,
                    "kanal" to kanalAus(s.frequency),
                    "band" to bandAus(s.frequency),
                )
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Every part of the snapshot is optional. Without a TelephonyManager, all five fields are
     * null.
     */
    fun mobilfunk(context: Context): MobilZustand {
        val tm = context.getSystemService(TelephonyManager::class.java)
            ?: return MobilZustand(null, null, null, null, null)

        // Zellen ohne gültigen Wert melden Int.MAX_VALUE als dBm; die werden
        // übersprungen.
        var dbm: Int? = null
        var stufe: Int? = null
        // signalStrength is read only on Android 10 and later. On older versions, dbm and stufe
        // stay null. Any exception is swallowed and leaves them at their previous value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                tm.signalStrength?.let { s ->
                    stufe = s.level
                    // stufe is set even when every cell lacks a valid dBm value. dbm takes the
                    // first valid value in the order of cellSignalStrengths.
                    dbm = s.cellSignalStrengths
                        .asSequence()
                        .map { it.dbm }
                        .firstOrNull { it != Int.MAX_VALUE }
                }
            }
        }

        // Each telephony getter has its own runCatching, so one failing call nulls only its own
        // field.
        return MobilZustand(
            betreiber = runCatching { tm.networkOperatorName?.takeIf { it.isNotBlank() } }.getOrNull(),
            typ = runCatching { netztypName(tm.dataNetworkType) }.getOrNull(),
            dbm = dbm,
            stufe = stufe,
            roaming = runCatching { tm.isNetworkRoaming }.getOrNull(),
        )
    }

    /**
     * NETWORK_TYPE_UNKNOWN gives null. Every other type not listed, such as HSUPA, gives
     * "sonstiges".
     */
    private fun netztypName(typ: Int) = when (typ) {
        TelephonyManager.NETWORK_TYPE_LTE -> "LTE"
        TelephonyManager.NETWORK_TYPE_NR -> "5G"
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_UMTS -> "3G"
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_GPRS -> "2G"
        TelephonyManager.NETWORK_TYPE_UNKNOWN -> null
        else -> "sonstiges"
    }

    /** Hängt das Gerät am Strom? */
    fun laedt(context: Context): Boolean {
        // Registering with a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
        // without subscribing. If that intent or EXTRA_PLUGGED is missing, plugged falls back to
        // 0, which means not charging.
        val zustand = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val stecker = zustand?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        return stecker != 0
    }
}
