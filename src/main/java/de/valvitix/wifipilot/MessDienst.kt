/*
 * Runs a foreground service that measures in a repeating coroutine loop on the IO dispatcher. A
 * start request shows the notification, marks the service active in Einstellungen and Zustand,
 * starts location and launches the loop. Each loop pass and each "measure now" request goes
 * through einDurchgang, which measures, stores, hands extra results to the uploader, publishes the
 * state, tries to send and refreshes the notification. A stop intent, also sent by the
 * notification's "Beenden" action, cancels the loop and stops the service. The lateinit
 * collaborators are assigned in onCreate, so every later callback depends on it having run.
 */
package de.valvitix.wifipilot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Der eigentliche Motor: ein Vordergrunddienst, der die Messschleife betreibt.
 */
class MessDienst : Service() {

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the scope and with it the
     * loop; onDestroy cancels the whole scope.
     */
    private val auftrag = SupervisorJob()
    private val bereich = CoroutineScope(Dispatchers.IO + auftrag)

    private lateinit var zyklus: MessZyklus
    private lateinit var speicher: MessungStore
    private lateinit var uploader: Uploader
    private lateinit var standort: Standort

    /**
     * Null before the first start and after beenden; whether it is active decides if a start
     * launches a loop and how a measure-now pass behaves.
     */
    private var schleife: Job? = null

    override fun onCreate() {
        super.onCreate()
        speicher = MessungStore(this)
        standort = Standort(this)
        zyklus = MessZyklus(this, standort)
        uploader = Uploader(this, speicher)
        WlanBeobachter.starten(this)
        kanalAnlegen()
    }

    override fun onStartCommand(absicht: Intent?, flaggen: Int, startId: Int): Int {
        when (absicht?.action) {
            AKTION_STOPP -> {
                beenden()
                return START_NOT_STICKY
            }
            AKTION_JETZT_MESSEN -> {
                WlanBeobachter.starten(this)
                // „Jetzt messen" läuft sofort (oder gleich nach dem laufenden Durchgang), nicht erst
                // im nächsten Takt.
                bereich.launch { einDurchgang(einzeln = schleife?.isActive != true) }
                // START_STICKY only while the loop runs, so a single pass without a loop does not
                // ask the system to restart the service.
                return if (schleife?.isActive == true) START_STICKY else START_NOT_STICKY
            }
        }
        // Every other action ends up here, including AKTION_START and a null intent after a sticky
        // restart; the foreground call comes before the early return, so each
        // startForegroundService request gets its notification.
        vordergrund(meldungBauen("Messung läuft", "Wird eingerichtet …"))
        // A repeated start while the loop is running does not launch a second loop.
        if (schleife?.isActive == true) return START_STICKY
        Einstellungen.setzeAktiv(this, true)
        Zustand.setzeLaeuft(true)
        standort.starten()
        schleife = bereich.launch { messschleife() }
        return START_STICKY
    }

    private suspend fun messschleife() {
        Log.i(MARKE, "Messschleife gestartet")
        // Erst messen, wenn der Wlan-Schnappschuss steht.
        WlanBeobachter.aufBereitschaftWarten()
        while (bereich.isActive) {
            // A configured interval below 5 seconds is raised to 5.
            val takt = Einstellungen.taktSekunden(this).coerceAtLeast(5)
            val begonnen = System.currentTimeMillis()
            einDurchgang(einzeln = false)

            val vergangen = System.currentTimeMillis() - begonnen
            // The time the pass took is subtracted from the interval: with takt 30 and a pass of
            // 4200 ms the wait is 25800 ms, and a pass of 32 s still waits at least 1000 ms.
            val warten = (takt * 1000L - vergangen).coerceAtLeast(1_000L)
            delay(warten)
        }
    }

