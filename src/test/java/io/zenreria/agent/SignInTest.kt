package io.zenreria.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun codeSignInSavesCredentialAndProfile() {
        start()
        ok(web.call("requestCode", options("email" to "anna@example.com")))
        val code = stub.mails.getValue("anna@example.com").substringAfterLast(' ')
        val status = ok(web.call("login", options("email" to "anna@example.com", "code" to code)))
        assertEquals(7, status.getJSONObject("profile").getJSONObject("employee").getInt("id"))
        assertEquals(7, AgentRuntime.credential?.owner)
    }

    @Test
    fun wrongCodeIsRejectedWithTheReadableMessage() {
        start()
        ok(web.call("requestCode", options("email" to "anna@example.com")))
        val message = error(web.call("login", options("email" to "anna@example.com", "code" to "000000")))
        assertEquals(AgentApi.humanMessage(400, "Invalid or expired code"), message)
    }

    @Test
    fun passwordSignIn() {
        start()
        assertEquals(3, signIn().getJSONObject("profile").getJSONObject("company").getInt("id"))
        assertNotNull(AgentRuntime.credential?.profile)
    }

    @Test
    fun twoStepSignInAsksForTheSecondCode() {
        start()
        assertEquals("mfa", signIn("boris@example.com", "boris-pass-1").getString("authStep"))
        assertEquals(null, AgentRuntime.credential)
        val code = stub.mails.getValue("boris@example.com").substringAfterLast(' ')
        val status = ok(web.call("verifyMfa", options("code" to code)))
        assertEquals(8, status.getJSONObject("profile").getJSONObject("employee").getInt("id"))
    }

    @Test
    fun cancelLoginDropsTheChallenge() {
        start()
        signIn("boris@example.com", "boris-pass-1")
        assertEquals(false, ok(web.call("cancelLogin")).has("authStep"))
        assertEquals("Войдите снова", error(web.call("verifyMfa", options("code" to "123456"))))
    }
}
