/*
 * Runs a WebAuthn authentication step for the module's current node on the UI thread and reports
 * the outcome both as JavaScript events and to the authentication tree. handleWebAuthnAuth builds
 * a key selector and, on the first call tracked by perfMonitor, emits a "webAuthnPrompt" event
 * carrying its time frame. It then calls authenticate with a listener. Success emits
 * "webAuthnSuccess" and advances the node. Failures go through WebAuthnUtil, which may pass the
 * error to the module's listener itself; otherwise "webAuthnFailed" is emitted and the node
 * advances.
 */
package saxo.modules.forgerock.webauthn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import org.forgerock.android.auth.FRListener
import org.forgerock.android.auth.Logger
import org.forgerock.android.auth.callback.WebAuthnAuthenticationCallback
import saxo.modules.forgerock.CredentialSourceRepository
import saxo.modules.forgerock.EventEmitter
import saxo.modules.forgerock.PerfMonitor
import saxo.modules.forgerock.SXForgeRockAuthModule
import saxo.modules.forgerock.WebAuthnKeySelectorFactory

class WebAuthnAuthenticationDelegate(private val sxForgeRockAuthModule: SXForgeRockAuthModule) {
    fun handleWebAuthnAuth(
        currentCallback: WebAuthnAuthenticationCallback,
        perfMonitor: PerfMonitor,
        credentialSourceRepository: CredentialSourceRepository?
    ) {
        Logger.debug("DCA Native ForgeRock", "WebAuthnAuthenticationCallback")

        val contextRef = this.sxForgeRockAuthModule.context
        val listenerRef = this.sxForgeRockAuthModule.listener

        // The emitter is built from the context read here and is used later from inside the
        // asynchronous callbacks.
        val eventEmitter = EventEmitter(contextRef)

        UiThreadUtil.runOnUiThread {
            val keySelector = WebAuthnKeySelectorFactory().create(contextRef)

            // The flag is cleared before the event is sent, so only the first call for this
            // perfMonitor emits the prompt timing event and later calls skip it.
            if (perfMonitor.isFirstWebAuthnCall) {
                perfMonitor.isFirstWebAuthnCall = false

                val payload: WritableMap =
                    WritableNativeMap()

                payload.putArray("timeFrame", perfMonitor.getTimeFrame())

                eventEmitter.sendEvent("webAuthnPrompt", payload)
            }

            // This value is passed to authenticate, but each callback reads currentNode from the
            // module again when it advances.
            val currentNode = this.sxForgeRockAuthModule.currentNode
                currentCallback.authenticate(
                    contextRef,
                    currentNode,
                    keySelector,
                    object : FRListener<Void> {
                        override fun onException(exception: Exception) {
                            try {
                                // If credentialSourceRepository is null, the !! throws, and the
                                // catch below advances the node without sending any event.
                                val result = WebAuthnUtil.handleRetryBiometryOnAbortCancelTimeoutOrNoCredential(
                                    exception,
                                    listenerRef,
                                    credentialSourceRepository!!
                                )

                                // Both NOT_HANDLED and SHOULD_RELOAD reach this block. HANDLED
                                // means the module listener already received the exception, so no
                                // event is sent and the node is not advanced.
                                if (result != WebAuthnUtil.HandlerResult.HANDLED) {
                                    Logger.warn("DCA Native ForgeRock", "WebAuthNAuth Failed")

                                    eventEmitter.sendEvent(
                                        "webAuthnFailed",
                                        Arguments.createMap().apply {
                                            // shouldReload is true only for SHOULD_RELOAD, meaning
                                            // the stored credential sources were just deleted.
                                            putBoolean(
                                                "shouldReload",
                                                result == WebAuthnUtil.HandlerResult.SHOULD_RELOAD
                                            )
                                        }
                                    )

                                    this@WebAuthnAuthenticationDelegate.sxForgeRockAuthModule.currentNode.next(
                                        contextRef,
                                        listenerRef
                                    )
                                }
                            } catch (e: Exception) {
                                Logger.warn("DCA Native ForgeRock", "WebAuthNAuth Failed")
                                this@WebAuthnAuthenticationDelegate.sxForgeRockAuthModule.currentNode.next(
                                    contextRef,
                                    listenerRef
                                )
                            }
                        }

                        override fun onSuccess(result: Void?) {
                            Logger.debug("DCA Native ForgeRock", "WebAuthNAuth Succeeded")
                            // The success event carries no payload.
                            eventEmitter.sendEvent("webAuthnSuccess", null)
                            this@WebAuthnAuthenticationDelegate.sxForgeRockAuthModule.currentNode.next(
                                contextRef,
                                listenerRef
                            )
                        }
                    })
        }
    }
}
