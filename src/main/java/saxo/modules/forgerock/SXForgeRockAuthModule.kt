/*
 * Runs a sign-in journey for JavaScript one node at a time. authenticate stores the caller's
 * promise, makes a new PerfMonitor and starts the journey. next stores its promise and answers
 * currentNode: a node with a social, WebAuthn authentication or registration callback goes to that
 * callback's delegate, and any other node is advanced directly. The shared listener settles
 * whichever promise is stored, with the node's callback types, the session token or the error.
 * next needs a node to have arrived first, since currentNode is lateinit.
 */
package saxo.modules.forgerock

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.forgerock.android.auth.FRSession
import org.forgerock.android.auth.Node
import org.forgerock.android.auth.NodeListener
import org.forgerock.android.auth.callback.IdPCallback
import org.forgerock.android.auth.callback.WebAuthnAuthenticationCallback
import org.forgerock.android.auth.callback.WebAuthnRegistrationCallback
import saxo.modules.forgerock.socialauth.SocialAuthenticationDelegate
import saxo.modules.forgerock.webauthn.WebAuthnAuthenticationDelegate
import saxo.modules.forgerock.webauthn.WebAuthnRegistrationDelegate

class SXForgeRockAuthModule(val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Only the listener sets this, and it keeps the last node received, so after a rejected step
     * another next call answers the same node again.
     */
    lateinit var currentNode: Node
    /**
     * Only the most recent call's promise is kept, so a second call made before the first settles
     * replaces it.
     */
    private var promise: Promise? = null
    private var perfMonitor = PerfMonitor()

    // Each node, session or failure of the journey settles the promise that JavaScript is waiting on.
    val listener = object : NodeListener<FRSession> {
        override fun onCallbackReceived(node: Node) {
            this@SXForgeRockAuthModule.currentNode = node
            // Example: a node holding an IdPCallback resolves to ["IdPCallback"], and a node with
            // no callbacks resolves to an empty array.
            this@SXForgeRockAuthModule.promise?.resolve(Arguments.fromList(node.callbacks.map { it.type }))
        }

        override fun onSuccess(result: FRSession?) {
            this@SXForgeRockAuthModule.promise?.resolve(result?.sessionToken)
        }

        override fun onException(e: Exception) {
            this@SXForgeRockAuthModule.promise?.reject(e)
        }
    }

    override fun getName() = "SXForgeRockAuthModule"

    @ReactMethod
    fun authenticate(journey: String, promise: Promise) {
        this.promise = promise
        this.perfMonitor = PerfMonitor()
        FRSession.authenticate(this.context, journey, this.listener)
    }

    @ReactMethod
    fun next(deviceName: String?, promise: Promise) {
        this.promise = promise
        val node = this.currentNode
        val idPCallback = node.getCallback(IdPCallback::class.java)
        val webAuthnAuthenticationCallback = node.getCallback(WebAuthnAuthenticationCallback::class.java)
        val webAuthnRegistrationCallback = node.getCallback(WebAuthnRegistrationCallback::class.java)
        when {
            idPCallback != null -> SocialAuthenticationDelegate(this).handleSocialAuthentication(idPCallback, promise)
            webAuthnAuthenticationCallback != null -> WebAuthnAuthenticationDelegate(this).handleWebAuthnAuth(
                webAuthnAuthenticationCallback, this.perfMonitor, CredentialSourceRepository(this.context)
            )
            webAuthnRegistrationCallback != null -> WebAuthnRegistrationDelegate(this).handleWebAuthnRegistration(
                webAuthnRegistrationCallback, deviceName
            )
            else -> node.next(this.context, this.listener)
        }
    }
}
