// Stands in for the mall's HTTP API (api/{lang}/...), its web pages (webview/{lang}/...) and the rewards
// partner's member-info call: a loopback server that computes every answer from mall-data.json and the request.
package com.oblalio.mallapi

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater

/**
 * Answers, on http://127.0.0.1:<port>/ (the port is free when started):
 * - `api/{lang}/...`: every path that Configure builds, as the JSON that ApiResponseObject reads
 *   ("status" 1 = OK, 0 = failed with "errorMsg");
 * - `webview/{lang}/<page>` and `{lang}/html/popup/disclaimer.aspx`: plain HTML pages;
 * - `img/<name>.png`: a solid placeholder picture, its colour taken from the name;
 * - `splus/userInfo`: the member behind the `Authorization: bearer <token>` header, or 401;
 * - `parkingSDK/map.html?car=<plate>,<uuid>`: the parking-map page, which lists the beacons handed
 *   to its `onBeaconScanned(list)`;
 * - `admin/reset` (POST): forgets every device (for tests).
 * Query values are read as the app sends them: encoded or not, with '&' inside a value kept when
 * what follows it is not a parameter name of the API.
 */
class MallApiServer private constructor(private val data: JsonObject) {

    /** What the server keeps per device uuid. */
    private class Device {
        @Volatile var registered = false
        @Volatile var deviceModel = ""
        @Volatile var appVersion = ""
        @Volatile var osVersion = ""
        @Volatile var pushToken = ""
        @Volatile var receivePush = true
        @Volatile var carPlate = ""
        val favShops: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val favOffers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    private val devices = ConcurrentHashMap<String, Device>()
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private lateinit var server: HttpServer

    /** "http://127.0.0.1:<port>/" */
    lateinit var baseUrl: String
        private set

    private fun device(uuid: String?): Device = devices.getOrPut(uuid ?: "") { Device() }

    // ---------------------------------------------------------------- requests

    private class Req(val lang: String, val query: Map<String, String>, val form: Map<String, String>,
                      val headers: Map<String, String>) {
        fun q(k: String): String? = query[k] ?: form[k]
        val uuid: String get() = q("uuid") ?: ""
    }

    private class Res(val code: Int, val type: String, val body: ByteArray)

    private fun json(o: Any?, code: Int = 200) = Res(code, "application/json; charset=utf-8", gson.toJson(o).toByteArray())
    private fun ok(data: Any? = null, key: String = "data") =
        json(linkedMapOf<String, Any?>("status" to 1, "errorMsg" to "").also { if (data != null) it[key] = data })
    private fun fail(msg: String, code: Int = 200) = json(linkedMapOf<String, Any?>("status" to 0, "errorMsg" to msg), code)

    private fun handle(ex: HttpExchange) {
        val res = try {
            route(ex)
        } catch (e: Exception) {
            fail("Server error: ${e.message}", 500)
        }
        ex.responseHeaders.add("Content-Type", res.type)
        ex.sendResponseHeaders(res.code, if (res.body.isEmpty()) -1 else res.body.size.toLong())
        if (res.body.isNotEmpty()) ex.responseBody.use { it.write(res.body) }
        ex.close()
    }

    private fun route(ex: HttpExchange): Res {
        val seg = ex.requestURI.rawPath.trim('/').split('/').map { decode(it) }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val isForm = ex.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
        fun req(lang: String) = Req(lang, parseParams(ex.requestURI.rawQuery), if (isForm) parseParams(body) else emptyMap(), headers)

        return when {
            seg.size >= 3 && seg[0] == "api" -> api(seg.drop(2).joinToString("/"), req(langOf(seg[1])))
            seg.size >= 3 && seg[0] == "webview" -> page(seg.drop(2), req(langOf(seg[1])))
            seg.size == 4 && seg[1] == "html" && seg[3] == "disclaimer.aspx" -> page(listOf("disclaimer"), req(langOf(seg[0])))
            seg.size == 2 && seg[0] == "img" -> Res(200, "image/png", png(seg[1].removeSuffix(".png")))
            seg == listOf("splus", "userInfo") -> memberInfo(headers["authorization"])
            seg == listOf("parkingSDK", "map.html") -> parkingMap(req("en"))
            seg == listOf("admin", "reset") && ex.requestMethod == "POST" -> { devices.clear(); ok() }
            else -> Res(404, "text/plain; charset=utf-8", "Not found: ${ex.requestURI.rawPath}".toByteArray())
        }
    }

    private fun langOf(s: String) = if (s == "tc" || s == "sc") s else "en"

