package com.norrino.calendarplugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * Looks up translated strings in asset files named by language and table. Each table is loaded on
 * first use and cached. A table with no file is cached as null, so its files are not searched
 * again.
 */
@Keep
public final class Localization {
    private static final String TAG = "CalendarPlugin";

    private	Context context;

    private String activeLanguage;
    private String systemLanguage;
    
    private HashMap<String, HashMap<String, String>> tables = new HashMap<String, HashMap<String, String>>();


    @Keep
    public Localization(Context context) {
        super();
        this.context = context;
    }

    /**
     * Get translation table.
     * Data for table that is not loaded yet is automatically read from assets resources.
     *
     * @param translationTable Name of translation table, or empty string for default table.
     * @return Returns translation table.
     */
    private HashMap<String, String> getTranslations(String translationTable) {
        // The cache is keyed by table name only, so a language change after the first lookup does
        // not reload a cached table.
        if (!tables.containsKey(translationTable)) {
            HashMap<String, String> list = getTranslationsFromResources(translationTable);
            tables.put(translationTable, list);
        }

        return tables.get(translationTable);
    }

    /**
     * This function convert resource file with strings to list.
     * Search is using defined resource file fallback to pick the best available table.
     *
     * @param	translationTable Name of translation table.
     * @return	Returns list of strings for requested table or NULL if table is not found.
     */
    private HashMap<String, String> getTranslationsFromResources(String translationTable) {
        String[] files = translationFiles(translationTable);
        // Files are tried in the order translationFiles gives. The first one that opens and parses
        // wins.
        for (String translationFile : files) {
            HashMap<String, String> list = loadTranslationsFromResources(translationFile);
            if (list != null) {
                return list;
            }
        }

        return null;
    }

    /**
     * This function load resource file with strings and convert it to list.
     *
     * @param	translationFile Full name of translation file.
     * @return	Returns list of string for requested file or NULL when file is not found.
     */
    private HashMap<String, String> loadTranslationsFromResources(String translationFile) {
        AssetManager assetManager = context.getAssets();
        try {
            assetManager.list("");
            // Example: file name "en_US_main" opens the asset "en_US_main.strings".
            translationFile = translationFile + ".strings";

            InputStream inputStream = assetManager.open(translationFile);
            InputStreamReader inputReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
            final Properties properties = new Properties();
            // Properties ends a key at the first unescaped whitespace, '=' or ':', so these are
            // escaped within each line's first quoted string. A line like "Good day" = "Bonjour";
            // therefore gives key "Good day" and value "Bonjour"; with their quotes.
            BufferedReader lineReader = new BufferedReader(inputReader);
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = lineReader.readLine()) != null) {
                int keyStart = line.indexOf('"');
                int keyEnd = line.indexOf('"', keyStart + 1) + 1;
                if (keyEnd > 0) {
                    line = line.substring(0, keyStart) + line.substring(keyStart, keyEnd).replaceAll("[\\s=:]", "\\\\$0") + line.substring(keyEnd);
                }
                text.append(line).append('\n');
            }
            properties.load(new StringReader(text.toString()));
            inputReader.close();
            inputStream.close();

            //get all keys from the file
            final Enumeration<Object> keys = properties.keys();
            HashMap<String, String> list = new HashMap<>();

            // strip surrounding quotes from keys, and quotes plus trailing character from values
            while (keys.hasMoreElements()) {
                final String key = (String)keys.nextElement();
                String value = properties.getProperty(key);
                // Example: key "Hello" becomes Hello and value "Bonjour"; becomes Bonjour. A key
                // shorter than 2 characters, or a value shorter than 3, throws
                // StringIndexOutOfBoundsException, which the IOException handler does not catch.
                list.put(key.substring(1, key.length()-1), value.substring(1, value.length()-2));
            }

