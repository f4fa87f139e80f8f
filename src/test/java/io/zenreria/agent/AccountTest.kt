/*
 * Drives account deletion and its return link through the web layer against the API stub.
 * deleteAccount walks the plan, request and confirm calls, taking the confirmation code from the
 * mail the stub sent. The tests check that deletion drops the local sign-in, that the mailed
 * return link restores the account, and that a malformed link is rejected until dismissed.
 */
package io.zenreria.agent

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test

class AccountTest : AppTest() {
    private fun deleteAccount(): org.json.JSONObject {
        assertEquals(30, ok(web.call("deletionPlan")).getInt("graceDays"))
        ok(web.call("deletionRequest"))
        // The code is whatever follows the last space in the stub's mail.
        val code = stub.mails.getValue("anna@example.com").substringAfterLast(' ')
        return ok(web.call("deletionConfirm", options("code" to code)))
    }

    @Test
    fun deletionEndsTheSignInAndKeepsTheReceipt() {
        start()
        signIn()
        val status = deleteAccount()
        assertEquals("anna@example.com", status.getJSONObject("deletionReceipt").getString("email"))
        // A null credential means the sign-in was dropped on the phone.
        assertEquals(null, AgentRuntime.credential)
    }

    @Test
    fun deletionReturnLinkRestoresTheAccount() {
        start()
        signIn()
        deleteAccount()
        // The return link follows "Вернуть: " in the same mail and arrives as a VIEW intent, like
        // a tapped link.
        val link = stub.mails.getValue("anna@example.com").substringAfter("Вернуть: ")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // Lets the app handle the intent before status is read.
        web.wait(0.1)
        assertEquals(true, ok(web.call("status")).getBoolean("deletionReturn"))
        assertEquals("anna@example.com", ok(web.call("deletionReturnPreview")).getString("email"))
        val status = ok(web.call("deletionReturnConfirm"))
        assertEquals("anna@example.com", status.getJSONObject("deletionReturned").getString("email"))
        // Confirming clears the pending-return flag from status.
        assertEquals(false, status.has("deletionReturn"))
        // The account works again.
        signIn()
    }

    @Test
    fun aLinkWithoutAValidTokenIsRejectedUntilDismissed() {
        start()
        // The fragment after "#" doesn't hold a valid token.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.fieldnote.example/account/return-deletion/#short")))
        web.wait(0.1)
        assertEquals(true, error(web.call("deletionReturnPreview")).startsWith("Ссылка неполная"))
        assertEquals(false, ok(web.call("deletionReturnDismiss")).has("deletionReturn"))
    }
}
