package de.valvitix.wifipilot

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Prozessweiter Zustand, der als [StateFlow] beobachtet werden kann.
 */
object Zustand {

    /** Aktueller Anzeigestand. */
    data class Anzeige(
        /** Laeuft das Messintervall gerade? */
        val laeuft: Boolean = false,
        /** Letzte erhobene Messung, sofern vorhanden. */
        val letzteMessung: Messung? = null,
        /** Letzter Fehlergrund einer Messung, sofern vorhanden. */
        val letzterFehler: String? = null,
        /** Anzahl noch nicht gesendeter Messungen im Puffer. */
        val gepuffert: Int = 0,
        /** Zeitpunkt des letzten erfolgreichen Uploads, sofern vorhanden. */
        val letzterUploadAt: Long? = null,
        /** Letzter Upload-Fehler, sofern vorhanden. */
        val letzterUploadFehler: String? = null,
        /** Wird gerade eine Messung erhoben? */
        val misstGerade: Boolean = false,
        /** Letzte Messung war WLAN-verdeckt. */
        val wlanVerdeckt: Boolean = false,
        /** Ortung war bei der letzten Messung ausgeschaltet. */
        val ortAus: Boolean = false
    )

    private val _anzeige = MutableStateFlow(Anzeige())

    /** Beobachtbarer Anzeigestand. */
    val anzeige: StateFlow<Anzeige> = _anzeige

    /**
     * Liste der letzten Messungen (laufender Test), neueste zuerst, begrenzt auf [PROTOKOLL_LAENGE].
     */
    private val _protokoll = MutableStateFlow<List<Messung>>(emptyList())

    /** Beobachtbares Messprotokoll des laufenden Tests (neueste zuerst). */
    val protokoll: StateFlow<List<Messung>> = _protokoll

    /** Merkt den Lauf-Zustand. */
    fun setzeLaeuft(laeuft: Boolean) = _anzeige.update { it.copy(laeuft = laeuft) }

    /** Merkt, ob gerade eine Messung erhoben wird. */
    fun setzeMisst(misst: Boolean) = _anzeige.update { it.copy(misstGerade = misst) }

    /**
     * Verarbeitet eine abgeschlossene Messung: merkt sie, markiert den WLAN-Verdeckungsstatus
     * und haengt sie an das Protokoll des laufenden Tests (gekappt).
     */
    fun neueMessung(messung: Messung, verdeckt: Boolean, ortAus: Boolean, gepuffert: Int) {
        // update can rerun the lambda on contention, so it must stay free of side effects.
        // misstGerade is cleared in the same step, so no observer sees a finished measurement
        // still marked as running.
        _anzeige.update {
            it.copy(
                letzteMessung = messung,
                gepuffert = gepuffert,
                misstGerade = false,
                wlanVerdeckt = verdeckt,
                ortAus = ortAus
            )
        }
        // Newest goes in front, then the list is cut to the newest 50. With 50 entries, adding one
        // gives 51 and the oldest is dropped. This update runs separately from the display state,
        // so observers can briefly see the new measurement there before it appears here.
        _protokoll.update { (listOf(messung) + it).take(PROTOKOLL_LAENGE) }
    }

    /** Setzt den Stand nach erfolgreichem Upload des Puffers. */
    fun uploadGelungen(anzahl: Int, gepuffert: Int) {
        _anzeige.update {
            it.copy(
                gepuffert = gepuffert,
                letzterUploadAt = System.currentTimeMillis(),
                letzterUploadFehler = null
            )
        }
    }

    /** Merkt einen Upload-Fehler. */
    fun uploadGescheitert(grund: String, gepuffert: Int) {
        // letzterUploadAt is kept, so the last successful upload stays visible after a failure.
        _anzeige.update { it.copy(gepuffert = gepuffert, letzterUploadFehler = grund) }
    }

    /** Aktualisiert nur die Anzahl der gepufferten Messungen. */
    fun setzeGepuffert(anzahl: Int) = _anzeige.update { it.copy(gepuffert = anzahl) }

    /** Merkt einen Messfehler und beendet den Messvorgang. */
    fun setzeFehler(grund: String?) = _anzeige.update { it.copy(letzterFehler = grund, misstGerade = false) }

    /** Setzt Anzeige und Protokoll zurueck. */
    fun leeren() {
        // Also resets laeuft. The two assignments are not atomic.
        _anzeige.value = Anzeige()
        _protokoll.value = emptyList()
    }

    /** Obergrenze des Protokolls. */
    private const val PROTOKOLL_LAENGE = 50
}
