/*
 * Starts MainActivity as the user would and checks that the recorder plugin is registered. A test
 * then simulates a new process and confirms that the sign-in and the dark appearance are both
 * restored from what the phone kept. A second test reads the status snapshot of a fresh,
 * signed-out phone.
 */
package io.zenreria.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class AppStartTest : AppTest() {
    @Test
    fun startLoadsThePluginAndKeepsTheSavedSignIn() {
        start()
        assertNotNull(controller.get().bridge.getPlugin("ZenreriaRecorder").instance as ZenreriaRecorderPlugin)
        signIn()
        ok(web.call("preferences", options("appearance" to "dark")))
        // The app is started again: a new process finds the saved sign-in and appearance.
        newProcess()
        // Reset to night-off before restarting, so MODE_NIGHT_YES afterwards can only come from
        // the saved "dark" preference.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO)
        start()
        // Gives the restored sign-in time to load the profile.
        web.wait(0.1)
        val status = ok(web.call("status"))
        assertEquals(7, status.getJSONObject("profile").getJSONObject("employee").getInt("id"))
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES,
            androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun statusSnapshotDescribesThePhone() {
        start()
        val status = ok(web.call("status"))
        // Built-in input first, empty queue, online, and no "recording" key while idle.
        assertEquals("builtin", status.getJSONArray("inputs").getJSONObject(0).getString("id"))
        assertEquals(0, status.getJSONArray("queue").length())
        assertEquals(true, status.getBoolean("online"))
        assertEquals("1.0", status.getJSONObject("app").getString("version"))
        assertEquals(false, status.has("recording"))
    }
}
