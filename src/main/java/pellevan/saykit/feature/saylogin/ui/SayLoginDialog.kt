/*
 * Shows a web login page inside a dialog and turns the page's JavaScript callbacks into coroutines
 * on the dialog's lifecycle scope. onCreate builds the views, configures the WebView, registers
 * this dialog as the page's "Android" bridge, and collects the view model's events and UI state
 * while the dialog is started. One lazily created view model serves the close button, the back
 * handling and the activity start/stop hooks. Those hooks record in stoppedAt when the host
 * activity stopped, and clear it when the activity starts again. onStop detaches the bridge and
 * destroys the WebView.
 */
package pellevan.saykit.feature.saylogin.ui

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import androidx.annotation.MainThread
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import pellevan.saykit.R
import pellevan.saykit.common.AppContainer
import pellevan.saykit.common.BackPressedCallback
import pellevan.saykit.common.CloseSessionAction
import pellevan.saykit.common.CreationExtrasSource
import pellevan.saykit.common.EventCollector
import pellevan.saykit.common.LifecycleBinder
import pellevan.saykit.common.LifecycleCallbacks
import pellevan.saykit.common.LoginSessionAction
import pellevan.saykit.common.LoginViewModelFactory
import pellevan.saykit.common.LoginWebViewClient
import pellevan.saykit.common.SayDialog
import pellevan.saykit.common.SayLogs
import pellevan.saykit.common.SayLoginViewModel
import pellevan.saykit.common.SayLoginViews
import pellevan.saykit.common.StateCollector
import pellevan.saykit.common.ViewModelStoreSource

class SayLoginDialog @MainThread constructor(activity: Activity) : SayDialog(activity, R.style.SkSayLoginDialog, Bundle()) {

    /**
     * The view model is built on first access to value, with its store and extras taken from this
     * dialog, and is then cached, so every caller below shares one instance.
     */
    internal val viewModelLazy = ViewModelLazy(
        viewModelClass = SayLoginViewModel::class,
        storeProducer = ViewModelStoreSource(this),
        factoryProducer = ::createViewModelFactory,
        extrasProducer = CreationExtrasSource(this)
    )

    init {
        // Forces initialization of the container
        AppContainer
    }

    /**
     * Page script calls this through the bridge on a WebView thread, not the main thread. The work
     * is launched on the lifecycle scope with the raw session JSON, which may be null.
     */
    @JavascriptInterface
    fun onLoggedIn(sessionJSON: String?) {
        lifecycleScope.launch(block = LoginSessionAction(this, sessionJSON))
    }

    internal var viewHolder: SayLoginViews? = null

    /**
     * Page-side close request, handled like onLoggedIn by launching an action on the lifecycle
     * scope.
     */
    @JavascriptInterface
    fun onClose() {
        lifecycleScope.launch(block = CloseSessionAction(this))
    }

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SayLogs.log(AppContainer.logger.value, "SayLoginDialog", "onCreate", null)

        setContentView(R.layout.sk_dialog_say_login)

        val viewHolder = SayLoginViews(findViewById(R.id.root)).also { this.viewHolder = it }

        // INVISIBLE hides the error view but keeps its layout space, while the progress view
        // shows.
        viewHolder.errorView.value?.visibility = View.INVISIBLE
        viewHolder.progressView.value?.visibility = View.VISIBLE

        // Must run after viewHolder is assigned above, otherwise applyWindowInsets returns without
        // installing its listener.
        applyWindowInsets()

        viewHolder.webView.value.webChromeClient = WebChromeClient()
        viewHolder.webView.value.setBackgroundColor(Color.WHITE)
        // JavaScript must be enabled for the bridge registered below to work, and DOM storage lets
        // the page keep local data.
        viewHolder.webView.value.settings.apply {
            allowFileAccess = true
            domStorageEnabled = true
            javaScriptEnabled = true
            loadsImagesAutomatically = true
        }
        viewHolder.webView.value.webViewClient = LoginWebViewClient(viewHolder, this)
        // Exposes onLoggedIn and onClose to page script as the global Android object.
        viewHolder.webView.value.addJavascriptInterface(this, "Android")

        bindListeners(viewHolder)

