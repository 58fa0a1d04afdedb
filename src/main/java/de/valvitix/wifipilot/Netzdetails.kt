package de.valvitix.wifipilot

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.Build
import java.net.Inet4Address

/**
 * Netzwerk-Steckbrief ohne ein einziges Byte an die Außenwelt.
 *
 * Alles hier liest das Telefon nur aus sich selbst aus — Gateway, DNS-Server,
 * MTU. Nichts wird gepingt, keine Verbindung nach draußen, kein Paket verschickt.
 */
object Netzdetails {

    data class Details(
        val gateway: String?,
        val dnsServer: String?,
        /** null: auf dieser Android-Version nicht auslesbar. */
        val privatesDnsAktiv: Boolean?,
        val privatesDnsName: String?,
        val mtu: Int?,
        /** Eigene IPv4-Adresse. */
        val eigeneIp: String?,
    )

    val LEER = Details(null, null, null, null, null, null)

    fun ermitteln(context: Context, netz: Network?): Details {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return LEER
        /**
         * An explicitly passed network takes precedence over the active one, and any missing step
         * yields LEER.
         */
        val ziel = netz ?: cm.activeNetwork ?: return LEER
        val lp: LinkProperties = cm.getLinkProperties(ziel) ?: return LEER

        /**
         * Only an IPv4 default route counts, so an IPv6-only network yields a null gateway.
         */
        val gateway = lp.routes
            .firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
            ?.gateway?.hostAddress
        /**
         * Only the first listed DNS server is reported, whatever its address family.
         */
        val dns = lp.dnsServers.firstOrNull()?.hostAddress
        /**
         * Private DNS fields are read only from API 28 (P) on; below that both stay null.
         */
        val privat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lp.isPrivateDnsActive else null
        val privatName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lp.privateDnsServerName else null
        /**
         * An MTU of zero or less means unknown and becomes null.
         */
        val mtu = lp.mtu.takeIf { it > 0 }
        val eigeneIp = lp.linkAddresses
            .firstOrNull { it.address is Inet4Address }
            ?.address?.hostAddress

        return Details(gateway, dns, privat, privatName, mtu, eigeneIp)
    }
}
