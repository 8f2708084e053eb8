/*
 * Chooses the app language once, stores it in default shared preferences, and applies it to a
 * Context. setLocale is the entry point: it reads the stored code, or derives one from the device
 * locale and stores it, maps the code to a Locale, and hands that to updateResourcesLegacy.
 * Callers must use the Context it returns, because that is the one carrying the new configuration.
 */
package com.oblalio.android

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager
import java.util.Locale

class LocaleHelper {

    companion object{
        /**
         * Preference key that holds one of the LANG_ codes below.
         */
        private val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"
        val LANG_EN = "en"
        val LANG_TC = "tc"
        val LANG_SC = "sc"

        /**
         * On Lollipop and later the Builder adds the Hant script, so the tag becomes zh-Hant-TW;
         * older releases get plain zh_TW.
         */
        fun getChineseTCLocale(): Locale{
            var tc = Locale("zh", "TW")
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                tc = Locale.Builder().setLanguage("zh").setRegion("TW").setScript("Hant").build()
            }
            return tc
        }
        fun getChineseSCLocale(): Locale{
            var sc = Locale("zh", "CN")
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                sc = Locale.Builder().setLanguage("zh").setRegion("CN").setScript("Hans").build()
            }
            return sc
        }

        fun setLocale(context: Context): Context {
            // Passing null as the default makes null mean that no language has been stored yet.
            var lang = getPersistedLanguage(context, null)
            if(lang == null){
                lang = Locale.getDefault()?.language
                // Only the script subtag is checked: a device tag such as zh-Hans-CN gives sc and
                // zh-Hant-HK gives tc, while a tag with neither script, plain zh-CN included,
                // gives en.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    val localeTag = Locale.getDefault().toLanguageTag()
                    if (localeTag.contains("Hans")) {
                        lang = LANG_SC
                    } else if (localeTag.contains("Hant")) {
                        lang = LANG_TC
                    } else {
                        lang = LANG_EN
                    }
                }else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (!LANG_EN.equals(lang, ignoreCase = true)) {
                        lang = if ("cn".equals(Locale.getDefault().country, ignoreCase = true)) {
                            LANG_SC
                        } else {
                            LANG_TC
                        }
                    }
                }
                // Once this code is stored, later calls skip detection and keep returning the same
                // choice even if the device locale changes.
                persistLanguage(context, lang!!)
            }
            // Any stored value other than sc or tc, including en or an unknown code, falls back to
            // English.
            var locale = Locale("en")
            if (lang != null) {
                when(lang){
                    LANG_SC -> locale = getChineseSCLocale()
                    LANG_TC -> locale = getChineseTCLocale()
                }
            }

            return updateResourcesLegacy(context, locale)
        }

        /**
         * Also sets the JVM-wide default locale, so Locale.getDefault elsewhere follows the app's
         * choice.
         */
        fun updateResourcesLegacy(context: Context, locale: Locale): Context{
            Locale.setDefault(locale)

            var resources: Resources = context.resources

            var configuration: Configuration = resources.configuration

            // The copy leaves the Resources' own configuration object unedited; the
            // pre-JELLY_BEAN_MR1 path then applies the copy explicitly.
            var configurationNC: Configuration = Configuration(configuration)
            configurationNC.locale = locale

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configurationNC.setLayoutDirection(locale)
            }

            var c2 = context
            // From API 17 the original context is left alone and a new one is returned; before
            // that, the shared Resources are updated in place and the same context comes back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                c2 = context.createConfigurationContext(configurationNC)
            } else {
                resources.updateConfiguration(configurationNC, resources.displayMetrics)
            }

            return c2
        }

        /**
         * Returns defaultLanguage when the key is absent.
         */
        fun getPersistedLanguage(context: Context, defaultLanguage: String?): String? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString(SELECTED_LANGUAGE, defaultLanguage)
        }

        /**
         * apply writes to disk in the background but updates the in-memory value at once, so an
         * immediate getPersistedLanguage sees the new code.
         */
        fun persistLanguage(context: Context, language: String) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            preferences.edit()
                .putString(SELECTED_LANGUAGE, language)
                .apply()
        }
    }
}
