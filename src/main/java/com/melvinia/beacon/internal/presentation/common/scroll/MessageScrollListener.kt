/*
 * Shows the shadow view only while the scroll view is scrolled below the top; at scrollY 0 it is
 * hidden again.
 */
package com.melvinia.beacon.internal.presentation.common.scroll

import android.view.*
import androidx.core.widget.*
import androidx.core.view.*

internal class MessageScrollListener(private val shadow: View) : NestedScrollView.OnScrollChangeListener {
    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        shadow.isVisible = scrollY > 0
    }
}
