/*
 * Launches the conversations screen from a given activity through an explicit intent.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import android.app.*
import android.content.*

internal class ConversationsActivity : Activity() {
    companion object {
        fun launch(activity: Activity) = activity.startActivity(Intent(activity, ConversationsActivity::class.java))
    }
}
