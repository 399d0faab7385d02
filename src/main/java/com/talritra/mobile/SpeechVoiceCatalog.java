/*
 * Converts a TextToSpeech engine's voices into LocalVoicePolicy options and looks voices up again
 * by name. languageKey reduces a language tag to the language code used in preference keys.
 */
package com.talritra.mobile;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class SpeechVoiceCatalog {
    static List<LocalVoicePolicy.Option> options(TextToSpeech engine) {
        List<LocalVoicePolicy.Option> result = new ArrayList<>();
        Set<Voice> voices = engine.getVoices();
        // A null voice set gives an empty list, so select returns null.
        if (voices == null) return result;
        for (Voice voice : voices) {
            // A voice counts as installed unless its features include the not-installed flag. Null
            // features are treated as installed.
            boolean installed = voice.getFeatures() == null
                || !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
            result.add(new LocalVoicePolicy.Option(
                voice.getName(),
                voice.getLocale(),
                voice.getQuality(),
                voice.getLatency(),
                voice.isNetworkConnectionRequired(),
                installed
            ));
        }
        return result;
    }

    static Voice find(TextToSpeech engine, String wanted) {
        Set<Voice> voices = engine.getVoices();
        if (voices == null) return null;
        // Returns the first voice whose name equals the wanted one exactly, or null if none does.
        for (Voice voice : voices) if (voice.getName().equals(wanted)) return voice;
        return null;
    }

    static String languageKey(String language) {
        // For example "fr-FR" gives "fr", so fr-FR and fr-CA share one preference key.
        return Locale.forLanguageTag(language).getLanguage();
    }

    private SpeechVoiceCatalog() {}
}
