/*
 * Launches the home screen from a given activity through an explicit intent.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.app.*
import android.content.*

internal class HomeActivity : Activity() {
    companion object {
        fun launch(activity: Activity) = activity.startActivity(Intent(activity, HomeActivity::class.java))
    }
}
