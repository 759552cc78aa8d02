/*
 * Locale and text helpers: resources read as another locale would see them, and text with accents
 * stripped.
 */
package com.brisalio.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.text.Normalizer;
import java.util.Locale;

public class Util {
    public static Resources getLocalizedResources(Context context, Locale locale) {
        // Copying the configuration leaves the context's own resources untouched; only the new
        // context carries the locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources();
    }

    /**
     * "Élève" gives "Eleve": the text is decomposed and its combining marks dropped.
     */
    public static String removeAccents(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
