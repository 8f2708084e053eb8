/*
 * Mutable pair of doubles, x and y, compared by value.
 */
package com.oblalio.android

data class LatLong(var x: Double, var y: Double)
