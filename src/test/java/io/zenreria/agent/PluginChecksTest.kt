/*
 * Checks that bridge calls from the web layer are refused with a readable message in three cases:
 * blank input, a busy recorder and a start that can't go ahead. Each test boots the app with
 * start() and signs in where the call needs it. It then compares the message that error() pulls
 * from the reply.
 */
package io.zenreria.agent

import io.zenreria.agent.stubs.WebLayer
import org.junit.Assert.assertEquals
import org.junit.Test

class PluginChecksTest : AppTest() {
    @Test
    fun emptyEmailIsRefusedBeforeAnyRequest() {
        start()
        // The count is taken after start(), so only requests made by the three calls below could
        // raise it.
        val requests = server.requestCount
        // An email of only spaces counts as missing, the same as an absent one.
        assertEquals("Укажите почту", error(web.call("requestCode", options("email" to "  "))))
        assertEquals("Укажите почту", error(web.call("login", options("password" to "x"))))
        assertEquals("Укажите почту", error(web.call("registerRequest")))
        assertEquals(requests, server.requestCount)
    }

    @Test
    fun busyRecorderRefusesSignInChangesAndAnotherStart() {
        start()
        signIn()
        ok(web.call("start", options("mode" to "work", "inputId" to "builtin")))
        assertEquals("Сначала завершите запись", error(web.call("login", options("email" to "anna@example.com", "password" to "x"))))
        assertEquals("Сначала завершите запись", error(web.call("logout")))
        assertEquals("Дождитесь завершения предыдущего действия", error(web.call("start", options("mode" to "work", "inputId" to "builtin"))))
        // Even listing inputs is blocked while a recording holds the microphone.
        assertEquals("Сначала завершите запись или проверку микрофонов", error(web.call("inputs")))
        ok(web.call("stop"))
    }

    @Test
    fun startNeedsAKnownModeAndInputAndOfflineAccess() {
        start()
        signIn()
        assertEquals("Дождитесь завершения предыдущего действия", error(web.call("start", options("mode" to "radio", "inputId" to "builtin"))))
        assertEquals("Выбранный микрофон отключён", error(web.call("start", options("mode" to "work", "inputId" to "usb:gone"))))
        WebLayer.setOnline(app, false)
        assertEquals(OfflineStart.EXPIRED, error(web.call("start", options("mode" to "device", "deviceId" to 13, "inputId" to "builtin"))))
        // The refused offline start leaves no job behind.
        assertEquals(0, AgentRuntime.jobs.all().size)
    }
}
