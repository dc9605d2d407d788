/*
 * Checks how Localization derives its full and short language from the default locale, and which
 * translation table answers each lookup. The locale is set before the Localization is constructed,
 * and it is restored after every test.
 */
package com.norrino.calendarplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {
    /**
     * Captured when the test instance is created, before the test changes the locale; restoring it
     * keeps other tests in the same JVM on the original locale.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void tablesFallBackFromFullLanguageToShortToEnglish() {
        Locale.setDefault(new Locale("de", "AT"));
        Localization localization = new Localization(RuntimeEnvironment.getApplication());

        assertEquals("de_AT", localization.getSystemLanguage());
        assertEquals("de_AT", localization.getActiveLanguage());
        assertEquals("de", localization.getActiveLanguageShort());
        // For table "sky" under de_AT, the files are tried from the full language to the short one
        // and then to English.
        assertArrayEquals(new String[]{"de_AT_sky", "de_sky", "en_sky"}, localization.translationFiles("sky"));

        assertEquals("Servus", localization.localize("Hello"));
        // The full language's table wins whole: its missing keys are not looked up elsewhere.
        assertEquals("Moon", localization.localize("Moon", "main"));
        assertEquals("Stern", localization.localize("Star", "sky"));
        assertEquals("Vollmond", localization.localize("Full Moon", "sky"));
        assertEquals("Start", localization.localize("Open", "menu"));
        // For a table name with no file in any language, the key itself comes back.
        assertEquals("Open", localization.localize("Open", "nothing"));
    }
}
