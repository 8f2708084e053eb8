/*
 * Parking flow states, from INIT through ARRIVE and USING to PARKED.
 */
package com.oblalio.android

enum class PARKING_SDK_STATUS {INIT, ARRIVE, USING, PARKED }
