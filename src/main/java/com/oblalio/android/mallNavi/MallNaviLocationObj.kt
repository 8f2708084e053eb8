package com.oblalio.android.mallNavi

import java.io.Serializable

/**
 * A named place on a floor image: its display name, its pin address and its x/y in image pixels.
 */
class MallNaviLocationObj(var name: String?, var address: String?, var x: Double, var y: Double) : Serializable
