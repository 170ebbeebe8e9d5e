// Stand-in for the ForgeRock Android SDK's callbacks, the social identity providers and the device's
// FIDO authenticator: each callback is made with the answer that they will give, an exception or null
// for success.
package org.forgerock.android.auth.callback

import android.content.Context
import com.google.android.gms.fido.fido2.api.common.ResidentKeyRequirement
import java.util.UUID
import org.forgerock.android.auth.FRListener
import org.forgerock.android.auth.Node
import org.forgerock.android.auth.webauthn.PublicKeyCredentialSource
import org.forgerock.android.auth.webauthn.WebAuthnDataRepository
import org.forgerock.android.auth.webauthn.WebAuthnKeySelector

interface Callback {
    val type: String get() = this.javaClass.simpleName
}

class IdPCallback(private val answer: Exception? = null) : Callback {
    fun signIn(handler: Any?, listener: FRListener<Void?>) {
        // Answers at once from the given exception and ignores the handler, where the SDK runs the
        // provider's sign-in.
        if (this.answer == null) listener.onSuccess(null) else listener.onException(this.answer)
    }
}

class WebAuthnAuthenticationCallback(private val answer: Exception? = null) : Callback {
    fun authenticate(context: Context, node: Node, selector: WebAuthnKeySelector, listener: FRListener<Void>) {
        if (this.answer != null) return listener.onException(this.answer)
        val sources = WebAuthnDataRepository(context).getAll()
        if (sources.isEmpty()) return listener.onSuccess(null)
        selector.select(sources, object : FRListener<PublicKeyCredentialSource> {
            override fun onSuccess(result: PublicKeyCredentialSource?) = listener.onSuccess(null)
            override fun onException(e: Exception) = listener.onException(e)
        })
    }
}

class WebAuthnRegistrationCallback(private val answer: Exception? = null) : Callback {
    var residentKeyRequirement: ResidentKeyRequirement? = null

    fun register(context: Context, deviceName: String?, node: Node, listener: FRListener<Void>) {
        if (this.answer != null) return listener.onException(this.answer)
        // Stores the source at once, with no FIDO prompt or server round trip as in the SDK.
        WebAuthnDataRepository(context).persist(PublicKeyCredentialSource(UUID.randomUUID().toString(), deviceName.orEmpty()))
        listener.onSuccess(null)
    }
}
