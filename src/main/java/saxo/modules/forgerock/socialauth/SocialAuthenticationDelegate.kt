/*
 * Runs a social identity-provider sign-in for the module's current node and then either advances
 * the authentication tree or rejects the React Native promise. handleSocialAuthentication moves
 * the work onto the UI thread, and handleCallback calls signIn on the IdPCallback with a listener.
 * On success the module's currentNode is asked for its next step, using the module's context and
 * listener. On failure getErrorCode picks the rejection code. This code settles the promise only
 * on failure.
 */
package saxo.modules.forgerock.socialauth

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.UiThreadUtil
import com.google.android.gms.common.api.ApiException
import org.forgerock.android.auth.FRListener
import org.forgerock.android.auth.Logger
import org.forgerock.android.auth.callback.IdPCallback
import saxo.modules.forgerock.SXForgeRockAuthModule

class SocialAuthenticationDelegate(private val sxForgeRockAuthModule: SXForgeRockAuthModule) {

    /**
     * Only an ApiException whose status is canceled counts as a user cancel. Every other
     * exception, including other ApiExceptions, maps to the provider error code.
     */
    private fun getErrorCode(exception: Exception): String {
        return if ((exception is ApiException) && exception.status.isCanceled) {
            "idpSignInCanceledByUser"
        } else {
            "idpSignInProviderError"
        }
    }

    private fun handleCallback(callback: IdPCallback, reactNativePromise: Promise) {
        // Context and listener are read once, before signIn, so the success callback advances with
        // these captured values, while currentNode is read from the module only when success
        // arrives.
        val contextRef = this.sxForgeRockAuthModule.context
        val listenerRef = this.sxForgeRockAuthModule.listener

        // Initialize the SocialProviderHandler with the Callback.
        callback.signIn(null, object : FRListener<Void?> {
            override fun onSuccess(result: Void?) {
                Logger.debug("DCA Native ForgeRock", "IdPCallback::onSuccess")
                // Proceed with next Node after completing SocialSignin process
                this@SocialAuthenticationDelegate.sxForgeRockAuthModule.currentNode.next(
                    contextRef, listenerRef
                )
            }

            override fun onException(e: Exception) {
                val errorCode = this@SocialAuthenticationDelegate.getErrorCode(e)
                Logger.warn("DCA Native ForgeRock", e, "IDP Login Failed")
                // The message carries both the code and the exception text, e.g. "errorCode:
                // idpSignInCanceledByUser, message: ..." for a canceled sign-in.
                reactNativePromise.reject(
                    errorCode,
                    "errorCode: $errorCode, message: ${e.localizedMessage}",
                    e
                )
            }
        })
    }

    fun handleSocialAuthentication(callback: IdPCallback, reactNativePromise: Promise) {
        // Whichever thread calls this, handleCallback and so signIn start on the UI thread.
        UiThreadUtil.runOnUiThread {
            this.handleCallback(callback, reactNativePromise)
        }
    }
}
