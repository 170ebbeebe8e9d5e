package saxo.modules.forgerock

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.fido.fido2.api.common.ErrorCode
import com.google.android.gms.fido.fido2.api.common.ResidentKeyRequirement
import java.util.concurrent.CancellationException
import org.forgerock.android.auth.Node
import org.forgerock.android.auth.callback.IdPCallback
import org.forgerock.android.auth.callback.WebAuthnAuthenticationCallback
import org.forgerock.android.auth.callback.WebAuthnRegistrationCallback
import org.forgerock.android.auth.exception.WebAuthnResponseException
import org.forgerock.android.auth.webauthn.WebAuthnDataRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SXForgeRockAuthModuleTest {
    /**
     * With a kept credential, this authenticator message leads to shouldReload=true in the reload
     * test.
     */
    private val missingCredential = "Cannot find credential in local KeyStore or database"
    /**
     * Errors that authentication and registration both reject while keeping the node;
     * authentication adds timeout to them.
     */
    private val abortCancelNotAllowed = listOf(
        CancellationException("canceled"),
        WebAuthnResponseException(ErrorCode.ABORT_ERR, "aborted"),
        WebAuthnResponseException(ErrorCode.NOT_ALLOWED_ERR, "not allowed")
    )

    // The log with the session token masked and the prompts left out.
    private fun withoutPrompt(app: ReactNativeApp) =
        app.log.filterNot { it.startsWith("webAuthnPrompt") }.map { it.replace(Regex("resolve [0-9a-f-]{36}"), "resolve token") }

    private fun assertRejectedAndKept(node: Node, exception: Exception) {
        val app = ReactNativeApp().walk(node)
        // Example: an aborted registration node gives resolve [WebAuthnRegistrationCallback], then
        // reject EUNSPECIFIED: aborted; EUNSPECIFIED is React Native's code for a rejection made
        // with a bare exception.
        assertEquals(listOf("resolve [${node.callbacks[0].type}]", "reject EUNSPECIFIED: ${exception.message}"), this.withoutPrompt(app))
        // Because currentNode is unchanged, another next call answers the same node again.
        assertSame(node, app.module.currentNode)
    }

    // Journey

    @Test
    fun journeyIsWalkedToItsSessionToken() {
        val app = ReactNativeApp().walk(Node(IdPCallback()), Node())
        // authenticate resolves the social node, next moves to the empty node, which has no types,
        // and the last next ends on the token.
        assertEquals(listOf("resolve [IdPCallback]", "resolve []", "resolve token"), this.withoutPrompt(app))
    }

    @Test
    fun unknownJourneyIsRejected() {
        val app = ReactNativeApp()
        app.call { app.module.authenticate("Unknown", it) }
        assertEquals(listOf("reject EUNSPECIFIED: No journey named Unknown"), app.log)
    }

    // Social sign-in: success moves on in journeyIsWalkedToItsSessionToken

    @Test
    fun socialSignInFailureRejectsWithItsErrorCode() {
        for ((exception, code) in listOf(
            ApiException(Status.RESULT_CANCELED) to "idpSignInCanceledByUser",
            ApiException(Status.RESULT_INTERNAL_ERROR) to "idpSignInProviderError",
            Exception("no network") to "idpSignInProviderError"
        )) {
            val log = ReactNativeApp().walk(Node(IdPCallback(exception))).log
            // The code shows up twice: as the rejection code and inside the message.
            assertEquals("reject $code: errorCode: $code, message: ${exception.message}", log.last())
        }
    }

    // WebAuthn authentication

    @Test
    fun webAuthnAuthenticationSucceedsAndPromptsOnFirstCallOfAJourney() {
        val app = ReactNativeApp().walk(
            Node(WebAuthnRegistrationCallback()), Node(WebAuthnAuthenticationCallback()), Node(WebAuthnAuthenticationCallback())
        )
        val success = listOf("webAuthnSuccess null", "resolve [WebAuthnAuthenticationCallback]")
        // Each of the three next calls emits webAuthnSuccess and then resolves the following node;
        // the last one resolves the token.
        assertEquals(listOf("resolve [WebAuthnRegistrationCallback]") + success + success + "webAuthnSuccess null" + "resolve token", this.withoutPrompt(app))
        val prompts = app.log.filter { it.startsWith("webAuthnPrompt") }
        // Two authentications give one prompt, and its timeFrame holds the journey start and the
        // time of the prompt.
        val (start, now) = Regex("webAuthnPrompt \\{timeFrame=\\[(\\S+), (\\S+)]}").matchEntire(prompts.single())!!.destructured
        assertTrue(start.toDouble() <= now.toDouble())
        // A second walk starts a new journey and so a new PerfMonitor, which prompts again.
        app.walk(Node(WebAuthnAuthenticationCallback()))
        assertEquals(2, app.log.count { it.startsWith("webAuthnPrompt") })
    }

    @Test
    fun webAuthnAuthenticationFailureMovesOnWithReloadOnlyForALostKeptCredential() {
        // The registration keeps a credential first, so the failure asks for a reload, and the
        // kept sources are wiped.
        val app = ReactNativeApp().walk(Node(WebAuthnRegistrationCallback()), Node(WebAuthnAuthenticationCallback(Exception(this.missingCredential))))
        assertEquals(listOf("webAuthnFailed {shouldReload=true}", "resolve token"), this.withoutPrompt(app).takeLast(2))
        assertFalse(CredentialSourceRepository(app.context).hasPublicKeyCredentialSource())
        for (message in listOf(this.missingCredential, "unknown")) {
            val nothingKept = ReactNativeApp().walk(Node(WebAuthnAuthenticationCallback(Exception(message))))
            assertEquals(listOf("webAuthnFailed {shouldReload=false}", "resolve token"), this.withoutPrompt(nothingKept).takeLast(2))
        }
    }

    @Test
    fun webAuthnAuthenticationAbortCancelNotAllowedOrTimeoutRejectsAndKeepsTheNode() {
        for (exception in this.abortCancelNotAllowed + WebAuthnResponseException(ErrorCode.TIMEOUT_ERR, "timed out")) {
            this.assertRejectedAndKept(Node(WebAuthnAuthenticationCallback(exception)), exception)
        }
    }

    // WebAuthn registration

    @Test
    fun webAuthnRegistrationKeepsACredentialUnderTheDeviceName() {
        val callback = WebAuthnRegistrationCallback()
        val app = ReactNativeApp().walk(Node(callback))
        assertEquals(listOf("resolve [WebAuthnRegistrationCallback]", "webAuthnSuccess null", "resolve token"), this.withoutPrompt(app))
        // The stub never sets this field, so the value comes from the registration code.
        assertEquals(ResidentKeyRequirement.RESIDENT_KEY_DISCOURAGED, callback.residentKeyRequirement)
        // walk passes "Pixel 8" to next, and the stored source carries it.
        assertEquals("Pixel 8", WebAuthnDataRepository(app.context).getAll().single().deviceName)
    }

    @Test
    fun webAuthnRegistrationAbortCancelOrNotAllowedRejectsAndKeepsTheNode() {
        for (exception in this.abortCancelNotAllowed) {
            this.assertRejectedAndKept(Node(WebAuthnRegistrationCallback(exception)), exception)
        }
    }

    @Test
    fun webAuthnRegistrationTimeoutOrOtherErrorMovesOnWithNoEvent() {
        // These give no webAuthn event, and the promise resolves the session token instead.
        for (exception in listOf(WebAuthnResponseException(ErrorCode.TIMEOUT_ERR, "timed out"), Exception("unknown"))) {
            val app = ReactNativeApp().walk(Node(WebAuthnRegistrationCallback(exception)))
            assertEquals(listOf("resolve [WebAuthnRegistrationCallback]", "resolve token"), this.withoutPrompt(app))
        }
    }
}
