// Stand-in for the ForgeRock Android SDK's WebAuthn error.
package org.forgerock.android.auth.exception

import q3.ErrorCodeType

class WebAuthnResponseException(val errorCode: ErrorCodeType, message: String?) : Exception(message)
