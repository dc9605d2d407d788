/*
 * Robolectric tests run TextToSpeechPlugin against the shadow engine, and initEngine plays the
 * engine's asynchronous init callback. Each test resets the singleton and then checks how start,
 * the init result, speak, the voice settings and stop follow one another. start only creates an
 * engine, and the plug-in counts as started only after a successful init with the default language
 * available. An engine whose init arrives after stop, or finds no language, is shut down.
 * engineField reads private TextToSpeech fields to reach values the shadow does not expose.
 */
package com.norrino.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechPluginTest {
    private Context context;
    private TextToSpeechPlugin plugin;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TextToSpeechPlugin.instance = null;
        plugin = TextToSpeechPlugin.getInstance();
    }

    /** Plays the engine's part: initialisation ends with the given status. */
    private static TextToSpeech initEngine(int status) {
        // Takes the engine the plug-in created most recently and calls its own listener, as the
        // engine itself would once ready.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(status);
        return engine;
    }

    private static Object engineField(TextToSpeech engine, String name) throws Exception {
        Field field = TextToSpeech.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }

    @Test
    public void speaksOnceTheEngineIsReady() throws Exception {
        // Makes the default locale available; without it a successful init is still rejected, as
        // the next test shows.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // Before start there is no engine, so speak returns false.
        assertFalse(plugin.speak("early"));
        plugin.setPreferredEnginePackageName("com.example.tts");
        assertTrue(plugin.start(context));
        // A second start while the first engine is still initialising is refused.
        assertFalse(plugin.start(context));

        TextToSpeech engine = initEngine(TextToSpeech.SUCCESS);
        assertTrue(plugin.isStarted());
        assertFalse(plugin.start(context));
        // The preferred package reaches the engine as its requested engine.
        assertEquals("com.example.tts", engineField(engine, "mRequestedEngine"));

        plugin.setVolume(1.5f);
        // Volume is clamped per utterance: 1.5 becomes 1, and -0.2 below becomes 0.
        assertTrue(plugin.speak("hello"));
        assertEquals("hello", shadowOf(engine).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(engine).getQueueMode());
        assertEquals(1f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        plugin.setVolume(-0.2f);
        plugin.speak("quiet");
        assertEquals(0f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);

        // Rate and pitch are scaled by 100 into the engine's own params, so 1.5 gives 150 and 0.8
        // gives 80.
        plugin.setSpeechRate(1.5f);
        plugin.setPitch(0.8f);
        Bundle engineParams = (Bundle) engineField(engine, "mParams");
        assertEquals(150, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(80, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));

        plugin.stop();
        assertFalse(plugin.isStarted());
        assertTrue(shadowOf(engine).isShutdown());
    }

    @Test
    public void missingLanguageShutsTheNewEngine() {
        assertTrue(plugin.start(context));
        TextToSpeech engine = initEngine(TextToSpeech.SUCCESS);
        // No language was added, so even a successful init leaves the plug-in stopped and shuts
        // that engine down.
        assertFalse(plugin.isStarted());
        assertTrue(shadowOf(engine).isShutdown());
        // A rejected engine no longer blocks a new start.
        assertTrue(plugin.start(context));
    }

    @Test
    public void initAfterStopIsDiscarded() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        assertTrue(plugin.start(context));
        TextToSpeech pending = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // stop comes before the init callback, so the late success must be ignored and the pending
        // engine shut down.
        plugin.stop();
        initEngine(TextToSpeech.SUCCESS);
        assertFalse(plugin.isStarted());
        assertTrue(shadowOf(pending).isShutdown());

        assertTrue(plugin.start(context));
        // The discarded engine is not reused: start creates a new one.
        assertNotSame(pending, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
