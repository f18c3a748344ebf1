/*
 * Short helpers for view visibility, app bar expansion, snackbars, theme colors and starting other
 * screens from an activity.
 */
package com.melvinia.beacon.internal.presentation.extensions.ui

import android.app.*
import android.content.*
import android.net.*
import android.view.*
import android.widget.*
import com.google.android.material.appbar.*
import com.google.android.material.snackbar.*
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity.*
import com.melvinia.beacon.internal.presentation.ui.conversations.*

internal fun View.show() = setVisibility(View.VISIBLE)

/**
 * Same as gone: the view leaves the layout instead of keeping its space.
 */
internal fun View.hide() = gone()

internal fun View.gone() = setVisibility(View.GONE)

internal fun View.invisible() = setVisibility(View.INVISIBLE)

internal fun AppBarLayout.expand() = setExpanded(true)

internal fun AppBarLayout.collapse() = setExpanded(false)

/**
 * The snackbar is stored in the view's tag, replacing whatever tag was there before.
 */
internal fun View.showMessage(text: String) = Snackbar.make(this, text, Snackbar.LENGTH_LONG).also { tag = it }.show()

internal fun TextView.applyTitleTheme(theme: BeaconTheme) = setTextColor(theme.titleColor())

internal fun TextView.applySubtitleTheme(theme: BeaconTheme) = setTextColor(theme.subtitleColor())

/**
 * The read grant lets the viewing app open a content URI owned by this app.
 */
internal fun Activity.viewAttachment(uri: Uri) =
    startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))

internal fun Activity.showConversations() = ConversationsActivity.launch(this)

/**
 * The button is appended as the group's last child and returned so the caller can attach a
 * listener.
 */
internal fun ViewGroup.addButton(text: Int) = Button(context).also {
    it.setText(text)
    addView(it)
}
