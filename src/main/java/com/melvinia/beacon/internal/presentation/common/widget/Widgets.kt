/*
 * Two small views: ErrorView shows a throwable's message with a retry button that appears only
 * when an ErrorAction is supplied, and AgentsView lists agent names in a text color picked by
 * mode.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.*
import android.util.*
import android.widget.*
import androidx.appcompat.widget.*
import androidx.core.content.*
import androidx.core.view.*
import com.melvinia.beacon.internal.domain.model.*
import com.melvinia.beacon.internal.presentation.extensions.ui.*
import com.melvinia.beacon.ui.*

internal class ErrorView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val text = TextView(context).also { addView(it) }
    // Added after the text, so the retry button is always child index 1.
    private val retryButton = addButton(R.string.hs_beacon_retry)

    init {
        orientation = VERTICAL
    }

    fun setErrorType(type: ErrorType.BeaconViewStateError) = apply {
        // A throwable with no message leaves the text empty.
        text.text = type.throwable.message
        retryButton.isVisible = type.action != null
        // Each call replaces the previous listener, and the action is read at click time, so a
        // null action makes the click do nothing.
        retryButton.setOnClickListener { type.action?.onActionClicked?.invoke() }
    }

    object ErrorType {
        class BeaconViewStateError(val throwable: Throwable, val action: ErrorAction?)
    }

    class ErrorAction(val onActionClicked: () -> Unit)
}

internal class AgentsView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    fun setConfig(mode: Config.AdaptiveMode) = setTextColor(ContextCompat.getColor(context, mode.textColor))

    fun renderAgents(agents: List<String>) {
        // joinToString uses ", ", so ["Ada", "Bo"] shows "Ada, Bo" and an empty list shows
        // nothing.
        text = agents.joinToString()
    }

    class Config {
        enum class AdaptiveMode(val textColor: Int) { HEADER(R.color.hs_beacon_title) }
    }
}
