/*
 * Small Kotlin extensions that convert dp to pixels from the stored screen density, keep the
 * trailing digits of a Long, and fetch a color resource through ContextCompat.
 */
package com.oblalio.android

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Truncates toward zero: with density 2.75, 3.dp() is 8.25, giving 8.
 */
fun Int.dp(): Int = (Configure.SCREEN_DENSITY * this).toInt()
@JvmName("dpOf")
fun dp(value: Int): Int = value.dp()

/**
 * Keeps the last digits as text, so 1000007L.lastDigits(3) parses "007" to 7. A number no longer
 * than numberOfDigits, or an exception such as from a negative count, falls back to toInt, which
 * keeps only the low 32 bits.
 */
fun Long.lastDigits(numberOfDigits: Int): Int {
    try {
        val str = this.toString()
        val strLen = str.length
        if (strLen > numberOfDigits) return str.substring(strLen - numberOfDigits, strLen).toInt()
    } catch (e: Exception) {
        return this.toInt()
    }
    return this.toInt()
}

fun Context.getColorCompat(@ColorRes colorRes: Int) = ContextCompat.getColor(this, colorRes)
