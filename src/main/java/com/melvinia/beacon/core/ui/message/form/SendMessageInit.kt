/*
 * Starts Koin once with the message screen's dependencies and defines the form data passed between
 * presenter and views. The module holds one SupportServer and one MessageDraft per Koin start, and
 * a named factory that builds a new MessagePresenter for each activity given to it, all sharing
 * those two singletons. FormFieldValues is the immutable snapshot of what the user entered, and
 * MissingFieldsState derives from it which required fields fail validation.
 */
package com.melvinia.beacon.core.ui.message.form

import android.util.*
import com.melvinia.beacon.internal.core.model.*
import com.melvinia.beacon.internal.domain.model.*
import com.melvinia.beacon.internal.presentation.common.*
import com.melvinia.beacon.internal.presentation.mvi.legacy.*
import com.melvinia.beacon.stubs.*
import org.koin.core.context.*
import org.koin.core.qualifier.*
import org.koin.dsl.*

// The screen's composition root: nothing else starts Koin.
internal object SendMessageInit {
    fun ensureKoinStarted() {
        // An existing Koin context means the graph is already up, so a second call is harmless;
        // without this guard startKoin would throw because Koin is already started.
        if (GlobalContext.getOrNull() != null) return
        startKoin {
            modules(module {
                single { SupportServer() }
                // Being a singleton, the draft outlives each presenter, so values saved on pause
                // are what the next presenter starts from.
                single { MessageDraft() }
                // The caller must pass the activity as the one injection parameter; get() fills in
                // the server and draft singletons.
                factory(named("message")) { (activity: BeaconBaseActivity) -> MessagePresenter(activity, get(), get()) }
            })
        }
    }
}

/**
 * All defaults are empty, and this empty value is what the draft is reset to after a successful
 * send.
 */
internal data class FormFieldValues(
    val name: String = "",
    val email: String = "",
    val message: String = "",
    val attachments: List<Attachment> = emptyList(),
    val customFields: Map<CustomField, CustomFieldValue> = emptyMap()
)

internal data class MissingFieldsState(val name: Boolean, val email: Boolean, val message: Boolean) {
    /**
     * Each flag is true when that field fails, e.g. ("Ada", "a@", "Hi") gives (false, true,
     * false); a name of only spaces counts as missing because isBlank ignores whitespace.
     */
    constructor(values: FormFieldValues) : this(
        values.name.isBlank(),
        !Patterns.EMAIL_ADDRESS.matcher(values.email).matches(),
        values.message.isBlank()
    )

    val any get() = name || email || message
}
