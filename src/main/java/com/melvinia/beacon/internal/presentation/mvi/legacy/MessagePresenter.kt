/*
 * Runs the send-message screen: the activity feeds user actions into dispatch, and the presenter
 * keeps the current values, the loaded config and the validation result, calling view.onState to
 * render and view.onEvent for one-off effects. The config must load before any form is shown;
 * showForm stores values but renders nothing while config is null. The shared MessageDraft carries
 * unsent values across presenter instances: read at construction, written on pause until a send
 * succeeds, then reset. All server calls run synchronously on the calling thread.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import android.content.*
import android.net.*
import com.melvinia.beacon.core.ui.message.form.*
import com.melvinia.beacon.internal.domain.model.*
import com.melvinia.beacon.internal.presentation.common.*
import com.melvinia.beacon.internal.presentation.ui.message.actions.*
import com.melvinia.beacon.internal.presentation.ui.message.events.*
import com.melvinia.beacon.internal.presentation.ui.message.states.*
import com.melvinia.beacon.stubs.*
import java.io.*

internal abstract class MessageViewState {
    object Loading : MessageViewState()
    object Dismissed : MessageViewState()
    open class ErrorViewState(val throwable: Throwable) : MessageViewState()
}

internal interface MessageEvent

internal interface MessageAction

/**
 * Held as a Koin singleton, so it survives the activity and its presenter.
 */
internal class MessageDraft {
    var values = FormFieldValues()
}

internal class MessagePresenter(
    private val view: BeaconBaseActivity,
    private val server: SupportServer,
    private val draft: MessageDraft
) {
    private var config: BeaconConfig? = null
    /**
     * Starting from the draft makes a reopened screen show what was typed before it was paused.
     */
    private var values = draft.values
    /**
     * Nothing is flagged until the first send, so the first form shows no errors.
     */
    private var missingFields = MissingFieldsState(false, false, false)
    /**
     * Blocks a second picker launch until ResultHandled arrives.
     */
    private var pickerPending = false
    /**
     * Once set, Paused no longer writes values back, so the draft cleared after sending stays
     * empty.
     */
    private var sent = false

    fun bind() = load()

    fun dispatch(action: MessageAction) {
        // Text changes only update the stored values without rendering; removing an attachment
        // re-renders, and the list minus operator drops the first equal attachment.
        when (action) {
            is NameChanged -> values = values.copy(name = action.name)
            is EmailChanged -> values = values.copy(email = action.email)
            is MessageChanged -> values = values.copy(message = action.message)
            is CustomFieldChanged -> values = values.copy(customFields = values.customFields + (action.field to action.value))
            is AttachmentsChanged -> values = values.copy(attachments = action.attachments)
            is AttachmentStateChanged -> showForm(values.copy(attachments = values.attachments - action.attachment))
            is Paused -> if (config != null && !sent) draft.values = action.values
            is SendMessage -> send(action.values)
            is AttachmentSelected -> upload(action.uri)
            // Reloads the config and shows the form again with the current values.
            Retry -> load()
            // Opens the picker only when the loaded config allows attachments and no pick is
            // pending; the result has to arrive with request code 1009.
            OpenAttachments -> if (config?.allowAttachments == true && !pickerPending) {
                pickerPending = true
                view.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), 1009)
            }
            // Must be dispatched for every picker result, cancelled ones included, or attaching
            // stays blocked.
            ResultHandled -> pickerPending = false
            ViewConversations -> view.onEvent(OpenConversations)
        }
    }

    /**
     * Emits Loading first; on an IOException it returns with ErrorWithRetry and leaves config
     * unchanged, otherwise it renders the form.
     */
    private fun load() {
        view.onState(MessageViewState.Loading)
        config = try {
            server.config()
        } catch (e: IOException) {
            return view.onState(ErrorWithRetry(e))
        }
        showForm(values)
    }

    private fun showForm(values: FormFieldValues) {
        this.values = values
        // Without a config the values are still stored, but no state is emitted.
        val config = config ?: return
        view.onState(MessageForm(config.agents, config, config.customFields, missingFields, values))
    }

    private fun send(values: FormFieldValues) {
        // Kept in a field so later renders keep showing the flags until the next send re-checks
        // them.
        missingFields = MissingFieldsState(values)
        if (missingFields.any) {
            showForm(values)
            // The form is rendered with the error flags before the event, so both appear together.
            return view.onEvent(ShowFormMessage)
        }
        view.onState(MessageViewState.Loading)
        // Conversations are checked before sending, so the new message itself never counts; if
        // send then fails, the error state is shown and nothing is reset.
        val earlier = try {
            server.hasConversations(values.email).also { server.send(values) }
        } catch (e: IOException) {
            // Values and draft stay untouched and sent stays false, so a retry sends the same
            // data.
            return view.onState(ErrorWithSendRetry(e))
        }
        sent = true
        // Clearing the draft makes the next opened screen start empty.
        draft.values = FormFieldValues()
        view.onState(MessageSent(earlier))
    }

    private fun upload(uri: Uri) {
        // The last path segment becomes the file name, or an empty string when the URI has none.
        val name = uri.lastPathSegment.orEmpty()
        view.onState(UploadingFile(name))
        try {
            // The whole file is read into memory; a null stream becomes FileNotFoundException,
            // which the IOException catch below handles.
            val bytes = view.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw FileNotFoundException("$uri")
            // The id returned by the server is stored with the name and source URI, and the form
            // re-renders with the new attachment.
            showForm(values.copy(attachments = values.attachments + Attachment(server.upload(name, bytes), name, "$uri")))
        } catch (e: IOException) {
            // Any I/O failure, including the size-limit exception, reaches the view as an
            // AttachmentUploadException carrying the same message.
            view.onEvent(ShowUploadError(AttachmentUploadException(e.message)))
        }
    }
}
