/*
 * After a device boot or a replacement of this app's own package, calls MessDienst.starten, but
 * only if the stored settings say the app is active and paired.
 */
package de.valvitix.wifipilot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, absicht: Intent) {
        // Nur auf das Einschalten/Neuinstallieren reagieren – nie auf ein „Aus“.
        val zustaendig = absicht.action == Intent.ACTION_BOOT_COMPLETED ||
            absicht.action == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!zustaendig) return
        if (Einstellungen.istAktiv(context) && Einstellungen.istEingerichtet(context)) {
            MessDienst.starten(context)
        }
    }
}
