/*
 * Forwards the device push token to Adjust with the app context. When the service is created it
 * asks the shared token source for the current token, and each token delivered later by onNewToken
 * is passed on directly.
 */
package pellevan.saykit.feature.push

import com.adjust.sdk.Adjust
import com.google.firebase.messaging.FirebaseMessagingService
import pellevan.saykit.common.AppContainer

class MessagingService : FirebaseMessagingService() {

    init {
        // Forces initialization of the container
        AppContainer
    }

    override fun onCreate() {
        super.onCreate()

        AppContainer.tokenSubscriber.value.requestToken({ pushTokenToAdjust(token = it) }, ::ignoreError)
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        if (token == null) return

        Adjust.setPushToken(token, AppContainer.appComponent.value.contextProvider.context)
    }

    private fun pushTokenToAdjust(token: String?) {
        if (token == null) return

        Adjust.setPushToken(token, AppContainer.appComponent.value.contextProvider.context)
    }

    /**
     * A failed token request is dropped, so Adjust gets no token until onNewToken supplies one.
     */
    private fun ignoreError(ignored: Throwable) = Unit
}
