/*
 * Builds a key selector for WebAuthn authentication that answers at once, without asking the user.
 */
package saxo.modules.forgerock

import android.content.Context
import org.forgerock.android.auth.FRListener
import org.forgerock.android.auth.webauthn.PublicKeyCredentialSource
import org.forgerock.android.auth.webauthn.WebAuthnKeySelector

class WebAuthnKeySelectorFactory {
    // Picks the first of the device's credential sources, with no prompt.
    fun create(context: Context): WebAuthnKeySelector = object : WebAuthnKeySelector {
        override fun select(sources: List<PublicKeyCredentialSource>, listener: FRListener<PublicKeyCredentialSource>) {
            // An empty list makes first() throw NoSuchElementException, so the listener is not
            // called.
            listener.onSuccess(sources.first())
        }
    }
}
