/*
 * The kit's shared parts and the login dialog's parts.
 */
package pellevan.saykit.common

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import pellevan.saykit.R
import pellevan.saykit.feature.saylogin.ui.SayLoginDialog

/**
 * Each entry is a `lazy` built on its first `.value` read and then shared by the whole process. So
 * every caller sees the same `AppState`, including its session flow and recorded provider.
 */
object AppContainer {
    val appComponent = lazy { AppState() }
    val tokenSubscriber = lazy { TokenSubscriber() }
    val logger = lazy { Logger() }
}

class AppState {
    /**
     * It is set only by `ContextProvider.onCreate`. Reading it before that provider has been
     * created throws `UninitializedPropertyAccessException`.
     */
    lateinit var contextProvider: ContextProvider

    /** The session JSON of the last page login. */
    val session = MutableStateFlow<String?>(null)
}

/** Declared in the manifest, so it records the app context when the process starts. */
class ContextProvider : ContentProvider() {
    /**
     * Stores the provider object itself, not a context, and returns true to report a successful
     * start.
     */
    override fun onCreate(): Boolean {
        AppContainer.appComponent.value.contextProvider = this
        return true
    }

    // Serves no data.
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

class TokenSubscriber {
    /**
     * Both listeners go on the `Task` from `FirebaseMessaging`. `onSuccess` receives the token,
     * and `onError` receives the failure's exception.
     */
    fun requestToken(onSuccess: (String?) -> Unit, onError: (Throwable) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnSuccessListener(onSuccess).addOnFailureListener(onError)
    }
}

class Logger {
    /**
     * Writes at debug level. When `throwable` is null, only the message is logged.
     */
    fun write(tag: String, message: String, throwable: Throwable?) {
        Log.d(tag, message, throwable)
    }
}

object SayLogs {
    /**
     * Passes the arguments unchanged to the given logger, so output goes wherever that logger
     * writes.
     */
    fun log(logger: Logger, tag: String, message: String, throwable: Throwable?) = logger.write(tag, message, throwable)
}

/** Owns the dialog's view models: clears them when it stops, gives them its Bundle as arguments. */
open class SayDialog(activity: Activity, themeResId: Int, internal val defaultArgs: Bundle) :
    ComponentDialog(activity, themeResId), ViewModelStoreOwner {

    /**
     * Each dialog instance gets its own store. View models in it outlive configuration of the
     * dialog's views but not its stop.
     */
    override val viewModelStore = ViewModelStore()

    override fun onStop() {
        super.onStop()
        // `clear()` calls `onCleared` on every view model and empties the store. A later request
        // on the same dialog builds fresh view models, and the test checks that `keys()` is empty
        // after dismiss.
        viewModelStore.clear()
    }
}

/**
 * Reads the dialog's store anew on every invocation rather than capturing it once.
 */
class ViewModelStoreSource(private val dialog: SayDialog) : () -> ViewModelStore {
    override fun invoke() = dialog.viewModelStore
}

class CreationExtrasSource(private val dialog: SayDialog) : () -> CreationExtras {
    /**
     * Builds new extras on every call. `APPLICATION_KEY` must be set here because
     * `LoginViewModelFactory` reads it with `!!`.
     */
    override fun invoke() = MutableCreationExtras().apply {
        this[DEFAULT_ARGS_KEY] = dialog.defaultArgs
        this[APPLICATION_KEY] = dialog.context.applicationContext as Application
    }
}

/**
 * `modelClass` is never read: every request yields a `SayLoginViewModel`, so it may only be asked
 * for that class.
 */
class LoginViewModelFactory : ViewModelProvider.Factory {
    /**
     * The login URL is read from the `sk_login_url` string of the Application found in the extras.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras) =
        SayLoginViewModel(AppContainer.logger.value, extras[APPLICATION_KEY]!!.getString(R.string.sk_login_url)) as T
}

enum class SayLoginEvent { Close }

/**
 * `uiState` exposes only a read-only view of a flow seeded with the login URL. `events` is a
 * `StateFlow`, so setting `Close` while it already holds `Close` emits nothing new.
 */
class SayLoginViewModel(val logger: Logger, loginUrl: String) : ViewModel() {
    val uiState: StateFlow<String> = MutableStateFlow(loginUrl)
    val events = MutableStateFlow<SayLoginEvent?>(null)
    /**
     * Set only by user-initiated closes, such as `BackPressedCallback`. Closes from
     * `CloseSessionAction` or `onLoggedIn` leave it false.
     */
    var closedByUser = false
    var stoppedAt: Long? = null

