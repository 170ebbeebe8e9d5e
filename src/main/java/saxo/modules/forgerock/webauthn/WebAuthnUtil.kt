/*
 * Sorts WebAuthn failures into those passed straight to a NodeListener and those left to the
 * caller. handleRetryBiometryOnAbortOrCancel is the base check and returns a Boolean.
 * handleRetryBiometryOnAbortCancelTimeoutOrNoCredential first handles a missing stored credential,
 * then calls the base check, then also handles timeouts, and reports the result as a
 * HandlerResult.
 */
package saxo.modules.forgerock.webauthn

import com.google.android.gms.fido.fido2.api.common.ErrorCode
import java.util.concurrent.CancellationException
import org.forgerock.android.auth.NodeListener
import org.forgerock.android.auth.exception.WebAuthnResponseException
import org.json.JSONException
import saxo.modules.forgerock.CredentialSourceRepository

class WebAuthnUtil {
    /**
     * HANDLED means the listener received the exception. NOT_HANDLED means nothing was done.
     * SHOULD_RELOAD means stored credential sources were deleted and the listener was not called.
     */
    enum class HandlerResult {
        HANDLED, NOT_HANDLED, SHOULD_RELOAD
    }

    companion object {
        fun handleRetryBiometryOnAbortOrCancel(
            exception: Exception?,
            listenerRef: NodeListener<*>
        ): Boolean {
            // Only java.util.concurrent CancellationException, or a WebAuthnResponseException with
            // ABORT_ERR or NOT_ALLOWED_ERR, is forwarded. Any other exception, including null or
            // another error code, returns false.
            when (exception) {
                is CancellationException -> {
                    listenerRef.onException(exception)
                    return true
                }

                is WebAuthnResponseException -> {
                    when (exception.errorCode) {
                        ErrorCode.ABORT_ERR, ErrorCode.NOT_ALLOWED_ERR -> {
                            listenerRef.onException(exception)
                            return true
                        }

                        else -> {}
                    }
                }
            }

            return false
        }

        @Throws(JSONException::class)
        fun handleRetryBiometryOnAbortCancelTimeoutOrNoCredential(
            exception: Exception,
            listenerRef: NodeListener<*>,
            credentialSourceRepository: CredentialSourceRepository
        ): HandlerResult {
            // The message must match exactly and the repository must report a stored source. If
            // the repository holds none, the exception falls through to the abort, cancel and
            // timeout checks.
            if (exception.message == "Cannot find credential in local KeyStore or database" &&
                credentialSourceRepository.hasPublicKeyCredentialSource()
            ) {
                // The stored credential can no longer be found: delete all credential sources
                // and ask the caller to reload webauthn.
                credentialSourceRepository.deleteAllCredentialSources()
                return HandlerResult.SHOULD_RELOAD
            }
            if (WebAuthnUtil.handleRetryBiometryOnAbortOrCancel(
                    exception,
                    listenerRef
                )
            ) {
                return HandlerResult.HANDLED
            }

            // Only TIMEOUT_ERR is added here, since abort and not-allowed were already handled by
            // the call above.
            if (exception is WebAuthnResponseException) {
                when (exception.errorCode) {
                    ErrorCode.TIMEOUT_ERR -> {
                        listenerRef.onException(exception)
                        return HandlerResult.HANDLED
                    }

                    else -> {}
                }
            }

            return HandlerResult.NOT_HANDLED
        }
    }
}
