/*
 * Checks that LocalVoicePolicy keeps only installed, offline voices of the requested language,
 * ranks them, and that select takes the top of that ranking or returns null when none remain.
 */
package com.talritra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class LocalVoicePolicyTest {
    /**
     * Arguments follow Option's constructor order: name, locale, quality, latency, network,
     * installed.
     */
    private static LocalVoicePolicy.Option voice(String name, Locale locale, int quality,
                                                 int latency, boolean network, boolean installed) {
        return new LocalVoicePolicy.Option(name, locale, quality, latency, network, installed);
    }

    private static List<String> names(List<LocalVoicePolicy.Option> options) {
        return options.stream().map(LocalVoicePolicy.Option::name).toList();
    }

    @Test
    public void ranksByCountryQualityDefaultLatencyThenName() {
        var ranked = LocalVoicePolicy.ranked(List.of(
            voice("canada", Locale.CANADA_FRENCH, 500, 100, false, true),
            voice("b-slow", Locale.FRANCE, 300, 400, false, true),
            voice("a-slow", Locale.FRANCE, 300, 400, false, true),
            voice("fast", Locale.FRANCE, 300, 100, false, true),
            voice("default", Locale.FRANCE, 300, 500, false, true),
            voice("high", Locale.FRANCE, 400, 500, false, true)
        ), Locale.FRANCE, "default");
        // canada is last despite quality 500 because its country is not FRANCE. high leads on
        // quality 400. Among the 300s, default wins by matching the default name, fast comes next
        // on latency 100, and a-slow precedes b-slow by name.
        assertEquals(List.of("high", "default", "fast", "a-slow", "b-slow", "canada"), names(ranked));
    }

    @Test
    public void keepsOnlyInstalledOfflineVoicesOfTheLanguage() {
        var voices = List.of(
            voice("network", Locale.FRANCE, 500, 100, true, true),
            voice("missing", Locale.FRANCE, 500, 100, false, false),
            voice("english", Locale.UK, 500, 100, false, true),
            voice("local", Locale.FRANCE, 300, 100, false, true));
        // Locale.FRENCH has no country, yet the fr-FR voice passes, so only the language must
        // match. Locale.ROOT has an empty language and matches nothing.
        assertEquals(List.of("local"), names(LocalVoicePolicy.ranked(voices, Locale.FRENCH, "")));
        assertTrue(LocalVoicePolicy.ranked(voices, Locale.ROOT, "").isEmpty());
        // The preferred name network belongs to a voice filtered out for using the network, so
        // select falls back to the top-ranked local voice.
        assertEquals("local", LocalVoicePolicy.select(voices, Locale.FRANCE, "network", "").name());
        assertNull(LocalVoicePolicy.select(voices, Locale.GERMANY, "", ""));
    }
}