    private fun api(path: String, r: Req): Res = when (path) {
        "common/device" -> registerDevice(r)
        "crazyAd/List" -> ok(mapOf("crazyAdList" to arr("crazyAds").map {
            mapOf("imageUrl" to img(it.s("image")), "actionUrl" to link(it.s("action"), r.lang))
        }))
        "landing/info" -> landing(r)
        "promotion/list" -> promotionList(r)
        "promotion/detail" -> promotionDetail(r)
        "offer/list" -> ok(mapOf("categoryList" to offersByCategory(r, offers().toList())))
        "beauty/offer/list" -> ok(mapOf("offerList" to offers().filter { it.b("beauty") }.map { offerJson(it, r) }))
        "beauty/pick/list" -> ok(mapOf("pickList" to arr("beautyPicks").map {
            val shop = shop(it.s("shopId"))!!
            mapOf("shopId" to shop.s("shopId"), "shopName" to t(shop["name"], r.lang), "name" to t(it["name"], r.lang),
                "imageUrl" to img("pick-${shop.s("shopId")}"), "shareUrl" to page("shop/${shop.s("shopId")}", r.lang))
        }))
        "shop/category/list" -> shopCategories(r)
        "shop/list" -> shopList(r)
        "shop/detail" -> shopDetail(r)
        "shop/search" -> shopSearch(r)
        "favorite/shop" -> favouriteShops(r)
        "favorite/offer" -> ok(mapOf("categoryList" to offersByCategory(r, offers().filter { it.s("shopOfferId") in device(r.uuid).favOffers })))
        "shop/favorite" -> setFavourite(r, "shopId", device(r.uuid).favShops) { shop(it) != null }
        "offer/favorite" -> setFavourite(r, "shopOfferId", device(r.uuid).favOffers) { id -> offers().any { it.s("shopOfferId") == id } }
        "movie/list" -> movieList(r)
        "olympianKids/info" -> kidsInfo(r)
        "olympianKids/gift/list" -> ok(mapOf("giftList" to mapOf("status" to 0, "giftGroup" to giftGroups())))
        "stemLab/info" -> stemLab(r)
        "stemLab/activity" -> stemActivity(r)
        "carNavigation/carPlate" -> ok(carPlateData(device(r.uuid)))
        "carNavigation/regCarPlate" -> regCarPlate(r)
        "carNavigation/removeCarPlate" -> { device(r.uuid).carPlate = ""; ok() }
        "carNavigation/receiveCarPlatePush" -> receivePush(r)
        "carpark/vacancy" -> ok(mapOf("vacancyList" to arr("carParks").map { cp ->
            val parked = arr("parkedCars").count { it.s("siteId") == cp.s("siteId") }
            mapOf("siteId" to cp.s("siteId"), "numberOfHourlyVehicles" to (cp.i("capacity") - parked).toString())
        }))
        "carpark/detail" -> qrLocation(r)
        "carpark/transaction" -> transactions(r)
        "parking/hourlyRate" -> hourlyRate(r)
        "parking/offer/list" -> ok(mapOf("parkingOfferList" to arr("parkingOffers").map {
            mapOf("parkingOfferId" to it.s("parkingOfferId"), "name" to t(it["name"], r.lang),
                "imageUrl" to img("parking-offer-${it.s("parkingOfferId")}"), "trackingName" to t(it["name"], "en"))
        }))
        "parking/offer" -> {
            val o = arr("parkingOffers").find { it.s("parkingOfferId") == r.q("parkingOfferId") }
            if (o == null) fail(msg(r, "No such parking offer.", "找不到此泊車優惠。", "找不到此泊车优惠。"))
            else ok(mapOf("name" to t(o["name"], r.lang), "imageUrl" to img("parking-offer-${o.s("parkingOfferId")}"),
                "offerDetail" to t(o["offerDetail"], r.lang), "termsNConditions" to t(o["termsNConditions"], r.lang)))
        }
        "transportation/mtr" -> ok(mapOf("mapImage" to img(obj("transport").s("mtrMap"))))
        "transportation/crossBorderBus" -> ok(mapOf("mapImage" to obj("transport").getAsJsonArray("crossBorderMaps").map { img(it.asString) }))
        "taxiCamera/list" -> ok(mapOf("cameraList" to arr("taxiCameras").mapIndexed { i, c ->
            mapOf("name" to t(c["name"], r.lang), "description" to t(c["description"], r.lang),
                "imageData" to Base64.getEncoder().encodeToString(png("taxi-$i-${LocalDateTime.now().minute}")))
        }))
        else -> fail("Unknown API: $path", 404)
    }

    // ---------------------------------------------------------------- device, alerts, push

