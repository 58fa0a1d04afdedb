/*
 * Renders the control card of the main screen: a switch that starts or stops the background
 * measurement in MessDienst, a row of chips for the measurement interval, and a button for a
 * one-off measurement. Running and busy state are read from the passed Zustand.Anzeige. The
 * interval lives in the shared MutableIntState, so choosing a chip changes the display and also
 * stores the value through Einstellungen.
 */
package de.valvitix.wifipilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Karte „Steuerung": Starten/Stoppen der Messung im Hintergrund ([MessDienst]),
 * Wahl des Messtakts und eine sofortige Momentaufnahme.
 */
class MainActivitySteuerung2(
    private val anzeige: Zustand.Anzeige,
    private val activity: MainActivity,
    private val takt: MutableIntState,
) {

    @Composable
    fun ColumnScope.Karte() {
        // The switch is bound to anzeige.laeuft rather than to its own state, so a tap only asks
        // MessDienst to start or stop, and the switch changes only when laeuft changes.
        val laeuft = anzeige.laeuft
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all remaining width, which keeps the switch at the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (anzeige.laeuft) "Messung läuft" else "Messung ist aus",
                    fontWeight = FontWeight.SemiBold,
                )
                // The subtitle shows the current interval; with takt at 30 it reads "alle 30
                // Sekunden, auch nach einem Neustart".
                Text(
                    if (anzeige.laeuft) {
                        "alle ${takt.intValue} Sekunden, auch nach einem Neustart"
                    } else {
                        "es wird nichts aufgezeichnet"
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Start/Stopp gehört zum Dienst und klappt auch ohne offenes Fenster.
            Switch(
                checked = laeuft,
                onCheckedChange = { an -> if (an) MessDienst.starten(activity) else MessDienst.stoppen(activity) },
            )
        }

        Spacer(Modifier.height(14.dp))
        Text("Messtakt", style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // There is one chip per entry in Einstellungen.TAKT_AUSWAHL. A chip is selected only
            // when its value equals takt exactly, so a stored interval missing from the list
            // leaves no chip selected.
            for (sekunden in Einstellungen.TAKT_AUSWAHL) {
                FilterChip(
                    selected = takt.intValue == sekunden,
                    onClick = { waehleTakt(sekunden, activity, takt) },
                    label = { Text("$sekunden s") },
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        // The button is disabled while anzeige.misstGerade is set, so no second snapshot can be
        // requested while one is in progress.
        Button(
            onClick = { MessDienst.jetztMessen(activity) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !anzeige.misstGerade,
        ) {
            SteuerungKnopfInhalt(anzeige)
        }
        Text(
            "Läuft auch bei ausgeschalteter Aufzeichnung – für eine Momentaufnahme, wenn gerade etwas nicht funktioniert.",
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Beschriftung des Knopfs für die Momentaufnahme.
    @Composable
    private fun SteuerungKnopfInhalt(anzeige: Zustand.Anzeige) {
        Text(if (anzeige.misstGerade) "Wird gemessen …" else "Jetzt messen")
    }

    // Übernimmt den Takt in die Anzeige und speichert ihn in den Einstellungen.
    private fun waehleTakt(sekunden: Int, activity: MainActivity, takt: MutableIntState) {
        // Setting takt first lets the chips and subtitle show the new choice on the next
        // recomposition, and the value is then saved through Einstellungen.setzeTakt with the
        // activity.
        takt.intValue = sekunden
        Einstellungen.setzeTakt(activity, sekunden)
    }
}
