package com.velvinex.tongchengservice.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Speaks texts in Chinese through Android's TextToSpeech. A text asked for before the engine is
 * ready is spoken once it is.
 */
public class TtsManager implements TextToSpeech.OnInitListener {

    private final TextToSpeech tts;
    private boolean ready;
    private String pending;

    public TtsManager(Context context) {
        tts = new TextToSpeech(context.getApplicationContext(), this);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(Locale.CHINA);
            ready = true;
            if (pending != null) {
                startSpeaking(pending);
                pending = null;
            }
        }
    }

    /** Speaks the text, cutting off whatever is being spoken. */
    public void startSpeaking(String text) {
        if (ready) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            pending = text;
        }
    }

    public void stopSpeaking() {
        pending = null;
        if (ready) {
            tts.stop();
        }
    }

    /** Releases the engine; the manager can't speak afterwards. */
    public void shutdown() {
        tts.shutdown();
    }
}
