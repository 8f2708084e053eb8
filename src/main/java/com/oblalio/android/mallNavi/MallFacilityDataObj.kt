/*
 * Serializable facility record holding English, TC and SC names in three variants each: the plain
 * fields, the "1" fields and the map fields. The language getters pick a variant by comparing the
 * code with LocaleHelper constants ignoring case, and any code other than EN or TC falls back to
 * SC. Search matches the plain name fields case-insensitively, and sorting uses facilityOrder
 * first, then order.
 */
package com.oblalio.android.mallNavi

import android.text.TextUtils

import com.oblalio.android.LocaleHelper
import com.oblalio.android.api.ApiResponseObject

import java.io.Serializable

open class MallFacilityDataObj : ApiResponseObject.BaseObj(), Serializable, Comparable<MallFacilityDataObj> {

    var facility_uuid: String? = null
    var facilityid: String? = null
    var category: String? = null
    var order: Int = 0
    var facilityOrder: String? = null //Used for ordering mall facilities

    var faciNameSc: String? = null
    var faciNameSc1: String? = null

    var faciNameTc: String? = null
    var faciNameTc1: String? = null

    var faciNameEn: String? = null
    var faciNameEn1: String? = null
    var isConcierge: String? = null
    var icon: String? = null

    var faciNameTcMap: String? = null
    var faciNameScMap: String? = null
    var faciNameEnMap: String? = null

    /**
     * Special search to check whether the string contains a word here.
     * @param search
     * @return containing return this obj, else return null.
     */
    fun containsSearchString(search: String?): MallFacilityDataObj? {
        if (TextUtils.isEmpty(search)) {
            return null
        }

        // Only faciNameEn, faciNameTc and faciNameSc are searched, never the "1" or map fields;
        // for example "atm" matches an English name "Bank ATM".
        val searchStringLower = search!!.toLowerCase()
        if (faciNameEn != null && faciNameEn!!.toLowerCase().contains(searchStringLower)) {
            return this
        }

        if (faciNameTc != null && faciNameTc!!.toLowerCase().contains(searchStringLower)) {
            return this
        }

        if (faciNameSc != null && faciNameSc!!.toLowerCase().contains(searchStringLower)) {
            return this
        }
        return null
    }

    fun getFacilityCatName(lang: String): String? {
        return if (lang.equals(LocaleHelper.LANG_EN, ignoreCase = true))
            faciNameEn
        else if (lang.equals(LocaleHelper.LANG_TC, ignoreCase = true))
            faciNameTc
        else
            faciNameSc
    }

    fun getFacilityName(lang: String): String? {
        return if (lang.equals(LocaleHelper.LANG_EN, ignoreCase = true))
            faciNameEn1
        else if (lang.equals(LocaleHelper.LANG_TC, ignoreCase = true))
            faciNameTc1
        else
            faciNameSc1
    }

    fun getFacilitySearchName(lang: String): String? {
        // Null parts are written as the text "null", so a category name "Toilet" with a null
        // facility name gives "Toilet (null)".
        return getFacilityCatName(lang) + " (" + getFacilityName(lang) + ")"
    }

    fun getFacilityFloorOnMap(lang: String): String? {
        return if (lang.equals(LocaleHelper.LANG_EN, ignoreCase = true))
            faciNameEnMap
        else if (lang.equals(LocaleHelper.LANG_TC, ignoreCase = true))
            faciNameTcMap
        else
            faciNameScMap
    }


    override fun compareTo(mMallFacilityData: MallFacilityDataObj): Int {
        var compareResult = 0
        try {
            // For facilityOrder "3" against "10" this gives -7; a null or non-numeric value on
            // either side throws, is caught, and leaves 0.
            compareResult = Integer.parseInt(facilityOrder!!) - Integer.parseInt(mMallFacilityData.facilityOrder!!)
        } catch (e: Exception) {
            //If we failed to parse the integer, the reason being the number is not int (or error) or is empty, then set compare result to 0.
        }

        if (compareResult == 0) {
            // Tie-break, also reached when facilityOrder can't be parsed; orders 2 and 5 give -3.
            compareResult = order - mMallFacilityData.order
        }

        return compareResult
    }
}
