/*
 * Robolectric tests that drive a shown `SayLoginDialog` over a fully set-up `ComponentActivity`,
 * idling the main looper so posted work runs before each check. They cover web view setup,
 * progress and error toggling, cutout insets, teardown on dismiss, session and close flows, and
 * forwarding of activity stop and start. `MessagingServiceTest` checks that `MessagingService`
 * hands the Firebase token to Adjust's stored push token, and that a null token leaves the stored
 * one alone. JUnit builds a new test instance per test, but `AppContainer` state persists across
 * tests in the process.
 */
package pellevan.saykit

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.adjust.sdk.SharedPreferencesManager
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.common.AppContainer
import pellevan.saykit.common.ContextProvider
import pellevan.saykit.feature.push.MessagingService
import pellevan.saykit.feature.saylogin.ui.SayLoginDialog

@RunWith(RobolectricTestRunner::class)
class SayLoginDialogTest {

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    /**
     * `show()` posts work, such as loading the URL from `uiState`, so `idle()` runs it before any
     * assertion.
     */
    private val dialog = SayLoginDialog(activity.get()).apply { show() }.also { idle() }
    private val webView = dialog.findViewById<WebView>(R.id.webView)!!
    /**
     * A getter, so each read fetches the view model through `viewModelLazy` again.
     */
    private val viewModel get() = dialog.viewModelLazy.value
    /**
     * This is the process-wide session flow, so a value written in one test is still there in the
     * next unless reset.
     */
    private val session = AppContainer.appComponent.value.session

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun view(id: Int) = dialog.findViewById<View>(id)!!

    @Test
    fun showsTheLoginPageWithTheBridge() {
        assertEquals(dialog.context.getString(R.string.sk_login_url), shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // The dialog itself is registered under the name "Android". The page-login tests call its
        // `onLoggedIn` and `onClose` directly.
        assertSame(dialog, shadowOf(webView).getJavascriptInterface("Android"))
    }

    @Test
    fun progressHidesWhenLoadedAndErrorOffersReload() {
        val client = shadowOf(webView).webViewClient
        assertEquals(View.VISIBLE, view(R.id.progressView).visibility)
        client.onPageFinished(webView, "")
        assertEquals(View.GONE, view(R.id.progressView).visibility)
        client.onReceivedError(webView, -2, "offline", "")
        assertEquals(View.VISIBLE, view(R.id.errorView).visibility)
        // Clicking reload calls `reload()` on the web view exactly once.
        view(R.id.reloadButton).performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        client.onPageStarted(webView, "", null)
        assertEquals(View.VISIBLE, view(R.id.progressView).visibility)
        assertEquals(View.INVISIBLE, view(R.id.errorView).visibility)
    }

    @Test
    fun cutoutSpaceTakesTheCutoutHeight() {
        // Only the top cutout inset is set, to 42 px, and the spacer's height must equal it.
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 42, 0, 0))
        ViewCompat.dispatchApplyWindowInsets(view(R.id.root), insets.build())
        assertEquals(42, view(R.id.cutoutSpace).layoutParams.height)
    }

    @Test
    fun dismissTearsDownTheWebViewAndViewModels() {
        dialog.dismiss()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(shadowOf(webView).getJavascriptInterface("Android"))
        assertTrue(dialog.viewModelStore.keys().isEmpty())
    }

    @Test
    fun pageLoginKeepsTheSessionAndCloses() {
        dialog.onLoggedIn("{}")
        // The login path runs through work posted to the main looper, so the dialog closes only
        // after `idle()`.
        idle()
        assertEquals("{}", session.value)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun pageLoginWithoutSessionKeepsTheDialog() {
        // Clears any session left by an earlier test, so the null check proves `onLoggedIn(null)`
        // wrote nothing.
        session.value = null
        dialog.onLoggedIn(null)
        idle()
        assertNull(session.value)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun pageCloseIsNotAUserClose() {
        dialog.onClose()
        idle()
        // Passes only if the dialog is closed and `closedByUser` stayed false.
        assertFalse(dialog.isShowing || viewModel.closedByUser)
    }

    @Test
    fun closeButtonIsAUserClose() {
        view(R.id.closeButton).performClick()
        // No idle is needed here: the close button dismisses the dialog and sets the flag
        // synchronously.
        assertTrue(!dialog.isShowing && viewModel.closedByUser)
    }

    @Test
    fun backKeyIsAUserClose() {
        dialog.onBackPressed()
        assertTrue(!dialog.isShowing && viewModel.closedByUser)
    }

    @Test
    fun activityStopAndStartReachTheShowingDialogOnly() {
        activity.pause().stop()
        // Robolectric's clock does not advance unless the looper is moved on, so `stoppedAt`
        // equals a fresh `elapsedRealtime()` read.
        assertEquals(SystemClock.elapsedRealtime(), viewModel.stoppedAt)
        activity.start()
        assertNull(viewModel.stoppedAt)
        dialog.dismiss()
        // After dismiss, the host's stop no longer reaches the dialog, so `stoppedAt` stays null.
        activity.stop()
        assertNull(viewModel.stoppedAt)
    }
}

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {

    /**
     * The provider is set up first so `AppState.contextProvider` is recorded before the service is
     * created; the provider itself is discarded by `let`.
     */
    private val service = Robolectric.setupContentProvider(ContextProvider::class.java)
        .let { Robolectric.buildService(MessagingService::class.java).create().get() }

    // Adjust keeps it with the first app it saw.
    private fun adjustToken(): String? {
        // Runs posted work, so any token handoff finishes before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle()
        return SharedPreferencesManager.getDefaultInstance(RuntimeEnvironment.getApplication()).pushToken
    }

    @Test
    fun createHandsTheCurrentTokenToAdjust() {
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, adjustToken())
    }

    @Test
    fun newTokenGoesToAdjustAndNullIsIgnored() {
        service.onNewToken("another")
        assertEquals("another", adjustToken())
        // A null token must leave the earlier "another" in place.
        service.onNewToken(null)
        assertEquals("another", adjustToken())
    }
}