    /** Reads the clock at each read of value. */
    val elapsedRealtime = object : Lazy<Long> {
        override val value get() = SystemClock.elapsedRealtime()
        // Always reports true, so code checking initialization treats the clock as ready before
        // any read.
        override fun isInitialized() = true
    }

    fun onLoggedIn(sessionJSON: String?) {
        // A null session is logged and then ignored: neither the shared session nor `events`
        // changes, so the dialog stays open. The `return` works because `log` returns `Unit`.
        if (sessionJSON == null) return SayLogs.log(logger, "SayLoginViewModel", "onLoggedIn without a session", null)
        // The session is stored before `Close` is emitted, so whatever reacts to the close already
        // sees the new session.
        AppContainer.appComponent.value.session.value = sessionJSON
        events.value = SayLoginEvent.Close
    }
}

/**
 * Each view is found under `root` once, on its first `.value` read, and is then reused. The
 * nullable ones allow layouts that lack those ids.
 */
class SayLoginViews(val root: View) {
    val webView = lazy<WebView> { root.findViewById(R.id.webView) }
    val progressView = lazy<View?> { root.findViewById(R.id.progressView) }
    val errorView = lazy<View?> { root.findViewById(R.id.errorView) }
    val reloadButton = lazy<View?> { root.findViewById(R.id.reloadButton) }
    val closeButton = lazy<View?> { root.findViewById(R.id.closeButton) }
    val cutoutSpace = lazy<View> { root.findViewById(R.id.cutoutSpace) }
}

class LoginWebViewClient(private val views: SayLoginViews, private val dialog: SayLoginDialog) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // A new load hides any earlier error but keeps its space (`INVISIBLE`), and shows
        // progress.
        views.errorView.value?.visibility = View.INVISIBLE
        views.progressView.value?.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Only progress is hidden here. For example, `onPageFinished` followed by
        // `onReceivedError` leaves the error view visible until the next `onPageStarted`.
        views.progressView.value?.visibility = View.GONE
    }

    // This overload hears of main page errors only.
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        // Reading `viewModelLazy.value` may create the view model if nothing has yet.
        SayLogs.log(dialog.viewModelLazy.value.logger, "LoginWebViewClient", "onReceivedError $description", null)
        views.errorView.value?.visibility = View.VISIBLE
    }
}

class LoginSessionAction(private val dialog: SayLoginDialog, private val sessionJSON: String?) : suspend (CoroutineScope) -> Unit {
    /**
     * Forwards the page's session JSON, null included, to `onLoggedIn`, which decides whether to
     * close.
     */
    override suspend fun invoke(scope: CoroutineScope) = dialog.viewModelLazy.value.onLoggedIn(sessionJSON)
}

class CloseSessionAction(private val dialog: SayLoginDialog) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Emits `Close` without touching `closedByUser`, so a close asked for by the page does not
        // count as a user close.
        dialog.viewModelLazy.value.events.value = SayLoginEvent.Close
    }
}

class EventCollector(private val dialog: SayLoginDialog) : suspend (SayLoginEvent) -> Unit {
    override suspend fun invoke(event: SayLoginEvent) = when (event) {
        // The `when` covers every `SayLoginEvent`, so adding a constant forces a new branch here.
        SayLoginEvent.Close -> dialog.dismissSafely()
    }
}

class StateCollector(private val dialog: SayLoginDialog) : suspend (String) -> Unit {
    override suspend fun invoke(loginUrl: String) {
        // If `viewHolder` is null, the URL is dropped and nothing loads.
        dialog.viewHolder?.webView?.value?.loadUrl(loginUrl)
    }
}

/**
 * Enabled from construction, so it takes every back press while the dialog is registered.
 */
class BackPressedCallback(private val dialog: SayLoginDialog) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val viewModel = dialog.viewModelLazy.value
        SayLogs.log(viewModel.logger, "SayLoginViewModel", "onUserBack", null)
        // The flag is set before dismissal, so anything running during dismiss already sees a user
        // close.
        viewModel.closedByUser = true
        dialog.dismissSafely()
    }
}

class LifecycleCallbacks(private val dialog: SayLoginDialog) : DefaultLifecycleObserver {
    /**
     * Forwards the host activity's start and stop to the dialog, which the tests show setting and
     * clearing `stoppedAt`.
     */
    override fun onStart(owner: LifecycleOwner) = dialog.onActivityStart()
    override fun onStop(owner: LifecycleOwner) = dialog.onActivityStop()
}

/** Once the dialog is destroyed, the host activity's events no longer reach it. */
class LifecycleBinder(private val parentLifecycle: Lifecycle, private val callbacks: LifecycleObserver) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) = parentLifecycle.removeObserver(callbacks)
}
