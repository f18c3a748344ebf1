/*
 * One-off effects the presenter asks the activity to carry out through onEvent, unlike the lasting
 * states passed to onState.
 */
package com.melvinia.beacon.internal.presentation.ui.message.events

import com.melvinia.beacon.internal.domain.model.*
import com.melvinia.beacon.internal.presentation.mvi.legacy.*

internal object OpenConversations : MessageEvent

internal class ShowUploadError(val exception: AttachmentUploadException) : MessageEvent

internal object ShowFormMessage : MessageEvent

internal object Finish : MessageEvent

internal object ExitToHome : MessageEvent