    private fun registerDevice(r: Req): Res {
        val mall = obj("mall")
        val d = device(r.uuid)
        d.registered = true
        d.deviceModel = r.q("deviceModel") ?: ""
        d.appVersion = r.q("appVersion") ?: ""
        d.osVersion = r.q("deviceOSVersion") ?: ""
        d.pushToken = r.q("pushNotificationToken") ?: ""
        if (d.appVersion.isNotEmpty() && versionLess(d.appVersion, mall.s("minAppVersion"))) {
            return fail(t(mall["forceUpdateMsg"], r.lang))
        }
        if (d.osVersion.isNotEmpty() && versionLess(d.osVersion, mall.s("minOSVersion"))) {
            val a = mall.getAsJsonObject("oldOSAlert")
            return json(mapOf("status" to 0, "errorMsg" to "", "data" to mapOf("alert" to mapOf(
                "title" to t(a["title"], r.lang), "content" to t(a["content"], r.lang),
                "buttons" to a.getAsJsonArray("buttons").map { it.asJsonObject }.map {
                    mapOf("label" to t(it["label"], r.lang), "action" to link(it.s("action"), r.lang))
                }))))
        }
        return ok(mapOf(
            "beaconList" to mall.getAsJsonArray("beacons"),
            "carPlateResponseData" to carPlateData(d),
            "beaconPushMsg" to t(mall["beaconPushMsg"], r.lang),
            "receiveCarPlatePush" to if (d.receivePush) 1 else 0))
    }

    /** "1.2" < "1.10"; text after the digits of a part is ignored. */
    private fun versionLess(a: String, b: String): Boolean {
        fun parts(v: String) = v.split('.').map { p -> p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val x = parts(a); val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c < 0
        }
        return false
    }

    private fun receivePush(r: Req): Res {
        val v = r.q("receivePush")
        if (v != "1" && v != "0") return fail("receivePush must be 1 or 0")
        device(r.uuid).receivePush = v == "1"
        return ok(mapOf("isUpdate" to true))
    }

    // ---------------------------------------------------------------- car plate and parking

    private fun normPlate(p: String?) = (p ?: "").uppercase().replace(" ", "")

    /** The device's plate, and where that car is parked when a parked car has it. */
    private fun carPlateData(d: Device): Map<String, String> {
        val car = if (d.carPlate.isEmpty()) null else arr("parkedCars").find { normPlate(it.s("carPlate")) == normPlate(d.carPlate) }
        return mapOf("carPlate" to d.carPlate, "carSpace" to (car?.s("space") ?: ""), "floor" to (car?.s("floor") ?: ""))
    }

    private fun regCarPlate(r: Req): Res {
        val plate = (r.q("carPlate") ?: "").trim().uppercase()
        if (!Regex("[A-Z0-9 ]{1,8}").matches(plate) || plate.isBlank()) {
            return fail(msg(r, "Please enter a valid car plate.", "請輸入有效的車牌號碼。", "请输入有效的车牌号码。"))
        }
        device(r.uuid).carPlate = plate
        return ok()
    }

    /** A car-space QR code reads "CP-<siteId>-<floor>-<space>". */
    private fun qrLocation(r: Req): Res {
        val parts = (r.q("qrcodeLink") ?: "").trim().split('-')
        val cp = if (parts.size == 4 && parts[0] == "CP") arr("carParks").find { it.s("siteId") == parts[1] } else null
        val valid = cp != null && cp.getAsJsonArray("spaces").any { it.asJsonObject.s("floor") == parts[2] && it.asJsonObject.s("space") == parts[3] }
        if (!valid) return fail(msg(r, "This QR code is not a car space of this mall.", "此二維碼並非本商場的車位。", "此二维码并非本商场的车位。"))
        return ok(mapOf("shopList" to mapOf(
            "exitId" to cp!!.s("exitUuid"),
            "imageUrl" to img("floor-${cp.s("floorPlanId")}"),
            "name" to "${t(cp["name"], r.lang)} ${parts[2]}-${parts[3]}")))
    }

    private fun transactions(r: Req): Res {
        val card = r.q("cardNumber") ?: ""
        val now = LocalDateTime.now().withNano(0)
        val list = if (card.isEmpty()) emptyList() else arr("parkedCars").filter { it.s("cardNumber") == card }.map {
            val mins = it.i("parkedMinutesAgo").toLong()
            val entered = now.minusMinutes(mins)
            val secs = java.time.Duration.between(entered, now).seconds
            mapOf("inDatetime" to entered.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                "duration" to mapOf("hour" to secs / 3600, "minute" to secs % 3600 / 60, "second" to secs % 60))
        }
        return ok(mapOf("transactionList" to list))
    }

    private fun hourlyRate(r: Req): Res {
        val cps = arr("carParks")
        val m = linkedMapOf<String, Any>("mapImage" to img("carpark-map"))
        for (i in 0 until 3) m["hourlyRate${i + 1}"] = cps.getOrNull(i)?.s("hourlyRate") ?: ""
        cps.getOrNull(0)?.let { m["oc1CarParkXAxis"] = it.i("mapX"); m["oc1CarParkYAxis"] = it.i("mapY"); m["oc1HourlyRate"] = it.s("hourlyRate") }
        cps.getOrNull(1)?.let {
            m["oc2CarParkXAxis"] = it.i("mapX"); m["oc2CarParkYAxis"] = it.i("mapY"); m["oc2HourlyRate"] = it.s("hourlyRate")
            m["oc2CarParkPopup"] = it.s("short")
        }
        return ok(m)
    }

