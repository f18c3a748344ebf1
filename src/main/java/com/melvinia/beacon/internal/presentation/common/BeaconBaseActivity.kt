/*
 * Base for beacon screens: subclasses supply the presenter and render its states and events, while
 * this class resolves strings and colors from resources and handles the up and quit menu items. Up
 * navigation starts the manifest parent with CLEAR_TOP when one is declared, and always finishes
 * this screen.
 */
package com.melvinia.beacon.internal.presentation.common

import android.app.*
import android.content.*
import android.view.*
import androidx.appcompat.app.*
import androidx.appcompat.widget.*
import androidx.core.app.*
import androidx.core.content.*
import com.melvinia.beacon.internal.presentation.mvi.legacy.*
import com.melvinia.beacon.ui.*

internal abstract class BeaconBaseActivity : AppCompatActivity() {

    abstract fun presenter(): MessagePresenter

    abstract fun onState(state: MessageViewState)

    abstract fun onEvent(event: MessageEvent)

    abstract fun applyColors()

    abstract fun applyTexts()

    // bind loads the config and pushes the first state back through onState, so the views must
    // exist before this is called.
    fun bindPresenter() = presenter().bind()

    // Returns the activity itself.
    fun navigator() = this

    fun strings() = BeaconStrings()

    fun theme() = BeaconTheme()

    fun toolbar(): Toolbar? = findViewById(R.id.toolbar)

    // requireViewById throws if the content view is missing instead of returning null.
    fun snackbarAnchor(): View = ActivityCompat.requireViewById(this, android.R.id.content)

    fun navigateUp() {
        // getParentActivityIntent gives null when no parent is declared, and then only finish
        // runs; CLEAR_TOP reuses a parent already on the stack and drops everything above it.
        NavUtils.getParentActivityIntent(this)?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)) }
        finish()
    }

    // Open for subclasses to change the up behaviour; returning true marks the menu item as
    // handled.
    open fun handleUpNavigation(): Boolean {
        navigateUp()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> handleUpNavigation()
        // Quit finishes without starting any parent and consumes the click.
        R.id.quit -> true.also { finish() }
        else -> super.onOptionsItemSelected(item)
    }

    // True only when the activity declares a parent in its manifest entry.
    fun shouldShowUp(activity: Activity) = NavUtils.getParentActivityName(activity) != null

    inner class BeaconStrings {
        fun title() = getString(R.string.hs_beacon_title)
        fun subtitle() = getString(R.string.hs_beacon_subtitle)
        fun subtitle2() = getString(R.string.hs_beacon_subtitle2)
        fun formErrorMessage() = getString(R.string.hs_beacon_form_error)
        fun uploadingMessage(fileName: String) = getString(R.string.hs_beacon_uploading, fileName)
    }

    inner class BeaconTheme {
        private fun color(id: Int) = ContextCompat.getColor(this@BeaconBaseActivity, id)
        /**
         * The status bar and collapsed title reuse the title color rather than colors of their
         * own.
         */
        fun statusBarColor() = titleColor()
        fun backgroundColor() = color(R.color.hs_beacon_background)
        fun collapsedTitleColor() = titleColor()
        fun titleColor() = color(R.color.hs_beacon_title)
        fun subtitleColor() = color(R.color.hs_beacon_subtitle)
    }
}
