/*
 * Views of the message screen. MessageFormView creates name, email and message inputs plus one
 * input per custom field, fills them from a MessageForm state without refiring edits, reports
 * edits through callbacks bound once per input, and reads the entries back as FormFieldValues.
 * MessageBottomBar holds the attach and send buttons, and MessageSentView offers the follow-up
 * navigation after a send.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.content.*
import android.text.*
import android.util.*
import android.widget.*
import androidx.core.view.*
import androidx.core.widget.*
import com.melvinia.beacon.core.ui.message.form.*
import com.melvinia.beacon.internal.core.model.*
import com.melvinia.beacon.internal.domain.model.*
import com.melvinia.beacon.internal.presentation.extensions.ui.*
import com.melvinia.beacon.internal.presentation.ui.message.states.*
import com.melvinia.beacon.ui.*

internal class MessageFormView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    // Added first, and every input is inserted just before it, so the attachment list always stays
    // the last child.
    private val attachmentList = LinearLayout(context).also { addView(it) }
    val nameInput = input(context.getString(R.string.hs_beacon_name))
    // Email and message add an input variation or flag on top of the plain text class used for the
    // name.
    val emailInput = input(context.getString(R.string.hs_beacon_email), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    val messageInput = input(context.getString(R.string.hs_beacon_message), InputType.TYPE_TEXT_FLAG_MULTI_LINE)
    private val customInputs = LinkedHashMap<CustomField, EditText>()
    private var attachments = emptyList<Attachment>()

    init {
        orientation = VERTICAL
        attachmentList.orientation = VERTICAL
    }

    // childCount - 1 inserts ahead of the attachment list: after name, email and message the
    // children are [name, email, message, list], and a first custom field lands at index 3.
    private fun input(hint: String, type: Int = 0) = EditText(context).also {
        it.hint = hint
        it.inputType = InputType.TYPE_CLASS_TEXT or type
        addView(it, childCount - 1)
    }

    private fun EditText.bind(value: String, onChanged: () -> Unit) {
        // Setting only differing text keeps the cursor and avoids firing the change watcher for a
        // value already held.
        if (text.toString() != value) setText(value)
        // The tag marks that a watcher is attached, so repeated renders add just one and the first
        // callback given is the one kept.
        if (tag == null) tag = doAfterTextChanged { onChanged() }
    }

    fun render(
        form: MessageForm,
        onAttachmentClicked: (Attachment) -> Unit,
        onAttachmentRemoved: (Attachment) -> Unit,
        onMessageChanged: () -> Unit,
        onAttachmentsChanged: () -> Unit,
        onEmailChanged: () -> Unit,
        onNameChanged: () -> Unit,
        onCustomFieldChanged: (CustomField, CustomFieldValue) -> Unit,
        formOptions: List<CustomField>
    ) {
        val values = form.values
        nameInput.bind(values.name, onNameChanged)
        emailInput.bind(values.email, onEmailChanged)
        messageInput.bind(values.message, onMessageChanged)
        // Custom inputs are created on the first render that names the field and kept in creation
        // order; fields later dropped from formOptions keep their input.
        formOptions.forEach { field ->
            val input = customInputs.getOrPut(field) { input(field.label) }
            input.bind(values.customFields[field]?.text.orEmpty()) {
                // The input's current text is read when the change happens, not when the watcher
                // was bound.
                onCustomFieldChanged(field, CustomFieldValue("${input.text}"))
            }
        }
        // Lists are compared by equality, so an unchanged list skips rebuilding rows and skips
        // onAttachmentsChanged.
        if (values.attachments == attachments) return
        attachments = values.attachments
        attachmentList.removeAllViews()
        // Each attachment adds two children, its name then a remove button, so attachment k sits
        // at index 2k and its remove button at 2k + 1.
        attachments.forEach { attachment ->
            attachmentList.addView(TextView(context).also {
                it.text = attachment.fileName
                it.setOnClickListener { onAttachmentClicked(attachment) }
            })
            attachmentList.addButton(R.string.hs_beacon_remove).setOnClickListener { onAttachmentRemoved(attachment) }
        }
        onAttachmentsChanged()
    }

    // Attachments come from the last rendered state, and every created custom input is included
    // even when empty.
    fun formFieldValues() = FormFieldValues(
        "${nameInput.text}",
        "${emailInput.text}",
        "${messageInput.text}",
        attachments,
        customInputs.mapValues { CustomFieldValue("${it.value.text}") }
    )

    // Each flagged field gets the required text as its error, and an unflagged one gets null,
    // which clears any earlier error.
    fun renderMissingFields(state: MissingFieldsState) {
        val required = context.getString(R.string.hs_beacon_required)
        nameInput.error = required.takeIf { state.name }
        emailInput.error = required.takeIf { state.email }
        messageInput.error = required.takeIf { state.message }
    }
}

internal class MessageBottomBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    val attachButton = addButton(R.string.hs_beacon_attach)
    val sendButton = addButton(R.string.hs_beacon_send)

    /**
     * The attach button is hidden when attachments are not allowed; both listeners are replaced on
     * every render.
     */
    fun render(allowAttachments: Boolean, onAddAttachmentsClicked: () -> Unit, onSendMessageClicked: () -> Unit) {
        attachButton.isVisible = allowAttachments
        attachButton.setOnClickListener { onAddAttachmentsClicked() }
        sendButton.setOnClickListener { onSendMessageClicked() }
    }
}

internal class MessageSentView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Property initializers and init blocks run in source order, so this text is added before the
     * two buttons below and becomes child 0.
     */
    init {
        orientation = VERTICAL
        addView(TextView(context).also { it.setText(R.string.hs_beacon_sent) })
    }

    val viewMessagesButton = addButton(R.string.hs_beacon_view_messages)
    val previousConversationsButton = addButton(R.string.hs_beacon_previous)

    fun renderConversationSentSuccessfully(
        showPreviousMessages: Boolean,
        onViewMessagesClicked: () -> Unit,
        onGoToPreviousConversationsClicked: () -> Unit
    ) {
        viewMessagesButton.setOnClickListener { onViewMessagesClicked() }
        previousConversationsButton.setOnClickListener { onGoToPreviousConversationsClicked() }
        // The button leading to previous conversations is hidden when the sender had none earlier.
        previousConversationsButton.isVisible = showPreviousMessages
    }
}
