/*
 * Runs WebAuthn registration for the module's current node on the UI thread, passing an optional
 * device name. Before registering, it sets resident keys to discouraged. Success emits
 * "webAuthnSuccess" and advances the node. Cancellation, abort and not-allowed errors are passed
 * to the module's listener through WebAuthnUtil. Every other error advances the node with no
 * event. Unlike authentication, this path sends no failure event and does no credential-source
 * cleanup.
 */
package saxo.modules.forgerock.webauthn

import com.facebook.react.bridge.UiThreadUtil
import com.google.android.gms.fido.fido2.api.common.ResidentKeyRequirement
import org.forgerock.android.auth.FRListener
import org.forgerock.android.auth.Logger
import org.forgerock.android.auth.callback.WebAuthnRegistrationCallback
import saxo.modules.forgerock.EventEmitter
import saxo.modules.forgerock.SXForgeRockAuthModule

class WebAuthnRegistrationDelegate(private val sxForgeRockAuthModule: SXForgeRockAuthModule) {

    fun handleWebAuthnRegistration(currentCallback: WebAuthnRegistrationCallback, deviceName: String?) {
        Logger.debug("DCA Native ForgeRock", "WebAuthnRegistrationCallback")

        val listenerRef = this.sxForgeRockAuthModule.listener
        val contextRef = this.sxForgeRockAuthModule.context

        val eventEmitter = EventEmitter(contextRef)

        // Set before register is called, so the registration request is made with resident keys
        // discouraged.
        currentCallback.residentKeyRequirement = ResidentKeyRequirement.RESIDENT_KEY_DISCOURAGED

        UiThreadUtil.runOnUiThread {
            // Passed to register, while the callbacks read currentNode from the module again when
            // they advance.
            val currentNode = this.sxForgeRockAuthModule.currentNode
            currentCallback.register(
                contextRef,
                deviceName,
                currentNode,
                object : FRListener<Void> {
                    override fun onException(exception: Exception) {
                        try {
                            // A true result means the exception was already delivered to the
                            // module listener, so the node must not also be advanced.
                            if (!WebAuthnUtil.handleRetryBiometryOnAbortOrCancel(exception, listenerRef)) {
                                Logger.warn("DCA Native ForgeRock", "WebAuthNReg Failed")
                                this@WebAuthnRegistrationDelegate.sxForgeRockAuthModule.currentNode.next(
                                    contextRef,
                                    listenerRef
                                )
                            }
                        } catch (e: Exception) {
                            Logger.warn("DCA Native ForgeRock", "WebAuthNReg Failed")
                            this@WebAuthnRegistrationDelegate.sxForgeRockAuthModule.currentNode.next(
                                contextRef,
                                listenerRef
                            )
                        }
                    }

                    override fun onSuccess(result: Void?) {
                        Logger.debug("DCA Native ForgeRock", "WebAuthNReg Succeeded")
                        eventEmitter.sendEvent("webAuthnSuccess", null)
                        this@WebAuthnRegistrationDelegate.sxForgeRockAuthModule.currentNode.next(
                            contextRef,
                            listenerRef
                        )
                    }
                })
        }
    }
}
