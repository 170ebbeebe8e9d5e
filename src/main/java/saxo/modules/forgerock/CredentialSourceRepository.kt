/*
 * Wraps the SDK's WebAuthn store so callers can ask whether any credential source is kept, and can
 * wipe them all.
 */
package saxo.modules.forgerock

import android.content.Context
import org.forgerock.android.auth.webauthn.WebAuthnDataRepository

// The WebAuthn credential sources that the SDK keeps on the device.
class CredentialSourceRepository(context: Context) {
    private val repository = WebAuthnDataRepository(context)

    fun hasPublicKeyCredentialSource() = this.repository.getAll().isNotEmpty()

    fun deleteAllCredentialSources() = this.repository.deleteAll()
}
