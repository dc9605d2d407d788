/*
 * Wraps one Android TextToSpeech engine behind a lazily created shared instance, so callers can
 * start it, speak text and tune pitch, rate and volume. start creates the engine asynchronously.
 * The init callback stores the engine in _tts only once the default-locale language is accepted,
 * so speak and the setters reach a live engine only after that point. Pitch and rate set earlier
 * are kept in fields and pushed to the engine when init succeeds, while volume is sent with each
 * utterance. stop tears the engine down and also cancels a start still in progress.
 */
package com.norrino.common;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class TextToSpeechPlugin
{
    static TextToSpeechPlugin instance;

    private TextToSpeech _tts;
    /**
     * True between start and the engine's init callback; it blocks a second start and lets stop
     * cancel a pending init.
     */
    private boolean _isStarting = false;
    /**
     * -1 leaves the engine's own default rate in place, since onInit only applies a positive rate.
     */
    private float _speechRate = -1;
    private float _pitch = 1;
    private float _volume = 1;
    private String _preferredEnginePackageName = null;

    private TextToSpeechPlugin() {
    }

    public static TextToSpeechPlugin getInstance()
    {
        if (instance == null) {
            instance = new TextToSpeechPlugin();
        }

        return instance;
    }

    @Override
    protected void finalize() throws Throwable
    {
        stop();
        super.finalize();
    }

    private void speakGE21(String str)
    {
        Bundle params=new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, _volume);
        // Volume travels with each utterance rather than being set on the engine, so setVolume
        // affects the next speak call; QUEUE_FLUSH drops anything still being spoken.
        _tts.speak(str, TextToSpeech.QUEUE_FLUSH, params, null);
    }

    @SuppressWarnings("deprecation")
    private void speakLT21(String str)
    {
        HashMap<String, String> params=new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Float.toString(_volume));
        _tts.speak(str, TextToSpeech.QUEUE_FLUSH, params);
    }

    public float getPitch()
    {
        return _pitch;
    }

    public float getSpeechRate()
    {
        return _speechRate;
    }

    public float getVolume()
    {
        return _volume;
    }

    public boolean isStarted()
    {
        return _tts != null;
    }

    public void setPitch(float pitch)
    {
        _pitch = pitch;
        if(_tts != null){
            _tts.setPitch(_pitch);
        }
    }

    /**
     * Only start reads this, so a change affects the next engine created, not a running one.
     */
    public void setPreferredEnginePackageName(String value)
    {
        if(value == null){
            _preferredEnginePackageName = null;
        }else{
            _preferredEnginePackageName = value;
        }
    }

    public void setSpeechRate(float speechRate)
    {
        // Negative rates are clamped to 0, e.g. -0.5 stores 0; a live engine gets the value at
        // once, otherwise onInit applies it later if it is positive.
        _speechRate = Math.max(0f,speechRate);
        if(_tts != null){
            _tts.setSpeechRate(_speechRate);
        }
    }

    public void setVolume(float volume)
    {
        // Clamped into 0..1, e.g. 1.7 becomes 1 and -2 becomes 0; only speak reads it.
        _volume = Math.max(0f, Math.min(1f, volume));
    }

    public boolean speak(String input)
    {
        boolean isOk = false;

        // Returns false while no engine exists, including while init is still pending; true means
        // the text was handed to the engine, not that it was spoken.
        if (_tts != null)
        {
            speakGE21(input);

            isOk = true;
        }

        return isOk;
    }

    /**
     * Returns true only when it begins creating a new engine, and false if an engine exists or one
     * is pending; true does not mean success, since init finishes later in the listener, so poll
     * isStarted for that.
     */
    public boolean start(Context context)
    {
        boolean isOk = false;

        if ((_tts == null) && !_isStarting)
        {
            _isStarting = true;
            // The listener needs the engine it belongs to, but that reference exists only after
            // the constructor returns, so it is passed through this one-slot array that the
            // anonymous class can read.
            final TextToSpeech[] speechHolder = new TextToSpeech[1];
            TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener() {

                public void onInit(int status)
                {
                    Log.d("Vito", "TextToSpeechPlugin.TextToSpeech.OnInitListener.onInit: status: " + (status == TextToSpeech.SUCCESS));
                    TextToSpeech tempTTS = speechHolder[0];

                    if (status == TextToSpeech.SUCCESS)
                    {
                        // _isStarting is false here when stop ran before init finished, and the
                        // new engine is then shut down instead of kept.
                        if (_isStarting)
                        {
                            try
                            {
                                int iResult = tempTTS.setLanguage(Locale.getDefault());
                                Log.d("Vito", "TextToSpeechPlugin.TextToSpeech.OnInitListener.onInit: setLanguage: " + iResult);
                                boolean isError = (iResult == TextToSpeech.LANG_MISSING_DATA) || (iResult == TextToSpeech.LANG_NOT_SUPPORTED);

                                if (isError)
                                {
                                    tempTTS.stop();
                                    tempTTS.shutdown();
                                }
                                else
                                {
                                    // Assigned only after the language check, so isStarted stays
                                    // false for an engine that cannot speak the default locale.
                                    _tts = tempTTS;

                                    // Set speech rate
                                    if (_speechRate > 0) {
                                        _tts.setSpeechRate(_speechRate);
                                    }

                                    _tts.setPitch(_pitch);
                                }
                            }
                            catch (Exception ex)
                            {
                                Log.e("Vito", ex.getStackTrace() + " " + ex.getMessage());
                            }

                        }
                        else
                        {
                            tempTTS.stop();
                            tempTTS.shutdown();
                        }
                    }
                    // A failed engine is shut down too. It is still null when it failed within
                    // its constructor.
                    else if (tempTTS != null)
                    {
                        tempTTS.shutdown();
                    }
                    // Cleared on every outcome so a later start can try again after a failure.
                    _isStarting = false;
                }
            };

            if(_preferredEnginePackageName != null){
                speechHolder[0] = new TextToSpeech(context, onInitListener, _preferredEnginePackageName);
            }else{
                speechHolder[0] = new TextToSpeech(context, onInitListener);
            }

            isOk = true;
        }

        return isOk;
    }

    public void stop()
    {
    	// Clearing the flag first makes a pending onInit discard its engine.
    	_isStarting = false;
        if (_tts != null)
        {
            _tts.stop();
    		_tts.shutdown();
    		_tts = null;
        }
    }
}
