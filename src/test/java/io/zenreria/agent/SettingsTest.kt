/*
 * Checks bridge calls that reach the platform or the server's settings. These are opening pages,
 * the theme and system bars, the back button, the clipboard, stored preferences and searchable
 * pickers. Each reply is unwrapped by ok() or error(), and nextScreen() gives the intent the app
 * launched.
 */
package io.zenreria.agent

import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    /**
     * Text of the first clip item, or null when the clipboard holds nothing.
     */
    private fun clipboard() = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun openPageOpensWebPagesAndSystemScreens() {
        start()
        ok(web.call("openPage", options("page" to "privacy")))
        assertEquals("https://app.fieldnote.example/legal/privacy", nextScreen().dataString)
        ok(web.call("openPage", options("page" to "notifications")))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextScreen().action)
        // A page that isn't on the allowed list is refused.
        assertEquals("Страница недоступна", error(web.call("openPage", options("page" to "admin"))))
    }

    @Test
    fun lookFollowsTheWebLayer() {
        start()
        ok(web.call("preferences", options("appearance" to "dark")))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        ok(web.call("status"))
        ok(web.call("systemBars", options("color" to "#102030", "dark" to true)))
        @Suppress("DEPRECATION")
        assertEquals(0xFF102030.toInt(), controller.get().window.statusBarColor)
        assertEquals("Некорректный цвет", error(web.call("systemBars", options("color" to "teal-ish"))))
        web.listen("backButton")
        // Once back handling is on, a back press reaches the web layer as a backButton event.
        ok(web.call("backHandling", options("enabled" to true)))
        controller.get().onBackPressedDispatcher.onBackPressed()
        web.wait(0.1)
        assertEquals("backButton", web.events.single().getString("event"))
    }

    @Test
    fun copyTextAndDiagnosticsUseTheClipboard() {
        start()
        ok(web.call("copyText", options("text" to "Привет")))
        assertEquals("Привет", clipboard())
        // An empty text is refused.
        assertEquals("Нечего копировать", error(web.call("copyText", options("text" to ""))))
        ok(web.call("diagnostics"))
        // Diagnostics copies a one-line summary of the recorder, queue and network state.
        assertTrue(clipboard()!!.contains("recording=false; pending=0; delivered=0; online=true"))
    }

    @Test
    fun serverPreferencesAreKept() {
        start()
        signIn()
        // Both kinds of preference round-trip through the server and come back unchanged.
        ok(web.call("themePreferences", options("theme" to options("accent" to "green"))))
        assertEquals("green", ok(web.call("themePreferences")).getJSONObject("theme").getString("accent"))
        ok(web.call("destinationPreferences", options("destination" to options("pageId" to "p2"))))
        assertEquals("p2", ok(web.call("destinationPreferences")).getJSONObject("destination").getString("pageId"))
    }

    @Test
    fun pickersSearchAndPage() {
        start()
        signIn()
        val deals = ok(web.call("deals", options("search" to "поставка")))
        // The counts depend on the stub server's data: two deals match the search, and offset 1
        // starts the pages list at p2.
        assertEquals(2, deals.getJSONArray("items").length())
        val pages = ok(web.call("destinationPages", options("offset" to 1)))
        assertEquals("p2", pages.getJSONArray("items").getJSONObject(0).getString("id"))
        assertEquals(2, ok(web.call("destinationBoards")).getJSONArray("items").length())
        assertEquals(1, ok(web.call("contextOptions", options("search" to "Орлов"))).getJSONArray("items").length())
    }
}
