/*
 * Starts the Capacitor bridge with ZenreriaRecorderPlugin registered on every create, before the
 * base setup runs.
 */
package io.zenreria.agent

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    // Плагин регистрируется до super.onCreate.
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(ZenreriaRecorderPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
