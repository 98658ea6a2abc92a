package org.fenmetor.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The app's language: one of its languages chosen in the "settings" preferences under "language", else
 * the system language when the app has it, else English. Screens and services wrap their context so
 * their resources use it.
 */
public final class LocaleHelper {
    /** The app's languages, the same codes as the city names in cities.tsv. */
    private static final List<String> LANGUAGES = Arrays.asList("en", "ar", "ur", "fa", "id", "ms", "tr", "fr", "de");

    private LocaleHelper() {
    }

    public static Collection<String> getSupportedLanguages() {
        return LANGUAGES;
    }

    public static String getCurrentLanguage(Context ctx) {
        String chosen = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", null);
        if (chosen != null && LANGUAGES.contains(chosen)) {
            return chosen;
        }
        String system = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        // Android still reports Indonesian under its old code "in".
        if (system.equals("in")) {
            system = "id";
        }
        return LANGUAGES.contains(system) ? system : "en";
    }

    /** Stores tag as the app's language and applies it to this process. */
    public static void setAppLanguage(Context ctx, String tag) {
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("language", tag).apply();
        Locale.setDefault(Locale.forLanguageTag(tag));
    }

    /** ctx with its resources in the app's language. */
    public static Context wrapContext(Context ctx) {
        Configuration config = new Configuration(ctx.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(getCurrentLanguage(ctx)));
        return ctx.createConfigurationContext(config);
    }
}