    // ---------------------------------------------------------------- landing, promotions

    private fun landing(r: Req): Res {
        val l = obj("landing")
        val banner = l.getAsJsonObject("campaignBanner")
        return ok(mapOf(
            "alPromotions" to arr("promotions").filter { it.b("landing") }.map { promoItem(it, r) },
            "stemLabThumbnail" to img("stemlab-thumb"),
            "olympianKidsThumbnail" to img("kids-thumb"),
            "hideWhatsHotShop" to l.b("hideWhatsHotShop"),
            "alWhatsHotShops" to arr("shops").filter { it.b("whatsHot") }.map {
                mapOf("shopId" to it.s("shopId"), "name" to t(it["name"], r.lang), "imageUrl" to img("shop-${it.s("shopId")}-0"))
            },
            "campaignBanner" to listOf(mapOf("imageUrl" to img(banner.s("image")), "actionUrl" to link(banner.s("action"), r.lang)))))
    }

    private fun promoItem(p: JsonObject, r: Req) = mapOf("promotionId" to p.i("promotionId"), "imageUrl" to img("promo-${p.i("promotionId")}-0"),
        "name" to t(p["name"], r.lang), "trackingName" to t(p["name"], "en"))

    private fun promotionList(r: Req): Res {
        val promos = arr("promotions")
        val hot = promos.firstOrNull { it.b("whatsHot") }
        return ok(key = "promotionData", data = mapOf(
            "whatsHotPromotionDetail" to hot?.let { promoItem(it, r) },
            "promotionList" to promos.filter { it !== hot }.map { promoItem(it, r) },
            "eventList" to arr("events").map { e ->
                val dates = dates(e.getAsJsonArray("dayOffsets"))
                val place = e.getAsJsonObject("place")
                mapOf("name" to t(e["name"], r.lang), "organizer" to t(e["organizer"], r.lang),
                    "eventDate" to dateRange(dates, r.lang), "eventTime" to "${e.s("startTime")} - ${e.s("endTime")}",
                    "place" to mapOf("placeEn" to t(place["name"], "en"), "placeTc" to t(place["name"], "tc"),
                        "placeSc" to t(place["name"], "sc"), "mallNavId" to place.s("mallNavId")))
            }))
    }

    private fun promotionDetail(r: Req): Res {
        val p = arr("promotions").find { it.i("promotionId").toString() == r.q("promotionId") }
            ?: return fail(msg(r, "This promotion has ended.", "此推廣已經結束。", "此推广已经结束。"))
        val id = p.i("promotionId")
        val share = page("promotion/$id", r.lang)
        return ok(mapOf(
            "name" to t(p["name"], r.lang), "description" to t(p["description"], r.lang), "remark" to t(p["remark"], r.lang),
            "termsNConditions" to t(p["termsNConditions"], r.lang), "shareUrl" to share,
            "shareContent" to "${t(p["name"], r.lang)}\n$share",
            "place" to placeObj(p.getAsJsonObject("place"), r.lang),
            "eventDatetime" to eventDateTimes(p.getAsJsonArray("eventDatetime"), r.lang),
            "subPromotionList" to p.getAsJsonArray("subPromotions").map { it.asJsonObject }.map {
                mapOf("name" to t(it["name"], r.lang), "description" to t(it["description"], r.lang),
                    "place" to placeObj(it.getAsJsonObject("place"), r.lang),
                    "eventDatetime" to eventDateTimes(it.getAsJsonArray("eventDatetime"), r.lang))
            },
            "imageList" to (0 until p.i("images")).map { img("promo-$id-$it") }))
    }

    private fun placeObj(p: JsonObject?, lang: String) = p?.let { mapOf("placeStr" to t(it["name"], lang), "mallNavId" to it.s("mallNavId")) }

    private fun eventDateTimes(a: JsonArray, lang: String) = a.map { it.asJsonObject }.map {
        val dates = dates(it.getAsJsonArray("dayOffsets"))
        val startOnly = it.b("dateStartOnly")
        mapOf("date" to dates.map { d -> d.toString() }, "startTime" to it.s("startTime").ifEmpty { null }, "endTime" to it.s("endTime").ifEmpty { null },
            "isDateStartOnly" to startOnly,
            "dateDisplay" to if (startOnly) fmtDate(dates.first(), lang) else dateRange(dates, lang))
    }

    // ---------------------------------------------------------------- shops and offers

    private fun shop(id: String?) = arr("shops").find { it.s("shopId") == id }
    private fun offers() = arr("offers")

