/*
 * Keeps a language code in the default shared preferences under one key and applies it as the JVM
 * default locale and as a context's configuration. applyLanguage stores the code and then applies
 * it, while applyStoredLanguage only reads and applies it. Both substitute the system language
 * when nothing is stored. Callers must use the returned context, because on newer API levels the
 * new locale exists only in that new context.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Helper class to set/get the app locale
 */
public class LocaleHelper {

    /**
     * Applies the language stored in the preferences
     */
    public static Context applyStoredLanguage(Context context) {
        String lang = getStoredLanguage(context);
        return updateLocale(context, lang);
    }

    /**
     * Saves the locale to the preferences and updates it
     */
    static Context applyLanguage(Context context, String lang) {
        storeLanguage(context, lang);
        // The empty string is still stored, so later reads keep following the system language
        // rather than a fixed one.
        if (TextUtils.isEmpty(lang)) {
            lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        return updateLocale(context, lang);
    }

    /**
     * The locale the user picked, as stored ("es_MX", "de"); "" when the device language is used.
     */
    public static String getLocale(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "callcontrol.language_key", "");
    }

    public static String getStoredLanguage(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "callcontrol.language_key", "");
        if (TextUtils.isEmpty(lang)) {
            lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        return lang;
    }

    @SuppressLint("ApplySharedPref")
    private static void storeLanguage(Context context, String lang) {
        // commit writes synchronously, so a read of the key straight afterwards sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                "callcontrol.language_key", lang).commit();
    }

    private static Context updateLocale(Context context, String lang) {
        String[] locales = TextUtils.split(lang, "_");
        String loc = locales[0];
        // "es_MX" gives language es and country MX, while "de" takes its country from the default
        // locale as it was before setDefault below.
        String country = locales.length > 1 ? locales[1] : Locale.getDefault().getCountry().toUpperCase();
        Locale l = new Locale(loc, country);
        Locale.setDefault(l);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        // On API 17 and up this returns a new context carrying the copied configuration; older
        // versions overwrite the shared resources' configuration and return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(l);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = l;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        return context;
    }
}
