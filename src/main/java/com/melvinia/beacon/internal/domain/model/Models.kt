/*
 * Domain data for the message screen: server configuration, custom field definitions and uploaded
 * attachments, whose source URI is kept as a string.
 */
package com.melvinia.beacon.internal.domain.model

import android.net.*
import java.io.*

internal data class CustomField(val id: String, val label: String)

internal data class BeaconConfig(val agents: List<String>, val allowAttachments: Boolean, val customFields: List<CustomField>)

internal data class Attachment(val id: String, val fileName: String, val originalUri: String) {
    val originalUriAsUri: Uri get() = Uri.parse(originalUri)
}

/**
 * Extending IOException lets upload failures share the presenter's I/O catch blocks.
 */
internal class AttachmentUploadException(message: String?) : IOException(message)