    private fun floorName(floorPlanId: String, lang: String): String {
        for (b in arr("buildings")) for (f in b.getAsJsonArray("floors")) {
            if (f.asJsonObject.s("id") == floorPlanId) return t(f.asJsonObject["name"], lang)
        }
        return ""
    }

    private fun shopItem(s: JsonObject, r: Req) = mapOf(
        "shopId" to s.s("shopId"), "name" to t(s["name"], r.lang), "trackingName" to t(s["name"], "en"),
        "imageUrl" to img("shop-${s.s("shopId")}-0"), "isFavorite" to (s.s("shopId") in device(r.uuid).favShops),
        "place" to mapOf("placeStr" to "${floorName(s.s("floorPlanId"), r.lang)} ${s.s("unit")}", "mallNaviUUID" to "shop-${s.s("shopId")}"))

    private fun categoryName(id: String, lang: String) = arr("shopCategories").find { it.s("id") == id }?.let { t(it["name"], lang) } ?: ""

    private fun shopCategories(r: Req): Res {
        val type = r.q("type")
        val cats = arr("shopCategories").filter { it.s("type") == type }
        if (cats.isEmpty()) return fail("Unknown shop type: $type")
        return ok(mapOf("categoryList" to cats.map {
            mapOf("shopCategoryId" to it.s("id"), "name" to t(it["name"], r.lang), "iconUrl" to img("category-${it.s("id")}"))
        }))
    }

    private fun shopList(r: Req): Res {
        val id = r.q("searchId")
        val shops = arr("shops")
        val list = when (r.q("getType")) {
            "new" -> shops.filter { it.b("isNew") }
            "category" -> if (arr("shopCategories").any { it.s("id") == id }) shops.filter { it.s("categoryId") == id }
                else return fail(msg(r, "No such category.", "找不到此類別。", "找不到此类别。"))
            "tag" -> if (arr("tags").any { it.s("id") == id }) shops.filter { s -> s.getAsJsonArray("tags").any { it.asString == id } }
                else return fail(msg(r, "No such tag.", "找不到此標籤。", "找不到此标签。"))
            else -> return fail("Unknown getType: ${r.q("getType")}")
        }
        return ok(mapOf("shopList" to list.map { shopItem(it, r) }))
    }

    private fun shopDetail(r: Req): Res {
        val s = shop(r.q("shopId")) ?: return fail(msg(r, "No such shop.", "找不到此商店。", "找不到此商店。"))
        val id = s.s("shopId")
        return ok(shopItem(s, r) + mapOf(
            "description" to t(s["description"], r.lang), "openingHour" to s.s("openingHour"), "phone" to s.s("phone"),
            "shareUrl" to page("shop/$id", r.lang),
            "imageList" to (0 until s.i("images")).map { img("shop-$id-$it") },
            "tagList" to s.getAsJsonArray("tags").map { tid -> arr("tags").first { it.s("id") == tid.asString } }
                .map { mapOf("shopTagId" to it.s("id"), "name" to t(it["name"], r.lang)) },
            "relatedShopList" to arr("shops").filter { it.s("categoryId") == s.s("categoryId") && it.s("shopId") != id }.map { shopItem(it, r) }))
    }

    private fun shopSearch(r: Req): Res {
        val word = (r.q("searchWord") ?: "").trim().lowercase()
        val list = if (word.isEmpty()) emptyList() else arr("shops").filter {
            t(it["name"], r.lang).lowercase().contains(word) || t(it["name"], "en").lowercase().contains(word)
        }
        return ok(mapOf("shopList" to list.map { shopItem(it, r) }))
    }

    private fun favouriteShops(r: Req): Res {
        val fav = arr("shops").filter { it.s("shopId") in device(r.uuid).favShops }
        return ok(mapOf("categoryList" to arr("shopCategories").mapNotNull { c ->
            val list = fav.filter { it.s("categoryId") == c.s("id") }
            if (list.isEmpty()) null else mapOf("name" to t(c["name"], r.lang), "shopList" to list.map { shopItem(it, r) })
        }))
    }

    private fun offerJson(o: JsonObject, r: Req): Map<String, Any?> {
        val id = o.s("shopOfferId")
        return mapOf("shopOfferId" to id, "name" to t(o["name"], r.lang), "description" to t(o["description"], r.lang),
            "imageUrl" to img("offer-$id"), "validTillDisplay" to fmtDate(LocalDate.now().plusDays(o.i("validDays").toLong()), r.lang),
            "termsNConditions" to t(o["termsNConditions"], r.lang), "shareUrl" to page("offer/$id", r.lang),
            "isFavorite" to (id in device(r.uuid).favOffers))
    }

    /** Offers grouped under their shop's category, in the categories' order; empty groups left out. */
    private fun offersByCategory(r: Req, list: List<JsonObject>) = arr("shopCategories").mapNotNull { c ->
        val inCat = list.filter { shop(it.s("shopId"))?.s("categoryId") == c.s("id") }
        if (inCat.isEmpty()) null else mapOf("name" to t(c["name"], r.lang), "offerList" to inCat.map { offerJson(it, r) })
    }

