/*
 * User intents the activity sends to MessagePresenter.dispatch. Field changes carry the new text,
 * Paused and SendMessage carry a full FormFieldValues snapshot, and the object actions carry no
 * data.
 */
package com.melvinia.beacon.internal.presentation.ui.message.actions

import android.net.*
import com.melvinia.beacon.core.ui.message.form.*
import com.melvinia.beacon.internal.core.model.*
import com.melvinia.beacon.internal.domain.model.*
import com.melvinia.beacon.internal.presentation.mvi.legacy.*

internal class NameChanged(val name: String) : MessageAction

internal class EmailChanged(val email: String) : MessageAction

internal class MessageChanged(val message: String) : MessageAction

internal class CustomFieldChanged(val field: CustomField, val value: CustomFieldValue) : MessageAction

internal class AttachmentsChanged(val attachments: List<Attachment>) : MessageAction

/**
 * Handled as removing this attachment from the current values and re-rendering.
 */
internal class AttachmentStateChanged(val attachment: Attachment) : MessageAction

internal class AttachmentSelected(val uri: Uri) : MessageAction

internal class SendMessage(val values: FormFieldValues) : MessageAction

/**
 * Saved as the draft only after the config has loaded and before a send has succeeded.
 */
internal class Paused(val values: FormFieldValues) : MessageAction

internal object Retry : MessageAction

internal object DismissError : MessageAction

internal object OpenAttachments : MessageAction

/**
 * Releases the attachment picker so another pick can start.
 */
internal object ResultHandled : MessageAction

internal object ViewConversations : MessageAction
