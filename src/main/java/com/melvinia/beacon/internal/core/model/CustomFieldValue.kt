/*
 * Wraps the text entered for one custom form field.
 */
package com.melvinia.beacon.internal.core.model

internal data class CustomFieldValue(val text: String)