    private fun setFavourite(r: Req, key: String, set: MutableSet<String>, exists: (String) -> Boolean): Res {
        val id = r.q(key) ?: ""
        if (!exists(id)) return fail(msg(r, "No such item.", "找不到此項目。", "找不到此项目。"))
        when (r.q("setFavorite")) {
            "set" -> set.add(id)
            "unset" -> set.remove(id)
            else -> return fail("setFavorite must be set or unset")
        }
        return ok()
    }

    // ---------------------------------------------------------------- movies, kids club, STEM lab

    private fun movieList(r: Req): Res = ok(mapOf("movieList" to arr("movies").map { m ->
        val id = m.s("id")
        mapOf("film_detail" to mapOf(
            "id" to id, "title" to t(m["title"], r.lang), "introduction" to t(m["introduction"], r.lang),
            "trailer" to link(m.s("trailer"), r.lang), "duration" to m.s("duration"), "level" to m.s("level"),
            "image" to img("movie-$id"), "image_mini" to img("movie-$id-mini"), "trackingName" to t(m["title"], "en"),
            "cinema_list" to m.getAsJsonArray("cinemas").map { it.asJsonObject }.map { c ->
                val cinemaName = t(c["name"], r.lang)
                mapOf("cinema_id" to c.s("cinema_id"), "cinema_name" to cinemaName,
                    "film_show" to c.getAsJsonArray("shows").map { it.asJsonObject }.map { s ->
                        mapOf("id" to s.s("id"), "cinema_name" to cinemaName,
                            "show_time" to "${LocalDate.now().plusDays(s.i("dayOffset").toLong())} ${s.s("time")}",
                            "ticket_link" to page("ticket", r.lang) + "?film=$id&cinema=${c.s("cinema_id")}&show=${s.s("id")}")
                    })
            }))
    }))

    private fun kidsInfo(r: Req): Res {
        val k = obj("kidsClub")
        return ok(mapOf("banner" to img("kids-banner"), "whatIsOlympianKids" to t(k["whatIsOlympianKids"], r.lang),
            "howToJoin" to t(k["howToJoin"], r.lang), "place" to placeObj(k.getAsJsonObject("place"), r.lang)))
    }

    /** The kids club's own gift list: every language at once, dates "yyyy-MM-dd HH:mm:ss". */
    private fun giftGroups(): List<Map<String, Any?>> {
        val today = LocalDate.now()
        fun start(days: Int) = "${today.plusDays(days.toLong())} 00:00:00"
        fun end(days: Int) = "${today.plusDays(days.toLong())} 23:59:59"
        return obj("kidsClub").getAsJsonArray("giftGroups").map { it.asJsonObject }.mapIndexed { gi, g ->
            val pub = g.getAsJsonArray("publishDays")
            mapOf("category" to g.i("category"), "thumbnail" to img("gift-group-$gi"),
                "nameEn" to t(g["name"], "en"), "nameTc" to t(g["name"], "tc"), "nameSc" to t(g["name"], "sc"),
                "publishStartDate" to start(pub[0].asInt), "publishEndDate" to end(pub[1].asInt),
                "giftDetail" to g.getAsJsonArray("details").map { it.asJsonObject }.mapIndexed { di, d ->
                    val red = d.getAsJsonArray("redeemDays")
                    mapOf("category" to g.i("category"),
                        "nameEn" to t(d["name"], "en"), "nameTc" to t(d["name"], "tc"), "nameSc" to t(d["name"], "sc"),
                        "descriptionEn" to t(d["description"], "en"), "descriptionTc" to t(d["description"], "tc"),
                        "descriptionSc" to t(d["description"], "sc"),
                        "images" to img("gift-$gi-$di"), "thumbnail" to img("gift-$gi-$di-thumb"),
                        "quantity" to d.i("quantity"), "point" to d.i("point"), "submitType" to d.s("submitType"),
                        "schemaAos" to "Intent://gift/$gi-$di#Intent;schema=oblaliokids;package=com.oblalio.kids;end",
                        "redeemStartDate" to start(red[0].asInt), "redeemEndDate" to end(red[1].asInt))
                })
        }
    }

    private fun stemItem(a: JsonObject, r: Req) = mapOf(
        "stemLabActivityId" to a.s("stemLabActivityId"), "name" to t(a["name"], r.lang),
        "imageUrl" to img("stem-${a.s("stemLabActivityId")}"), "trackingName" to t(a["name"], "en"),
        "activityTime" to a.s("activityTime"), "ageMin" to a.s("ageMin"), "ageMax" to a.s("ageMax"),
        "lastestActivityDate" to dates(a.getAsJsonArray("dayOffsets")).map { it.toString() })

