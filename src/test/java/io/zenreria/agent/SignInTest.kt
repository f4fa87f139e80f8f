/*
 * Walks the sign-in paths through the bridge: emailed code, password, two-step code, restoring an
 * account pending deletion, registration, token refresh and logout. Codes are read from the stub's
 * outbox. Success is judged by the profile in the returned status and by AgentRuntime.credential.
 */
package io.zenreria.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun codeSignInSavesCredentialAndProfile() {
        start()
        ok(web.call("requestCode", options("email" to "anna@example.com")))
        // The code is the text after the last space of the mail sent to that address.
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
        // The server's 400 text must reach the user as the same message that AgentApi.humanMessage
        // produces.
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
        // A password accepted for a two-step account stores no credential until the second code is
        // verified.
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
        // After cancelling, the challenge is gone, so verifying any code asks the user to sign in
        // again.
        assertEquals("Войдите снова", error(web.call("verifyMfa", options("code" to "123456"))))
    }

    @Test
    fun accountPendingDeletionIsRestoredAtSignIn() {
        start()
        val status = signIn("vera@example.com", "vera-pass-1")
        assertEquals("restore", status.getString("authStep"))
        // This restoration needs no extra challenge, so restoreAccount alone completes the
        // sign-in.
        assertEquals(false, status.getJSONObject("restoration").has("challenge"))
        val restored = ok(web.call("restoreAccount"))
        assertEquals(9, restored.getJSONObject("profile").getJSONObject("employee").getInt("id"))
        assertEquals(false, restored.has("authStep"))
    }

    @Test
    fun registrationSignsTheNewAccountIn() {
        start()
        ok(web.call("registerRequest", options("email" to "new@example.com")))
        val code = stub.mails.getValue("new@example.com").substringAfterLast(' ')
        val status = ok(web.call("register", options("email" to "new@example.com", "code" to code,
            "name" to "Новый", "password" to "pass-123", "acceptTerms" to true)))
        assertEquals("new@example.com", status.getJSONObject("profile").getJSONObject("employee").getString("email"))
    }

    @Test
    fun refreshReplacesTheTokenAndProfile() {
        start()
        signIn()
        val before = AgentRuntime.credential!!.token
        ok(web.call("refresh"))
        // Refresh swaps in a new token and keeps a profile on the credential.
        assertNotEquals(before, AgentRuntime.credential!!.token)
        assertNotNull(AgentRuntime.credential!!.profile)
    }

    @Test
    fun logoutForgetsTheSignIn() {
        start()
        signIn()
        val status = ok(web.call("logout"))
        assertEquals(null, AgentRuntime.credential)
        // Logout clears the stored credential, and the status no longer has a profile.
        assertEquals(false, status.has("profile"))
    }
}
