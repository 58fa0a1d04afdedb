/*
 * Shows one Compose screen: a pairing form while the device is not set up, and once it is, cards
 * for outstanding permissions, measurement control, the latest measurement, a log and sign-off.
 * Display data arrives from Zustand.anzeige and Zustand.protokoll. Pairing, stored settings and
 * the measuring service are reached through Kopplung, Einstellungen and MessDienst. The
 * eingerichtet flag switches between the two screens: a successful pairing sets it, and sign-off
 * clears it after stopping the service and dropping the stored data. Permission results only bump
 * pruefstand, which makes the permission card ask the system again.
 */
package de.valvitix.wifipilot

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.NonSkippableComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The permission launcher is registered in a property initializer, so it exists before the
 * activity reaches STARTED, as registerForActivityResult requires.
 */
class MainActivity : ComponentActivity() {

    // Das Ergebnis der Anfrage wird hier nicht ausgewertet; nach der Antwort werden die Rechte neu geprüft.
    private val berechtigungen: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { pruefstand += 1 }

    // Incrementing this recomposes the screen. Berechtigungsliste is never skipped, so it then
    // reads the permission state from the system again.
    private var pruefstand by mutableIntStateOf(0) // erzwingt Neuprüfung der Rechte

    /**
     * The content always uses the dark Material color scheme, whatever the system theme is.
     */
    override fun onCreate(zustand: Bundle?) {
        super.onCreate(zustand)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Oberflaeche()
            }
        }
    }

    @Composable
    private fun Oberflaeche() {
        // remember without a key reads Einstellungen.istEingerichtet only on first composition.
        // After that only the pairing callback and sign-off change the flag.
        var eingerichtet by remember { mutableStateOf(Einstellungen.istEingerichtet(this)) }
        // collectAsStateWithLifecycle collects only while the activity is at least STARTED. Each
        // new value recomposes the cards that read anzeige or protokoll.
        val anzeige by Zustand.anzeige.collectAsStateWithLifecycle()
        val protokoll by Zustand.protokoll.collectAsStateWithLifecycle()

        // Keyed on eingerichtet, the effect runs on first composition and again each time the flag
        // flips. Flipping it cancels a running effect, and the new run does nothing while the flag
        // is false.
        LaunchedEffect(eingerichtet) {
            if (eingerichtet) {
                // The running state shown in the UI is seeded from the stored setting before the
                // server presets are refreshed.
                Zustand.setzeLaeuft(Einstellungen.istAktiv(this@MainActivity))
                // The preset refresh runs on the IO dispatcher, off the main thread, and only for
                // a paired device.
                withContext(Dispatchers.IO) { oberflaecheDienst(this@MainActivity) }
            }
        }

        Surface(modifier = Modifier.fillMaxSize()) {
            // verticalScroll lets the column grow past the screen height. spacedBy puts 16 dp
            // between the title and each card.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("WifiPilot", fontSize = 28.sp, fontWeight = FontWeight.Bold)

                if (!eingerichtet) {
                    Einrichtung(onFertig = { eingerichtet = true })
                } else {
                    // Only the still missing permissions are handed to the launcher. Its result
                    // callback then bumps pruefstand so this list is rebuilt.
                    Berechtigungsliste(
                        pruefstand = pruefstand,
                        onAnfordern = { fehlende ->
                            berechtigungen.launch(fehlende)
                        },
                    )
                    Steuerung(anzeige)
                    Werte(anzeige)
                    Protokoll(protokoll)
                    // The service is stopped before the pairing data is forgotten and Zustand is
                    // cleared. Setting eingerichtet last swaps back to the pairing form. That also
                    // discards the confirm dialog's state, so nachfragen needs no reset here.
                    Abmelden {
                        MessDienst.stoppen(this@MainActivity)
                        Einstellungen.vergessen(this@MainActivity)
                        Zustand.leeren()
                        eingerichtet = false
                    }
                }
            }
        }
    }

    // --- Einrichtung -------------------------------------------------------

    @Composable
    private fun Einrichtung(onFertig: () -> Unit) {
        val bereich = rememberCoroutineScope()
        // The address field starts prefilled and can be edited before pairing.
        var serverUrl by remember { mutableStateOf("https://messserver.example") }
        var code by remember { mutableStateOf("") }
        var laeuft by remember { mutableStateOf(false) }
        var fehler by remember { mutableStateOf<String?>(null) }

        Karte("Mit dem Server koppeln") {
            OutlinedTextField(
                value = serverUrl, onValueChange = { serverUrl = it },
                label = { Text("Server-Adresse") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
            // Every keystroke is upper-cased, so Kopplung.koppeln always receives the code in
            // capitals.
            OutlinedTextField(
                value = code, onValueChange = { code = it.uppercase() },
                label = { Text("Einmal-Code vom Dashboard") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The error text appears only after a failed attempt. The next press clears it before
            // the request starts.
            fehler?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Spacer(Modifier.height(10.dp))
            // The button stays disabled while a request runs and while the code is blank, so a
            // second tap cannot start a parallel pairing.
            Button(
                enabled = !laeuft && code.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    laeuft = true; fehler = null
                    bereich.launch {
                        // The request runs off the main thread in the scope of this composable and is
                        // cancelled if it leaves composition. A Fehler carries the message to show.
                        val ergebnis = withContext(Dispatchers.IO) { Kopplung.koppeln(this@MainActivity, serverUrl, code) }
                        // laeuft is reset before the result is checked, which re-enables the
                        // button after a failure.
                        laeuft = false
                        if (ergebnis is Kopplung.Ergebnis.Erfolg) {
                            // Kopplung has saved the pairing before the service starts. onFertig
                            // comes last because it removes this screen.
                            MessDienst.starten(this@MainActivity)
                            onFertig()
                        } else fehler = (ergebnis as Kopplung.Ergebnis.Fehler).meldung
                    }
                },
            ) { Text("Koppeln") }
        }
    }

    // --- Berechtigungen ----------------------------------------------------

    @Composable
    @NonSkippableComposable
    private fun Berechtigungsliste(pruefstand: Int, onAnfordern: (Array<String>) -> Unit) {
        // Geprüft am tatsächlichen Systemzustand, nicht als „schon mal gefragt“-Flag.
        val noetig = buildList {
            // Location and phone state are always required. Notifications count only from API 33
            // (TIRAMISU), where posting them became a runtime permission.
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.READ_PHONE_STATE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Only permissions not currently granted remain. For example, on API 34 with only location
        // granted, fehlende is READ_PHONE_STATE and POST_NOTIFICATIONS.
        val fehlende = noetig.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // If no PowerManager is available, the app counts as exempt, so no battery hint is shown.
        val akkuFrei = getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(packageName) ?: true

        // With nothing missing and the battery exemption in place, the function returns before
        // drawing, and no card appears at all.
        if (fehlende.isEmpty() && akkuFrei) return

        Karte("Noch zu erledigen") {
            BerechtigungsInhalt(fehlende, onAnfordern, akkuFrei, this@MainActivity)
        }
    }

    // --- Messung / Anzeige -------------------------------------------------

    @Composable
    private fun Steuerung(anzeige: Zustand.Anzeige) {
        // The interval is read from Einstellungen only on first composition. It is then handed
        // down as a MutableIntState shared with the control content.
        val takt = remember { mutableIntStateOf(Einstellungen.taktSekunden(this)) }
        // The name is re-read on every recomposition. A blank name falls back to the generic card
        // title.
        val name = Einstellungen.geraetName(this)
        Karte(if (name.isBlank()) "Dieses Gerät" else name) {
            SteuerungInhalt(anzeige, this@MainActivity, takt)
        }
    }

    @Composable
    private fun Werte(anzeige: Zustand.Anzeige) {
        Karte("Zuletzt gemessen") {
            WerteInhalt(anzeige, this@MainActivity)
        }
    }

    @Composable
    private fun Protokoll(eintraege: List<Messung>) {
        // An empty log produces no card at all rather than an empty one.
        if (eintraege.isEmpty()) return
        Karte("Protokoll") {
            ProtokollInhalt(eintraege, this@MainActivity)
        }
    }

    @Composable
    private fun Abmelden(onAbmelden: () -> Unit) {
        // nachfragen only controls whether the confirm dialog is shown. Dismissing or cancelling
        // closes the dialog without signing off.
        var nachfragen by remember { mutableStateOf(false) }
        TextButton(onClick = { nachfragen = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Abmelden")
        }
        if (nachfragen) {
            AlertDialog(
                onDismissRequest = { nachfragen = false },
                confirmButton = { Button(onClick = onAbmelden) { Text("Abmelden") } },
                dismissButton = { TextButton(onClick = { nachfragen = false }) { Text("Abbrechen") } },
                title = { Text("Von diesem Server lösen?") },
                text = { Text("Messung stoppen und Daten dieses Geräts vom Smartphone entfernen. Die Aufzeichnungen auf dem Server bleiben erhalten.") },
            )
        }
    }

    @Composable
    private fun Karte(titel: String, inhalt: @Composable ColumnScope.() -> Unit) {
        Card(modifier = Modifier.fillMaxWidth()) {
            KarteInhalt(titel, inhalt)
        }
    }

    @Composable
    private fun Zeile(bezeichnung: String, wert: String) {
        // The label takes all remaining width through weight(1f). The value keeps its natural
        // width and stays right-aligned, so a long value narrows the label column.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                bezeichnung, modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                wert, textAlign = TextAlign.End, style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    @Composable
    private fun Warnung(text: String) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.errorContainer,
        ) {
            WarnungInhalt(text)
        }
    }

    /**
     * Formats epoch milliseconds in the device's default time zone as a 24-hour clock. For
     * example, a timestamp at 14:05:09 local time gives "14:05:09". A new formatter is built on
     * every call.
     */
    private fun uhrzeit(ms: Long): String =
        SimpleDateFormat("HH:mm:ss", Locale.GERMANY).format(Date(ms))

    // --- Inhalte der Karten ------------------------------------------------

    @Composable
    private fun KarteInhalt(titel: String, inhalt: @Composable ColumnScope.() -> Unit) {
        // Every card gets the same 16 dp padding, a semibold title and an 8 dp gap before its
        // content.
        Column(modifier = Modifier.padding(16.dp)) {
            Text(titel, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            inhalt()
        }
    }

    @Composable
    private fun WarnungInhalt(text: String) {
        Text(
            text, modifier = Modifier.padding(10.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    @Composable
    private fun BerechtigungsInhalt(
        fehlende: List<String>,
        onAnfordern: (Array<String>) -> Unit,
        akkuFrei: Boolean,
        activity: MainActivity,
    ) {
        // Each missing permission gets a German description. Any permission not listed is shown by
        // its raw name.
        for (recht in fehlende) {
            val name = when (recht) {
                Manifest.permission.ACCESS_FINE_LOCATION -> "Standort – für WLAN-Name, Umfeld und Position"
                Manifest.permission.READ_PHONE_STATE -> "Telefonstatus – für das Mobilfunknetz"
                Manifest.permission.POST_NOTIFICATIONS -> "Mitteilungen – für die laufende Messung"
                else -> recht
            }
            Text("• $name", style = MaterialTheme.typography.bodySmall)
        }
        if (fehlende.isNotEmpty()) {
            // All missing permissions are requested in one system prompt.
            Button(onClick = { onAnfordern(fehlende.toTypedArray()) }, modifier = Modifier.fillMaxWidth()) {
                Text("Berechtigungen erteilen")
            }
        }
        // Ohne Ausnahme von der Akku-Optimierung hält Android die Messung im Hintergrund an.
        if (!akkuFrei) {
            Text(
                "Die Akku-Optimierung kann die Messung im Hintergrund anhalten.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Opens the system prompt that exempts this package from battery optimization. The
            // package is named through the "package:" URI.
            Button(
                onClick = {
                    activity.startActivity(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(Uri.parse("package:${activity.packageName}"))
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Akku-Optimierung ausschalten") }
        }
    }

    @Composable
    private fun ColumnScope.SteuerungInhalt(anzeige: Zustand.Anzeige, activity: MainActivity, takt: MutableIntState) {
        // Wraps the arguments in a MainActivitySteuerung2 and calls its Karte() with that object
        // as receiver, inside the surrounding card's column.
        with(MainActivitySteuerung2(anzeige, activity, takt)) { Karte() }
    }

    @Composable
    private fun WerteInhalt(anzeige: Zustand.Anzeige, activity: MainActivity) = with(activity) {
        val m = anzeige.letzteMessung
        if (m == null) {
            Text("Noch keine Messung", style = MaterialTheme.typography.bodySmall)
        } else {
            // Nur erfasste Werte bekommen eine Zeile.
            Zeile("Uhrzeit", uhrzeit(m.ts))
            // The "(ohne Internet)" suffix appears only when validiert is exactly false. A null
            // leaves the transport name bare.
            Zeile("Verbindung", m.transport + if (m.validiert == false) " (ohne Internet)" else "")
            m.ssid?.let { Zeile("WLAN", it) }
            m.rssi?.let { Zeile("Signal", "$it dBm") }
            // With the band known, channel 36 and band 5 show as "36 (5 GHz)". Without the band,
            // only "36" is shown.
            m.kanal?.let { Zeile("Kanal", if (m.band != null) "$it (${m.band} GHz)" else "$it") }
            // The server row depends only on httpMs being present. The status is printed next to
            // it as it stands.
            m.httpMs?.let { Zeile("Server", "$it ms (HTTP ${m.httpStatus})") }
            m.zielMs?.let { Zeile("Ziel", "$it ms (HTTP ${m.zielStatus})") }
            // Operator, network type and signal are joined with " · ", skipping absent parts. For
            // example, type "LTE" and -95 dBm give "LTE · -95 dBm". The row is dropped when all
            // three are null.
            listOfNotNull(m.mobilBetreiber, m.mobilTyp, m.mobilDbm?.let { "$it dBm" })
                .takeIf { it.isNotEmpty() }?.let { Zeile("Mobilfunk", it.joinToString(" · ")) }
            // The gateway latency is appended only when gatewayMs exists.
            m.gateway?.let { Zeile("Gateway", it + (m.gatewayMs?.let { ms -> " · $ms ms" } ?: "")) }
            m.oeffentlicheIp?.let { Zeile("Öffentliche Adresse", it + (m.betreiber?.let { b -> " · $b" } ?: "")) }
            m.durchsatzKbit?.let { Zeile("Durchsatz", "$it kbit/s") }
        }
        // These warnings are shown whether or not a measurement exists, because they come from
        // anzeige, not from the measurement.
        if (anzeige.wlanVerdeckt) Warnung("WLAN-Name und -Kennung sind verdeckt – der Standortzugriff fehlt.")
        if (anzeige.ortAus) Warnung("Die Ortung ist aus – ohne sie meldet Android keine WLAN-Angaben.")
        anzeige.letzterFehler?.let { Warnung("Messfehler: $it") }
        anzeige.letzterUploadFehler?.let { Warnung("Übertragung: $it") }
        // The count of buffered measurements and the last upload time are always shown. Before any
        // upload, the time reads "noch keine".
        Zeile("Wartend", "${anzeige.gepuffert} Messungen")
        Zeile("Letzte Übertragung", anzeige.letzterUploadAt?.let { uhrzeit(it) } ?: "noch keine")
    }

    @Composable
    private fun ProtokollInhalt(eintraege: List<Messung>, activity: MainActivity) {
        // Each log entry becomes one row: its time on the left and its kurzfassung on the right,
        // in list order.
        for (m in eintraege) activity.Zeile(activity.uhrzeit(m.ts), m.kurzfassung())
    }
}

/** Hintergrundarbeit der Oberfläche, sobald gekoppelt: die Vorgaben des Servers übernehmen. */
private fun oberflaecheDienst(context: Context) = Kopplung.vorgabenAuffrischen(context)
