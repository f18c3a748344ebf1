/*
 * Shows the message form screen, drives it through a MessagePresenter and draws whatever view
 * states and one-off events the presenter sends back. Edits in the form become actions dispatched
 * to the presenter. The presenter replies through onState, which covers loading, the form, the
 * sent screen, errors and uploads, and through onEvent, which covers navigation, snackbars and
 * finishing. A collapsing app bar shows a header with subtitles and agents while expanded and a
 * plain title once collapsed; the nested AppBarStateListener tracks which of these applies.
 * onCreate sets the content view before it sets up the app bar, binds the presenter and adds the
 * listeners, because those steps read views from the layout.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import com.google.android.material.appbar.AppBarLayout
import com.melvinia.beacon.core.ui.message.form.MissingFieldsState
import com.melvinia.beacon.core.ui.message.form.SendMessageInit
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity
import com.melvinia.beacon.internal.presentation.common.scroll.MessageScrollListener
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView
import com.melvinia.beacon.internal.presentation.extensions.ui.applySubtitleTheme
import com.melvinia.beacon.internal.presentation.extensions.ui.applyTitleTheme
import com.melvinia.beacon.internal.presentation.extensions.ui.collapse
import com.melvinia.beacon.internal.presentation.extensions.ui.expand
import com.melvinia.beacon.internal.presentation.extensions.ui.gone
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.invisible
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.extensions.ui.showMessage
import com.melvinia.beacon.internal.presentation.extensions.ui.viewAttachment
import com.melvinia.beacon.internal.presentation.extensions.ui.showConversations
import com.melvinia.beacon.internal.presentation.extensions.getDataUri
import com.melvinia.beacon.internal.presentation.mvi.legacy.MessageEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.MessagePresenter
import com.melvinia.beacon.internal.presentation.mvi.legacy.MessageViewState
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.home.navigation.HomeNavigation
import com.melvinia.beacon.internal.presentation.ui.message.actions.*
import com.melvinia.beacon.internal.presentation.ui.message.events.*
import com.melvinia.beacon.internal.presentation.ui.message.states.*
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_send_message.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.android.ext.android.get
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

internal class SendMessageActivity : BeaconBaseActivity() {

    /**
     * The presenter is built on first access through Koin, under the "message" qualifier and with
     * this activity as its parameter; the lazy has no synchronization.
     */
    private val presenterLazy = lazy(LazyThreadSafetyMode.NONE) {
        get<MessagePresenter>(named("message")) {
            parametersOf(this)
        }
    }

    /**
     * Runs during construction, before onCreate and before presenterLazy is first read, so Koin is
     * started before the presenter is requested.
     */
    init {
        SendMessageInit.ensureKoinStarted()
    }

    /**
     * Becomes true on the first MessageForm render so the app bar is expanded only that once;
     * later form states leave the bar where the user scrolled it. It is a plain field, so a
     * recreated activity expands the bar again.
     */
    private var hasShownHeader = false

    private fun configureNavigation() {
        // The Up arrow is enabled only when the navigator asks for it; otherwise the action bar
        // keeps its default.
        if (navigator().shouldShowUp(this)) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
        }
    }

    private fun showFormSnackbar() {
        messageForm.showMessage(strings().formErrorMessage())
    }

    private fun notifyNameChanged() {
        // Each notify reads a full snapshot of the form values but dispatches only the one field
        // that changed.
        presenter().dispatch(NameChanged(messageForm.formFieldValues().name))
    }

    private fun notifyEmailChanged() {
        presenter().dispatch(EmailChanged(messageForm.formFieldValues().email))
    }

    private fun notifyMessageChanged() {
        presenter().dispatch(MessageChanged(messageForm.formFieldValues().message))
    }

    private fun notifyAttachmentsChanged() {
        presenter().dispatch(AttachmentsChanged(messageForm.formFieldValues().attachments))
    }

    private fun openAttachment(uri: Uri) {
        viewAttachment(uri)
    }

    private fun renderMissingFields(state: MissingFieldsState) {
        messageForm.renderMissingFields(state)
    }

    private fun showUploadError(exception: AttachmentUploadException) {
        // An upload error with a null message shows nothing.
        val message = exception.message ?: return
        messageForm.showMessage(message)
    }

    private fun notifyCustomField(field: CustomField, value: CustomFieldValue) {
        presenter().dispatch(CustomFieldChanged(field, value))
    }

    private fun setupAppBar(title: String) {
        // Maps the bar's scroll state to the title: the blank header while fully expanded or
        // mid-scroll, and the real title only once it is fully collapsed.
        appBarLayout.addOnOffsetChangedListener(object : AppBarStateListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: ScrollState) {
                when (state) {
                    ScrollState.EXPANDED, ScrollState.IDLE -> {
                        showHeaderTitle()
                    }
                    ScrollState.COLLAPSED -> {
                        showTitle(title)
                    }
                }
            }
        })

        collapsingToolbar.title = title
        // The support action bar is set after the listener and title, so configureNavigation,
        // which runs later in onCreate, finds an action bar to configure.
        setSupportActionBar(toolbar())
    }

    /**
     * Blanks the collapsing title and shows the subtitle and agents views, so the header carries
     * the text while the bar is not collapsed.
     */
    private fun showHeaderTitle() {
        with(collapsingToolbar) {
            this.title = " "
        }

        toolbarSubtitle.show()
        toolbarSubtitle2.show()
        agentsHeader.show()
    }

    override fun presenter(): MessagePresenter = presenterLazy.value

    private fun showTitle(title: String) {
        with(collapsingToolbar) {
            this.title = title
        }

        toolbarSubtitle.invisible()
        toolbarSubtitle2.invisible()
        agentsHeader.invisible()
    }


    private fun setupListeners() {
        applyColors()
        applyTexts()
        agentsHeader.setConfig(AgentsView.Config.AdaptiveMode.HEADER)

        // Opening the keyboard collapses the app bar; closing it does not expand the bar again.
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (isOpen) {
                    setAppBarExpanded(false)
                }
            }
        })

        // The scroll listener receives the shadow view that sits over the scrollable content.
        scrollView.setOnScrollChangeListener(MessageScrollListener(messageScrollableContentShadow))
    }

    private fun setAppBarExpanded(show: Boolean) {
        // Expanding also shows the expanded content and title; collapsing leaves those views as
        // they are.
        if (show) {
            toolbarExpandedContent.show()
            toolbarExpandedTitle.show()
            appBarLayout.expand()
        } else {
            appBarLayout.collapse()
        }
    }

    override fun onEvent(event: MessageEvent) {
        when (event) {
            is OpenConversations -> {
                showConversations()
            }

            is ShowUploadError -> {
                showUploadError(event.exception)
            }
            is ShowFormMessage -> {
                showFormSnackbar()
            }

            is Finish -> {
                finish()
            }

            is ExitToHome -> {
                // Home is launched before finish(), so the overridden finish still reports the
                // close to HomeNavigation.
                HomeActivity.launch(this)
                finish()
            }
        }
    }

    override fun onState(state: MessageViewState) {
        // ErrorWithSendRetry and ErrorWithRetry are passed as ErrorViewState, so they are subtypes
        // of it; they must stay above the general ErrorViewState branch, which would otherwise
        // catch them and show no retry action. States not listed here are ignored.
        when (state) {
            is MessageViewState.Loading -> {
                showLoading()
            }
            is MessageForm -> {
                renderForm(state)
            }
            is MessageSent -> {
                showSentMessage(state.showPreviousMessages)
            }
            is ErrorWithSendRetry -> {
                showErrorState(state) {
                    // Retrying a failed send dispatches SendMessage again with the form values as
                    // they are now.
                    sendMessage()
                }
            }
            is ErrorWithRetry -> {
                showErrorState(state) {
                    presenter().dispatch(Retry)
                }
            }
            is UploadingFile -> {
                showUploading(state.fileName)
            }

            is MessageViewState.ErrorViewState -> {
                showErrorState(state, null)
            }

            is MessageViewState.Dismissed -> {
                // A Dismissed state is turned straight back into a DismissError action; the screen
                // itself is not changed.
                presenter().dispatch(DismissError)
            }

            else -> {
            }
        }
    }

    private fun showErrorState(
        error: MessageViewState.ErrorViewState,
        retry: (() -> Unit)?
    ) {
        // Every other content area is hidden so that only the error view is visible.
        messageForm.gone()
        beaconSentContainer.hide()
        beaconLoading.hide()
        messageForm.hide()
        beaconBottomBar.hide()

        // The error view gets an action only when a retry callback is given; a plain
        // ErrorViewState shows the throwable without a button.
        val errorType = ErrorView.ErrorType.BeaconViewStateError(
            error.throwable,
            if (retry != null) ErrorView.ErrorAction(onActionClicked = { retry() }) else null
        )
        errorView.setErrorType(errorType).show()
    }

    private fun renderForm(form: MessageForm) {
        showMessageForm()

        if (!hasShownHeader) {
            hasShownHeader = true
            setAppBarExpanded(true)
        }

        agentsHeader.renderAgents(form.agents)

        // The callbacks are passed by position, so their order must match the parameters of
        // render.
        messageForm.render(
            form,
            { openAttachment(it.originalUriAsUri) },
            { presenter().dispatch(AttachmentStateChanged(it)) },
            { notifyMessageChanged() },
            { notifyAttachmentsChanged() },
            { notifyEmailChanged() },
            { notifyNameChanged() },
            { field: CustomField, value: CustomFieldValue -> notifyCustomField(field, value) },
            form.formOptions
        )

        beaconBottomBar.render(
            allowAttachments = form.config
                .allowAttachments,
            onAddAttachmentsClicked = {
                presenter().dispatch(OpenAttachments)
            },
            onSendMessageClicked = {
                sendMessage()
            }
        )

        // Missing fields are drawn after render, so the markers go onto the form content that was
        // just rendered.
        renderMissingFields(form.missingFields)
    }

    private fun showUploading(filename: String) {
        showMessageForm()
        // The form stays visible while the upload message, which includes the file name, shows in
        // a snackbar on the anchor view.
        snackbarAnchor().showMessage(strings().uploadingMessage(filename))
    }

    private fun sendMessage() {
        // Used both by the send button and by the send-retry error action.
        presenter().dispatch(SendMessage(messageForm.formFieldValues()))
    }

    private fun showMessageForm() {
        messageSentView.hide()
        beaconLoading.hide()
        errorView.hide()
        messageForm.show()
        beaconBottomBar.show()
    }

    /**
     * The collapsing toolbar, app bar and content scrim all get the same background color, so the
     * bar looks the same at every scroll offset.
     */
    override fun applyColors() {
        with(window) {
            statusBarColor = theme().statusBarColor()
        }

        toolbarExpandedTitle.applyTitleTheme(theme())
        toolbarSubtitle.applyTitleTheme(theme())
        toolbarSubtitle2.applySubtitleTheme(theme())

        collapsingToolbar.setCollapsedTitleTextColor(theme().collapsedTitleColor())
        collapsingToolbar.setBackgroundColor(theme().backgroundColor())
        appBarLayout.setBackgroundColor(theme().backgroundColor())
        collapsingToolbar.setContentScrimColor(theme().backgroundColor())
    }

    override fun applyTexts() {
        // The same title string goes to the activity title and to the expanded title view.
        title = strings().title()
        toolbarSubtitle.text = strings().subtitle()
        toolbarSubtitle2.text = strings().subtitle2()
        toolbarExpandedTitle.text = strings().title()
    }

    private fun showLoading() {
        beaconLoading.gone()
        messageSentView.hide()
        messageForm.hide()
        errorView.hide()
        beaconLoading.show()
        beaconBottomBar.hide()
    }

    /**
     * Collapses the bar and then pins it at toolbar height, so the sent screen shows only a
     * compact bar that no longer scrolls.
     */
    private fun showSentMessage(showPreviousMessages: Boolean) {
        appBarLayout.collapse()

        resetCollapsingParams()

        messageSentView.gone()

        messageSentView.renderConversationSentSuccessfully(
            showPreviousMessages,
            onViewMessagesClicked = {
                presenter().dispatch(ViewConversations)
            },
            onGoToPreviousConversationsClicked = {
                ConversationsActivity.launch(this@SendMessageActivity)
                finish()
            }
        )

        messageSentView.show()
        beaconLoading.hide()
        messageForm.hide()
        errorView.hide()
        beaconBottomBar.hide()
        // RESULT_OK is set here only, so a caller that used launch gets OK only after a send
        // succeeded.
        setResult(Activity.RESULT_OK)
    }

    /**
     * Every path that closes the screen, including the Finish and ExitToHome events, reports the
     * close to HomeNavigation after the system finish.
     */
    override fun finish() {
        super.finish()
        HomeNavigation.onClosed(this)
    }

    private fun resetCollapsingParams() {
        // The cast throws if the collapsing toolbar's parent is not an AppBarLayout.
        val params = collapsingToolbar.layoutParams as AppBarLayout.LayoutParams

        // Remove the scroll flags
        params.scrollFlags = 0

        // Resize the collapsing toolbar to the toolbar's height
        params.height = toolbar()?.height ?: resources.getDimensionPixelSize(R.dimen.hs_beacon_toolbar_height)

        // The params are assigned back so the layout picks up the new flags and height.
        collapsingToolbar.layoutParams = params
    }

    override fun handleUpNavigation(): Boolean {
        // Only an intent built by launch carries the extra 1003; one built by openIntent reads the
        // default 0, so it falls through to the base Up handling.
        return if (intent.getIntExtra("EXTRA_FOR_RESULT_REQUEST_CODE", 0) == sendMessageForResultRequestCode) {
            onBackPressed()
            true
        } else {
            super.handleUpNavigation()
        }
    }

    override fun onPause() {
        // The current form values are dispatched before super.onPause, so the presenter gets them
        // while the form views are still in place.
        presenter().dispatch(Paused(messageForm.formFieldValues()))
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result of the attachment picker
        if (requestCode == 1009
            && resultCode == Activity.RESULT_OK
        ) {
            // A picker result with no data URI is dropped without dispatching AttachmentSelected.
            data.getDataUri()?.let { uri ->
                presenter().dispatch(AttachmentSelected(uri))
            }
        }

        // ResultHandled is dispatched for every result, including cancelled picks and other
        // request codes.
        presenter().dispatch(ResultHandled)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.hs_beacon_activity_send_message)

        setupAppBar(strings().title())
        bindPresenter()
        setupListeners()
        configureNavigation()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The quit menu is inflated into the given menu; whether it is shown is decided by the
        // value the superclass returns.
        menuInflater.inflate(
            R.menu.hs_beacon_quit,
            menu
        )

        return super.onCreateOptionsMenu(menu)
    }

    companion object Launcher {
        private const val sendMessageForResultRequestCode = 1003

        /**
         * The intent has no request-code extra, so Up uses the base handling.
         */
        fun openIntent(context: Activity): Intent {
            return Intent(context, SendMessageActivity::class.java)
        }

        /**
         * Opens the screen for a result; its Up navigation then acts as Back.
         */
        fun launch(context: Activity) {
            val intent = openIntent(context).apply {
                putExtra("EXTRA_FOR_RESULT_REQUEST_CODE", sendMessageForResultRequestCode)
            }

            // The same code is sent as an extra and as the request code, so handleUpNavigation can
            // see how the screen was opened.
            context.startActivityForResult(intent, sendMessageForResultRequestCode)
        }
    }

    /**
     * Turns the continuous vertical offset into three states and calls onStateChanged only when
     * the state changes. With a totalScrollRange of 200, an offset of 0 gives EXPANDED, -200 or
     * below gives COLLAPSED, and -120 gives IDLE. A run of offsets within the same band calls the
     * callback once.
     */
    abstract class AppBarStateListener : AppBarLayout.OnOffsetChangedListener {

        enum class ScrollState {
            EXPANDED,
            COLLAPSED,
            IDLE
        }

        /**
         * Because it starts as IDLE, a first offset in the middle band gives no callback, while a
         * first offset of 0 calls EXPANDED.
         */
        private var state = ScrollState.IDLE

        abstract fun onStateChanged(appBarLayout: AppBarLayout, state: ScrollState)

        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            state = when {
                // Zero is tested first, so a bar with a totalScrollRange of 0 at offset 0 counts
                // as EXPANDED, not COLLAPSED.
                verticalOffset == 0 -> {
                    if (state != ScrollState.EXPANDED) {
                        onStateChanged(appBarLayout, ScrollState.EXPANDED)
                    }
                    ScrollState.EXPANDED
                }
                // abs is used because the offset is zero or negative as the bar scrolls up.
                Math.abs(verticalOffset) >= appBarLayout.totalScrollRange -> {
                    if (state != ScrollState.COLLAPSED) {
                        onStateChanged(appBarLayout, ScrollState.COLLAPSED)
                    }
                    ScrollState.COLLAPSED
                }
                else -> {
                    if (state != ScrollState.IDLE) {
                        onStateChanged(appBarLayout, ScrollState.IDLE)
                    }
                    ScrollState.IDLE
                }
            }
        }
    }
}