            return list;
        } catch (IOException e) {
            // Any IOException, including a missing asset, makes this file count as absent, so the
            // caller tries the next one.
            Log.e(TAG, "loadTranslationsFromResources.exception: " + e.getMessage());
        }

        return null;
    }

    /**
     * Passes the application context to native code.
     *
     * @param ctx Application context.
     */
    @Keep
    public native static void setApplicationContext(Context ctx);

    /**
     * Forced update selected language.
     */
    private void setDefaultLanguage() {
        activeLanguage = defaultLanguage();
    }

    /**
     * Get first two characters of language name.
     *
     * @param lang Language name.
     */
    private String shortLanguage(String lang) {
        // The input needs at least two characters. Example: "en_US" gives "en".
        return lang.substring(0, 2);
    }

    /**
     * Construct name of translation file based on input parameters.
     *
     * @param table     Translation table name.
     * @param lang      Name of language.
     * @param shortLang Flag to use short language name.
     */
    private String translationFileName(String table, String lang, boolean shortLang) {
        // Example: table "main" with lang "de_AT" gives "de_AT_main", or "de_main" in short form.
        // A null or empty table gives the bare language name.
        String res = (shortLang ? shortLanguage(lang) : lang);
        String extension = "";

        if (table != null && !table.isEmpty()) {
            extension = "_" + table;
        }

        return res + extension;
    }

    /**
     * Get default language code.
     *
     * @return	Returns default language code, lowercase characters.
     */
    @Keep
    public String defaultLanguage() {
        return "en";
    }

    /**
     * Get name of active language (system language if none is set).
     *
     * @return	Returns name of active language.
     */
    @Keep
    public String getActiveLanguage() {
        // The system language is stored on first use, so later locale changes are not picked up.
        if (activeLanguage == null || activeLanguage.isEmpty()) {
            activeLanguage = getSystemLanguage();
        }

        return activeLanguage;
    }

    /**
     * Get first two characters of active language name.
     *
     * @return	Returns short name of active language.
     */
    @Keep
    public String getActiveLanguageShort() {
        return shortLanguage(getActiveLanguage());
    }

    /**
     * Get system language as language and country joined by underscore.
     *
     * @return	Returns name of system language.
     */
    @Keep
    public String getSystemLanguage() {
        if (systemLanguage == null || systemLanguage.isEmpty()) {
            Locale locale = java.util.Locale.getDefault();
            // Example: a German locale for Austria gives "de_AT". A locale with no country gives
            // "de_".
            systemLanguage = locale.getLanguage() + "_" + locale.getCountry();
        }

        return systemLanguage;
    }

    /**
     * This function return a translation string.
     *
     * @param str			String that should be translated.
     * @return	Returns a translation string.
     */
    @Keep
    public String localize(String str) {
        return localize(str, "");
    }

    /**
     * This function return a translation string.
     *
     * @param str			String that should be translated.
     * @param translationTable	Translation table to use (empty string for "main").
     * @return	Returns a translation string.
     */
    @Keep
    public String localize(String str, String translationTable) {
        // Null and empty both map to "main", so this path never asks for a table with an empty
        // name.
        if (translationTable == null || translationTable.isEmpty()) {
            translationTable = "main";
        }

        if (getActiveLanguage().isEmpty()) {
            return str;
        }

        HashMap<String, String> translations = getTranslations(translationTable);
        if (translations == null) {
            return str;
        }

        // A missing key returns the input unchanged, so untranslated text shows as the source
        // string.
        String result = translations.get(str);

        return result != null ? result : str;
    }

    /**
     * Get list of resource files that should be used to load translation tables for this moment.
     *
     * @param table	Name of translation table to use.
     * @return	Returns array of files to check.
     */
    @Keep
    public String[] translationFiles(String table) {
        // The order sets priority: full active language, then its two-letter prefix, then "en".
        // Example for table "main" under de_AT: de_AT_main, de_main, en_main. Entries can repeat,
        // as with en_US: en_US_main, en_main, en_main.
        ArrayList<String> files = new ArrayList<String>();
        String translation;

        // translation file - full active language name
        translation = translationFileName(table, getActiveLanguage(), false);
        files.add(translation);

        // translation file - short active language name
        translation = translationFileName(table, getActiveLanguage(), true);
        files.add(translation);

        // translation file - default language
        translation = translationFileName(table, defaultLanguage(), false);
        files.add(translation);

        String[] array = new String[files.size()];
        files.toArray(array);

        return array;
    }
}
