/*
 * Turns ConnectivityManager callbacks into a cold Flow of online flags. Each collector registers
 * its own callback and tracks available networks in a set, and the callback is unregistered when
 * collection stops. Repeated equal values are dropped.
 */
package com.ellavio.aisri.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import java.util.concurrent.ConcurrentHashMap

/** Emits whether the device has an internet-capable network; sends the current state right after registering. */
object NetworkMonitor {
    fun observe(context: Context): Flow<Boolean> = callbackFlow {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A concurrent set is used because callbacks can run off the collector's thread; onLost
        // uses it to see whether any network remains.
        val networks = ConcurrentHashMap.newKeySet<Network>()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { networks.add(network); trySend(true) }
            // If Wi-Fi is lost while mobile data is still tracked, this still emits true.
            override fun onLost(network: Network) { networks.remove(network); trySend(networks.isNotEmpty()) }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                trySend(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            }
        }
        cm.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            callback,
        )
        // Read once so the flow has a starting value before any callback fires.
        val active = cm.activeNetwork
        val caps = if (active != null) cm.getNetworkCapabilities(active) else null
        // Unknown capabilities count as online.
        val hasNet = active != null && (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: true)
        trySend(hasNet)
        // Suspends until collection is cancelled, then unregisters the callback.
        awaitClose { cm.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
