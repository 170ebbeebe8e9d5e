// Stand-in for the ForgeRock Android SDK's WebAuthn error.
package org.forgerock.android.auth.exception

import com.google.android.gms.fido.fido2.api.common.ErrorCode

class WebAuthnResponseException(val errorCode: ErrorCode, message: String?) : Exception(message)
