package com.melvinia.beacon.internal.presentation.extensions

import android.content.*
import android.net.*

internal fun Intent?.getDataUri(): Uri? = this?.data