        val viewModel = viewModelLazy.value
        // Null events are skipped, and collection pauses whenever the dialog's lifecycle drops
        // below STARTED.
        viewModel.events
            .filterNotNull()
            .onEach(EventCollector(this))
            .flowWithLifecycle(lifecycle)
            .launchIn(lifecycleScope)

        // Goes through the nullable field, so a click with no view holder does nothing.
        viewHolder.reloadButton.value?.setOnClickListener { this@SayLoginDialog.viewHolder?.webView?.value?.reload() }

        (
            (context as? LifecycleOwner)?.lifecycle
                ?: ((context as? ContextWrapper)?.baseContext as? LifecycleOwner)?.lifecycle
        )?.let { parentLifecycle ->
            val callbacks = LifecycleCallbacks(this)
            // The parent lifecycle comes from the context, or from its base context if the context
            // is a wrapper. If neither is a LifecycleOwner, nothing is bound.
            lifecycle.addObserver(LifecycleBinder(parentLifecycle, callbacks))
            parentLifecycle.addObserver(callbacks)
        }
    }

    @MainThread
    override fun onStop() {
        SayLogs.log(AppContainer.logger.value, "SayLoginDialog", "onStop", null)
        // The bridge is removed before destroy, and a destroyed WebView cannot be used again.
        viewHolder?.webView?.value?.removeJavascriptInterface("Android")
        viewHolder?.webView?.value?.destroy()
        super.onStop()
    }

    @MainThread
    private fun applyWindowInsets() {
        val viewHolder = viewHolder ?: return
        ViewCompat.setOnApplyWindowInsetsListener(viewHolder.root) { _, windowInset ->
            // Keeps the top spacer as tall as the display cutout
            val insets = windowInset.getInsets(WindowInsetsCompat.Type.displayCutout())
            // Layout params are reassigned only when the height changes, so a repeated inset pass
            // with the same cutout, for example 0 over 0, triggers no new layout.
            if (viewHolder.cutoutSpace.value.layoutParams.height != insets.top) {
                val view = viewHolder.cutoutSpace.value
                val params = view.layoutParams as ViewGroup.MarginLayoutParams
                params.height = insets.top
                view.layoutParams = params
            }
            // Returns the insets unconsumed so child views still receive them.
            windowInset
        }
    }

    @MainThread
    private fun bindListeners(viewHolder: SayLoginViews) {
        viewHolder.closeButton.value?.setOnClickListener {
            val viewModel = viewModelLazy.value
            SayLogs.log(viewModel.logger, "SayLoginViewModel", "onUserClose", null)
            // The flag is set before dismiss runs, and runCatching discards any exception that
            // dismiss throws.
            viewModel.closedByUser = true
            runCatching { dismiss() }
        }
        // The dialog is registered as the owner, so the callback is tied to the dialog's
        // lifecycle.
        onBackPressedDispatcher.addCallback(this, BackPressedCallback(this))

        // UI state is collected like events, only while the dialog is started.
        viewModelLazy.value.uiState
            .onEach(StateCollector(this))
            .flowWithLifecycle(lifecycle)
            .launchIn(lifecycleScope)
    }

    @MainThread
    fun onActivityStart() {
        SayLogs.log(AppContainer.logger.value, "SayLoginDialog", "onActivityStart", null)
        viewModelLazy.value.stoppedAt = null
    }

    @MainThread
    fun onActivityStop() {
        SayLogs.log(AppContainer.logger.value, "SayLoginDialog", "onActivityStop", null)
        val viewModel = viewModelLazy.value
        // Stores the elapsed-realtime reading taken when the activity stopped, and onActivityStart
        // clears it to null.
        viewModel.stoppedAt = viewModel.elapsedRealtime.value
    }

    @MainThread
    fun dismissSafely() {
        // Any exception from dismiss is discarded.
        runCatching { dismiss() }
    }

    companion object {

        /**
         * Used as the factoryProducer, so this runs only when viewModelLazy first resolves.
         * Touching AppContainer loads it before the factory is built.
         */
        @MainThread
        private fun createViewModelFactory(): ViewModelProvider.Factory {
            // Forces initialization of the container
            AppContainer

            return LoginViewModelFactory()
        }
    }
}
