/*
 * Screen states passed to onState: the filled form, the sent confirmation, an upload in progress,
 * and two error states that differ only by type.
 */
package com.melvinia.beacon.internal.presentation.ui.message.states

import com.melvinia.beacon.core.ui.message.form.*
import com.melvinia.beacon.internal.domain.model.*
import com.melvinia.beacon.internal.presentation.mvi.legacy.MessageViewState.*
import com.melvinia.beacon.internal.presentation.mvi.legacy.*

internal class MessageForm(
    val agents: List<String>,
    val config: BeaconConfig,
    val formOptions: List<CustomField>,
    val missingFields: MissingFieldsState,
    val values: FormFieldValues
) : MessageViewState()

/**
 * True when the sender's email already had conversations before this message.
 */
internal class MessageSent(val showPreviousMessages: Boolean) : MessageViewState()

/**
 * Emitted when sending fails, whereas ErrorWithRetry is emitted when loading the config fails.
 */
internal class ErrorWithSendRetry(throwable: Throwable) : ErrorViewState(throwable)

internal class ErrorWithRetry(throwable: Throwable) : ErrorViewState(throwable)

internal class UploadingFile(val fileName: String) : MessageViewState()