    private fun stemLab(r: Req): Res {
        val s = obj("stemLab")
        val acts = s.getAsJsonArray("activities").map { it.asJsonObject }
        return ok(mapOf("whatIsOCStemLab" to t(s["whatIsOCStemLab"], r.lang), "openingHour" to s.s("openingHour"),
            "banner" to img("stemlab-banner"), "place" to placeObj(s.getAsJsonObject("place"), r.lang),
            "stemLabActivityList" to acts.filter { it.b("member") }.map { stemItem(it, r) },
            "stemLabActivityGeneralList" to acts.filter { !it.b("member") }.map { stemItem(it, r) }))
    }

    private fun stemActivity(r: Req): Res {
        val s = obj("stemLab")
        val a = s.getAsJsonArray("activities").map { it.asJsonObject }.find { it.s("stemLabActivityId") == r.q("stemLabActivityId") }
            ?: return fail(msg(r, "No such activity.", "找不到此活動。", "找不到此活动。"))
        return ok(mapOf("name" to t(a["name"], r.lang),
            "activityDateDisplay" to dates(a.getAsJsonArray("dayOffsets")).joinToString(", ") { fmtDate(it, r.lang) },
            "activityDurationMin" to a.s("durationMin"), "activityTime" to a.s("activityTime"),
            "howToJoin" to t(a["howToJoin"], r.lang), "websiteUrl" to link(a.s("websiteUrl"), r.lang),
            "ageMin" to a.s("ageMin"), "ageMax" to a.s("ageMax"), "redemptionVenue" to t(a["redemptionVenue"], r.lang),
            "imageUrl" to img("stem-${a.s("stemLabActivityId")}"), "place" to placeObj(s.getAsJsonObject("place"), r.lang)))
    }

    // ---------------------------------------------------------------- rewards partner

    private fun memberInfo(auth: String?): Res {
        val token = auth?.trim()?.let { if (it.lowercase().startsWith("bearer ")) it.substring(7).trim() else null }
        val m = arr("splusMembers").find { it.s("token") == token }
            ?: return json(mapOf("error" to "invalid_token"), 401)
        return json(mapOf("userId" to m.s("userId"), "displayName" to m.s("displayName"), "userQRCode" to m.s("userQRCode"),
            "pointInfo" to mapOf("totalValidPoint" to m.i("totalValidPoint"),
                "buckets" to m.getAsJsonArray("buckets").map { b ->
                    val d = LocalDate.now().plusDays(b.asJsonObject.i("expiresInDays").toLong())
                    mapOf("expirationDate" to d.format(DateTimeFormatter.ofPattern("yyyyMMdd")) + " 23:59:59")
                })))
    }

    // ---------------------------------------------------------------- pages and pictures

    private fun page(seg: List<String>, r: Req): Res {
        val pages = obj("pages")
        val title = pages[seg[0]]?.let { t(it, r.lang) }
            ?: return Res(404, "text/html; charset=utf-8", "<html><body><h1>404</h1></body></html>".toByteArray())
        val detail = when (seg[0]) {
            "promotion" -> arr("promotions").find { it.i("promotionId").toString() == seg.getOrNull(1) }?.let { t(it["name"], r.lang) }
            "ticket" -> listOfNotNull(r.q("film")?.let { f -> arr("movies").find { it.s("id") == f }?.let { t(it["title"], r.lang) } }, r.q("show")).joinToString(" ")
            else -> seg.drop(1).joinToString("/")
        } ?: ""
        val html = "<html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>" +
            "<p>${t(obj("mall")["name"], r.lang)}</p><p>$detail</p></body></html>"
        return Res(200, "text/html; charset=utf-8", html.toByteArray())
    }

    private fun parkingMap(r: Req): Res {
        val car = (r.q("car") ?: "").split(',')
        val html = "<html><head><meta charset=\"utf-8\"><title>Parking map</title><script>" +
            "function onBeaconScanned(list){var p=document.getElementById('beacons');" +
            "list.forEach(function(b){var li=document.createElement('li');li.textContent=b.name+' '+b.minor+' '+b.rssi;p.appendChild(li);});}" +
            "</script></head><body><h1>Parking map</h1><p id=\"car\">${car.getOrElse(0) { "" }}</p>" +
            "<p id=\"device\">${car.getOrElse(1) { "" }}</p><ul id=\"beacons\"></ul></body></html>"
        return Res(200, "text/html; charset=utf-8", html.toByteArray())
    }

