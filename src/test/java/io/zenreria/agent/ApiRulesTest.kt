/*
 * Pins AgentApi's reply parsing and message mapping and AgentIds' id checks. parse returns the
 * data object of a {"success":true} envelope, or an empty object when data is missing. Otherwise
 * it throws AgentApiException carrying the status, the error code, a user-facing message and a
 * Retry-After in seconds when that header is a number. humanMessage keeps Russian server text and
 * replaces anything else by the status.
 */
package io.zenreria.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    /**
     * Runs parse expecting it to throw, and returns the exception for inspection.
     */
    private fun failure(status: Int, body: String, retryAfter: String? = null) =
        assertThrows(AgentApiException::class.java) { AgentApi.parse(status, body, retryAfter) }

    @Test
    fun parseUnwrapsTheEnvelopeOrThrows() {
        assertEquals("v", AgentApi.parse(200, """{"success":true,"data":{"k":"v"}}""", null).getString("k"))
        assertEquals(0, AgentApi.parse(201, """{"success":true}""", null).length())
        // Without "success":true even a 200 fails, and the exception keeps the 200.
        assertEquals(200, failure(200, """{"data":{"k":"v"}}""").status)
        // " 30 " is trimmed to 30.0 seconds, and the English "slow down" gives way to the 429
        // text.
        val limited = failure(429, """{"error":{"code":"RATE","message":"slow down"}}""", " 30 ")
        assertEquals("RATE", limited.code)
        assertEquals(30.0, limited.retryAfterSeconds!!, 0.0)
        assertEquals(AgentApi.humanMessage(429, null), limited.message)
        // With both a top-level and a nested error, the code comes from the nested one and the
        // message from the top-level Russian text; an HTTP-date Retry-After gives null.
        val nested = failure(409, """{"code":"TOP","message":"Запись уже есть","error":{"code":"NESTED","message":"x"}}""",
            "Wed, 21 Oct 2026 07:28:00 GMT")
        assertEquals("NESTED", nested.code)
        assertEquals("Запись уже есть", nested.message)
        assertNull(nested.retryAfterSeconds)
        // A non-JSON body falls back to the status message.
        assertEquals(AgentApi.humanMessage(502, null), failure(502, "<html>bad gateway</html>").message)
        // A plain-string error with this English wording on a 400 maps to its own Russian text.
        assertEquals("Код неверный, истёк или уже использован. Запросите новый.",
            failure(400, """{"error":"Invalid or expired code"}""").message)
    }

    @Test
    fun humanMessageKeepsRussianTextAndOtherwiseFollowsTheStatus() {
        assertEquals("Ошибка на сервере", AgentApi.humanMessage(500, "Ошибка на сервере"))
        assertEquals("Вход устарел. Войдите снова.", AgentApi.humanMessage(401, "Unauthorized"))
        assertEquals("Нет доступа. Обратитесь к администратору компании.", AgentApi.humanMessage(403, null))
        assertEquals("Файл слишком большой для отправки.", AgentApi.humanMessage(413, "too large"))
        // Unrecognised English text on a 400 gives the same message as a 404, and 599 the same as
        // 500.
        assertEquals(AgentApi.humanMessage(404, null), AgentApi.humanMessage(400, "Invalid code"))
        assertEquals(AgentApi.humanMessage(500, null), AgentApi.humanMessage(599, "oops"))
    }

    @Test
    fun urlEncodesQueryValuesWithoutPlus() {
        // Spaces become %20, never "+", parameters keep the map's order, and an empty map adds no
        // "?".
        assertEquals(AgentApi.BASE + "recorder/deals?search=a%20b&offset=0",
            AgentApi.url("recorder/deals", linkedMapOf("search" to "a b", "offset" to "0")))
        assertEquals(AgentApi.BASE + "recorder/profile", AgentApi.url("recorder/profile", emptyMap()))
    }

    @Test
    fun idsAreCheckedBeforeTheyReachAPath() {
        val id = "0F8FAD5B-D9CB-469F-A165-70867728950E"
        // Bare and "ar:" uuids are lowercased, and "om:" numbers lose leading zeros.
        assertEquals(id.lowercase(), AgentIds.historyPath(id))
        assertEquals("ar:${id.lowercase()}", AgentIds.historyPath("ar:$id"))
        assertEquals("om:7", AgentIds.historyPath("om:007"))
        // A zero, an extra part, an uppercase prefix, a non-uuid, an unprefixed word or an empty
        // id all give null.
        listOf("om:0", "om:5:x", "AR:$id", "ar:nope", "plain", "").forEach { assertNull(it, AgentIds.historyPath(it)) }
        assertEquals(id.lowercase(), AgentIds.recordingUuid("ar:$id"))
        assertNull(AgentIds.recordingUuid("om:7"))
        // search is cut to 200 characters, a negative offset becomes 0 and a null search becomes
        // "".
        assertEquals(mapOf("search" to "x".repeat(200), "offset" to "0"), AgentIds.listQuery("x".repeat(300), -5))
        assertEquals(mapOf("search" to "", "offset" to "40"), AgentIds.listQuery(null, 40))
    }
}
