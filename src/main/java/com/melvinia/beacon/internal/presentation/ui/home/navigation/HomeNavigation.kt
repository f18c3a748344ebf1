/*
 * Applies a fade transition; it only takes effect when called right after finish or startActivity.
 */
package com.melvinia.beacon.internal.presentation.ui.home.navigation

import android.app.*

internal object HomeNavigation {
    fun onClosed(activity: Activity) = activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
}
