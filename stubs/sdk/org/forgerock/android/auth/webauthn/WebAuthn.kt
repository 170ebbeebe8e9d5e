// Stand-in for the ForgeRock Android SDK's key selector and the device's store of WebAuthn credential
// sources, kept in SharedPreferences: a source's id to its device name.
package org.forgerock.android.auth.webauthn

import android.content.Context
import org.forgerock.android.auth.FRListener

/**
 * Holds only an id and a device name, unlike the SDK's source, which also holds relying party and
 * user data.
 */
class PublicKeyCredentialSource(val id: String, val deviceName: String)

interface WebAuthnKeySelector {
    fun select(sources: List<PublicKeyCredentialSource>, listener: FRListener<PublicKeyCredentialSource>)
}

class WebAuthnDataRepository(context: Context) {
    private val preferences = context.getSharedPreferences("webauthn_credential_sources", Context.MODE_PRIVATE)

    fun getAll() = this.preferences.all.map { PublicKeyCredentialSource(it.key, it.value as String) }

    fun persist(source: PublicKeyCredentialSource) = this.preferences.edit().putString(source.id, source.deviceName).apply()

    fun deleteAll() = this.preferences.edit().clear().apply()
}
