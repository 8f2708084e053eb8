/*
 * Holds fixed build settings for one mall: feature switches, car park site codes and positions,
 * and endpoints built from a domain. The domain and member-info URLs read JVM system properties
 * first and fall back to built-in defaults. getPrivacyURL combines that domain with the current
 * API language.
 */
package com.oblalio.android

class MallConfigure {
    companion object{
        val mallName : Configure.Mall = Configure.Mall.CW

        val Layout_show_OCKids = false

        val Layout_Transport_CrossBorderBus = false
        val Layout_Transport_taxiCam = false

        val Layout_Landing_showOCPlus = false

        val Layout_show_OCStemLab  = false
        val Layout_show_beauty = false
        var Layout_show_movie = true
            private set

        /**
         * carParkNum counts the filled site codes; site 3 and carpark3 stay empty while it is 2.
         */
        var isHardCodedParkingImage : Boolean = true
            private set
        var carParkNum : Int = 2
            private set
        var carParkSite1 : String = "CTW1"
            private set
        var carParkSite2 : String = "CTW2"
            private set
        var carParkSite3 : String = ""
            private set

        /**
         * For an API language of tc this yields the domain plus webview/tc/privacyPolicy; any
         * value other than tc or en selects sc.
         */
        fun getPrivacyURL(): String{
            return getDomain()+"webview/"+ (if (LocaleHelper.LANG_TC.equals(AppConstants.getCurrAPILanguage(), ignoreCase = true))
                "tc"
            else if (LocaleHelper.LANG_EN.equals(AppConstants.getCurrAPILanguage(), ignoreCase = true))
                "en"
            else
                "sc") +"/privacyPolicy"
        }

        fun getDomain() : String{
            return System.getProperty("mall.api.domain", "https://apigw.mall-portal.example/")
        }

        fun getWebviewDomain(): String{
            return getDomain()+"webview/"
        }
        val carpark1 = arrayOf("22.3698799", "114.1132843")
        val carpark2 = arrayOf("22.367906", "114.114904")
        val carpark3 = arrayOf("", "")


        fun getSPlusMemberInfoApi() = System.getProperty("splus.api.url", "https://appgw.rewards-partner.example/app_gateway/api/v1/external/oc/userInfo")
    }
}
