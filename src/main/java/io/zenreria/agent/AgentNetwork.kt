/*
 * Keeps online in step with the default network's capabilities and posts onChange to the main
 * looper after every update, including once at construction; close unregisters the callback.
 */
package io.zenreria.agent

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

/**
 * Следит за сетью по умолчанию и сообщает об изменениях на главном потоке.
 */
class AgentNetwork(context: Context, private val onChange: () -> Unit) {

    private val cm = context.getSystemService(ConnectivityManager::class.java)
    private val main = Handler(Looper.getMainLooper())

    /**
     * This stays true until init overwrites it; a lost network, or one with neither INTERNET nor
     * VALIDATED, makes it false.
     */
    @Volatile var online: Boolean = true
        private set

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = update(caps)
        override fun onLost(network: Network) = update(null)
    }

    init {
        // The current network is read before registering, so online is correct before any callback
        // arrives.
        update(cm.getNetworkCapabilities(cm.activeNetwork))
        cm.registerDefaultNetworkCallback(callback)
    }

    private fun update(caps: NetworkCapabilities?) {
        // онлайн — есть INTERNET или VALIDATED
        online = caps != null && (
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        main.post(onChange)
    }

    fun close() {
        cm.unregisterNetworkCallback(callback)
    }
}
