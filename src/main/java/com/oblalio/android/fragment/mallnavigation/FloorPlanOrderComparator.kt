/*
 * Sorts floor plans by their info "order" entry converted to Int, casting each compared element to
 * QFloorPlan.
 */
package com.oblalio.android.fragment.mallnavigation

import com.calvetra.sdk.qtracker.core.model.location.QFloorPlan

import java.util.Comparator

class FloorPlanOrderComparator <T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // a floor without an "order" entry compares as null
        val order1 : Int? = (o1 as QFloorPlan).info["order"]?.toInt()
        val order2 : Int? = (o2 as QFloorPlan).info["order"]?.toInt()
        // compareValues treats null as smallest, so floors without an order sort first.
        return compareValues(order1, order2);
    }
}