    /**
     * Ein Durchgang: messen, speichern, melden, versuchen zu senden.
     * Ein einzelner Fehlschlag darf die Schleife nie beenden.
     * Synchronisiert, damit „Jetzt messen" nie gleichzeitig mit einem Durchgang der Schleife misst.
     *
     * @param einzeln true für einen Durchgang ohne laufende Schleife: dann bleibt
     * die Mitteilung unverändert.
     */
    @Synchronized
    private fun einDurchgang(einzeln: Boolean) {
        Zustand.setzeMisst(true)
        try {
            val ergebnis = zyklus.messen()
            speicher.ablegen(ergebnis.messung)
            ergebnis.ping?.let { uploader.merkePing(it) }
            if (ergebnis.umgebung.isNotEmpty()) uploader.merkeUmgebung(ergebnis.umgebung)
            ergebnis.pfad?.let { uploader.merkePfad(it.ziel, it.stationen) }

            Zustand.neueMessung(
                messung = ergebnis.messung,
                verdeckt = ergebnis.wlanVerdeckt,
                ortAus = ergebnis.ortAus,
                gepuffert = speicher.anzahl(),
            )
            Zustand.setzeFehler(null)

            uploader.senden()
            // The count is read again after senden, because sending may have changed the buffer.
            speicher.anzahl().let { Zustand.setzeGepuffert(it) }

            // A single pass without a running loop leaves the notification unchanged, as described
            // in the KDoc.
            if (!einzeln) meldungAktualisieren(ergebnis.messung)
        } catch (e: Throwable) {
            // Fehler landen sichtbar in der Oberfläche, nicht nur im Logcat.
            Log.e(MARKE, "Messdurchgang gescheitert", e)
            // Throwable also catches Errors; an exception without a message is shown with the
            // fixed fallback text.
            Zustand.setzeFehler(e.message ?: "Unbekannter Fehler beim Messen")
        }
    }

    private fun beenden() {
        Log.i(MARKE, "Messschleife beendet")
        Einstellungen.setzeAktiv(this, false)
        Zustand.setzeLaeuft(false)
        // Cancellation is cooperative: a pass that is already running finishes, because
        // einDurchgang does not suspend, and the loop then ends at its delay.
        schleife?.cancel()
        schleife = null
        standort.beenden()
        @Suppress("DEPRECATION")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        standort.beenden()
        WlanBeobachter.beenden(this)
        // This also cancels measure-now launches that are still waiting for the lock.
        bereich.cancel()
        super.onDestroy()
    }

    override fun onBind(absicht: Intent?): IBinder? = null

    // ----------------------------------------------------------------- Mitteilung

    private fun kanalAnlegen() {
        val kanal = NotificationChannel(
            KANAL,
            "Laufende Messung",
            // LOW: bleibt sichtbar, spielt aber keinen Ton – es ist kein Alarm.
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Zeigt an, dass WifiPilot die Verbindung protokolliert"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(kanal)
    }

    private fun meldungBauen(titel: String, text: String): Notification {
        // Request codes 0 and 1 keep the two PendingIntents apart; FLAG_UPDATE_CURRENT updates the
        // existing ones each time the notification is rebuilt.
        val oeffnen = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stoppen = PendingIntent.getService(
            this, 1,
            Intent(this, MessDienst::class.java).setAction(AKTION_STOPP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, KANAL)
            .setContentTitle(titel)
            .setContentText(text)
            // Langer Text (z.B. mehrere wartende Messungen) kommt so vollständig an.
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentIntent(oeffnen)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(Notification.Action.Builder(null, "Beenden", stoppen).build())
            .build()
    }

    private fun vordergrund(meldung: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, the location type declares that this service uses location while
            // running in the foreground.
            startForeground(MELDUNG_ID, meldung, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(MELDUNG_ID, meldung)
        }
    }

    private fun meldungAktualisieren(messung: Messung) {
        val gepuffert = speicher.anzahl()
        val zeile = buildString {
            append(messung.kurzfassung())
            // For example, 3 buffered measurements add the line "3 Messungen warten auf
            // Übertragung"; with 0, only the summary is shown.
            if (gepuffert > 0) append("\n$gepuffert Messungen warten auf Übertragung")
        }
        getSystemService(NotificationManager::class.java)
            .notify(MELDUNG_ID, meldungBauen("WifiPilot misst", zeile))
    }

    companion object {
        /**
         * The when block has no branch for AKTION_START, so it takes the default start path.
         */
        const val AKTION_START = "de.valvitix.wifipilot.START"
        const val AKTION_STOPP = "de.valvitix.wifipilot.STOPP"
        const val AKTION_JETZT_MESSEN = "de.valvitix.wifipilot.JETZT_MESSEN"

        private const val KANAL = "messung"
        private const val MELDUNG_ID = 1
        private const val MARKE = "WifiPilot"

        fun starten(context: Context) {
            val absicht = Intent(context, MessDienst::class.java).setAction(AKTION_START)
            // startForegroundService requires the service to call startForeground soon, which
            // onStartCommand does before any other work.
            context.startForegroundService(absicht)
        }

        fun stoppen(context: Context) {
            // Only the start path goes through startForegroundService; stopping and measuring now
            // use a plain startService.
            context.startService(Intent(context, MessDienst::class.java).setAction(AKTION_STOPP))
        }

        fun jetztMessen(context: Context) {
            context.startService(Intent(context, MessDienst::class.java).setAction(AKTION_JETZT_MESSEN))
        }
    }
}
