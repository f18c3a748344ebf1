// Stand-in for the support service's server, which can't be had here: an in-process mailbox.
package com.melvinia.beacon.stubs

import com.melvinia.beacon.core.ui.message.form.*
import com.melvinia.beacon.internal.domain.model.*
import java.io.*

internal class SupportServer {
    var config = BeaconConfig(listOf(), true, listOf())
    var uploadLimit = 10 shl 20
    var reachable = true
    val messages = mutableListOf<FormFieldValues>()
    private val uploads = mutableListOf<ByteArray>()

    private fun <T> call(answer: () -> T): T = if (reachable) answer() else throw IOException("The server can't be reached")

    fun config() = call { config }

    fun hasConversations(email: String) = call { messages.any { it.email.equals(email, true) } }

    fun send(values: FormFieldValues) = call { messages.add(values) }

    fun upload(fileName: String, bytes: ByteArray) = call {
        if (bytes.size > uploadLimit) throw AttachmentUploadException("$fileName is over the $uploadLimit byte limit")
        uploads += bytes
        "${uploads.size}"
    }
}