    /** A 32x24 PNG of one colour, worked out from the name. */
    private fun png(name: String, w: Int = 32, h: Int = 24): ByteArray {
        val hash = name.hashCode()
        val rgb = byteArrayOf((64 + (hash and 0x7f)).toByte(), (64 + (hash shr 8 and 0x7f)).toByte(), (64 + (hash shr 16 and 0x7f)).toByte())
        val raw = ByteArrayOutputStream()
        repeat(h) { raw.write(0); repeat(w) { raw.write(rgb) } }
        val def = Deflater(); def.setInput(raw.toByteArray()); def.finish()
        val z = ByteArrayOutputStream(); val buf = ByteArray(4096)
        while (!def.finished()) z.write(buf, 0, def.deflate(buf))
        val out = ByteArrayOutputStream()
        fun chunk(type: String, d: ByteArray) {
            out.write(int4(d.size)); val td = type.toByteArray() + d; out.write(td)
            val crc = CRC32(); crc.update(td); out.write(int4(crc.value.toInt()))
        }
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", int4(w) + int4(h) + byteArrayOf(8, 2, 0, 0, 0))
        chunk("IDAT", z.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun int4(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

    // ---------------------------------------------------------------- helpers

    private fun img(name: String) = "${baseUrl}img/$name.png"
    private fun page(path: String, lang: String) = "${baseUrl}webview/$lang/$path"

    /** A data link: empty stays empty, a full URL stays, a path is put on this server with {lang} filled in. */
    private fun link(s: String, lang: String) = when {
        s.isEmpty() || s.startsWith("http://") || s.startsWith("https://") -> s
        else -> baseUrl + s.replace("{lang}", lang)
    }

    private fun msg(r: Req, en: String, tc: String, sc: String) = when (r.lang) { "tc" -> tc; "sc" -> sc; else -> en }

    private fun t(e: JsonElement?, lang: String): String {
        if (e == null || e.isJsonNull) return ""
        if (e.isJsonPrimitive) return e.asString
        val o = e.asJsonObject
        return (o[lang] ?: o["en"])?.asString ?: ""
    }

    private fun obj(k: String): JsonObject = data.getAsJsonObject(k)
    private fun arr(k: String): List<JsonObject> = data.getAsJsonArray(k).map { it.asJsonObject }
    private fun JsonObject.s(k: String): String = this[k]?.takeIf { !it.isJsonNull }?.asString ?: ""
    private fun JsonObject.i(k: String): Int = this[k]?.asInt ?: 0
    private fun JsonObject.b(k: String): Boolean = this[k]?.asBoolean ?: false

    private fun dates(offsets: JsonArray): List<LocalDate> = offsets.map { LocalDate.now().plusDays(it.asLong) }

    private fun fmtDate(d: LocalDate, lang: String): String =
        if (lang == "en") d.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
        else "${d.year}年${d.monthValue}月${d.dayOfMonth}日"

    /** One date, "first - last" for consecutive days, or the dates joined by commas. */
    private fun dateRange(d: List<LocalDate>, lang: String): String = when {
        d.isEmpty() -> ""
        d.size == 1 -> fmtDate(d[0], lang)
        d.zipWithNext().all { (a, b) -> b == a.plusDays(1) } -> "${fmtDate(d.first(), lang)} - ${fmtDate(d.last(), lang)}"
        else -> d.joinToString(", ") { fmtDate(it, lang) }
    }

    private fun parseParams(s: String?): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        if (s.isNullOrEmpty()) return out
        var last: String? = null
        for (piece in s.split('&')) {
            val eq = piece.indexOf('=')
            val key = if (eq > 0) decode(piece.substring(0, eq)) else null
            if (key != null && (key in PARAM_NAMES || last == null)) {
                out[key] = piece.substring(eq + 1); last = key
            } else if (last != null) {
                out[last] = out[last] + "&" + piece   // an '&' the app left unencoded inside a value
            }
        }
        return out.mapValues { decode(it.value) }
    }

    /** Percent-decoding that keeps a '%' not followed by two hex digits as it is. */
    private fun decode(s: String): String = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (e: IllegalArgumentException) {
        URLDecoder.decode(s.replace(Regex("%(?![0-9A-Fa-f]{2})"), "%25"), "UTF-8")
    }

    companion object {
        private val PARAM_NAMES = setOf("uuid", "type", "getType", "searchId", "shopId", "searchWord", "promotionId",
            "stemLabActivityId", "parkingOfferId", "cardNumber", "qrcodeLink", "deviceModel", "appVersion",
            "pushNotificationToken", "deviceOS", "deviceOSVersion", "carPlate", "receivePush", "shopOfferId", "setFavorite",
            "film", "cinema", "show", "car")

        /** Reads mall-data.json from the class path and serves it on a free loopback port. */
        fun start(): MallApiServer {
            val text = MallApiServer::class.java.getResourceAsStream("/mall-data.json")!!.use { it.readBytes().toString(Charsets.UTF_8) }
            val s = MallApiServer(JsonParser.parseString(text).asJsonObject)
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
            http.createContext("/") { s.handle(it) }
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "mall-api").apply { isDaemon = true } }
            http.start()
            s.server = http
            s.baseUrl = "http://127.0.0.1:${http.address.port}/"
            return s
        }
    }
}
