/*
 * Reports whether the device has internet access, both as a live check (isOnline) and as a
 * StateFlow. The flow is seeded once from isOnline at construction, then updated only by the
 * NetworkCallback registered in init. Property order matters: the manager must exist before the
 * seed is read, and the callback before init registers it. Any failure leaves a value of false or
 * a flow that no longer changes.
 */
package com.bribeno.signage.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the device has a network with internet access, now and as it changes.
 */
@Singleton
class NetworkMonitor @Inject constructor(
    @ApplicationContext context: Context,
) {
    /**
     * Null when the service is missing or has another type; isOnline then always reports false.
     */
    private val connectivityManager: ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /** True when the current default network offers internet access. */
    val isOnline: Boolean
        @Suppress("DEPRECATION")
        get() = try {
            val cm = connectivityManager
            when {
                cm == null -> false
                // API 23 and up checks the active network's capabilities; older versions use the
                // deprecated NetworkInfo.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> cm.activeNetwork
                    ?.let { cm.getNetworkCapabilities(it) }
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                else -> cm.activeNetworkInfo?.isConnected == true
            }
        } catch (e: Exception) {
            false
        }

    private val _networkState = MutableStateFlow(isOnline)

    /** Online state, seeded with [isOnline] and updated by connectivity callbacks. */
    val networkState: StateFlow<Boolean> = _networkState.asStateFlow()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            _networkState.value = true
        }

        // Losing any network reports offline, even if another remains, until the next onAvailable
        // or capability change.
        override fun onLost(network: Network) {
            _networkState.value = false
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // Can set false while the network stays connected, if it loses internet capability.
            _networkState.value = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }

    init {
        try {
            val cm = connectivityManager
            if (cm == null) {
                Log.w(TAG, "no ConnectivityManager; network state stays at its first value")
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(callback)
            } else {
                cm.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(),
                    callback,
                )
            }
        } catch (e: Exception) {
            // The flow keeps its seeded value, but isOnline still answers live.
            Log.w(TAG, "could not watch the network: ${e.message}")
        }
    }

    private companion object {
        const val TAG = "NetworkMonitor"
    }
}
