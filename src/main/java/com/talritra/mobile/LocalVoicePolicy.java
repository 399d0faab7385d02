/*
 * Picks a speech voice from candidate descriptions without touching any engine. ranked keeps only
 * installed, offline options in the requested language and orders them, and select takes the saved
 * voice name if it survived that filter, otherwise the top-ranked option, or null when nothing
 * matched.
 */
package com.talritra.mobile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class LocalVoicePolicy {
    record Option(
        String name,
        Locale locale,
        int quality,
        int latency,
        boolean networkRequired,
        boolean installed
    ) {}

    static List<Option> ranked(Collection<Option> available, Locale language, String defaultVoice) {
        List<Option> matches = new ArrayList<>();
        // A locale with no language code matches nothing, so the list comes back empty and select
        // returns null.
        if (language.getLanguage().isEmpty()) return matches;
        for (Option candidate : available) {
            if (!candidate.installed() || candidate.networkRequired()) continue;
            if (language.getLanguage().equals(candidate.locale().getLanguage())) matches.add(candidate);
        }
        // Order: exact country match first, then higher quality, then the default voice (false
        // sorts before true), then lower latency, then name. For fr-FR, an fr-FR voice of quality
        // 300 outranks an fr-CA voice of quality 500.
        matches.sort(Comparator
            .comparingInt((Option candidate) -> countryMatch(candidate, language)).reversed()
            .thenComparing(Comparator.comparingInt(Option::quality).reversed())
            .thenComparing(candidate -> !candidate.name().equals(defaultVoice))
            .thenComparingInt(Option::latency)
            .thenComparing(Option::name));
        return matches;
    }

    static Option select(
        Collection<Option> available,
        Locale language,
        String savedVoice,
        String defaultVoice
    ) {
        List<Option> matches = ranked(available, language, defaultVoice);
        // A saved name only wins if it passed the filter in ranked, so a saved voice that needs
        // the network is skipped.
        for (Option match : matches) if (match.name().equals(savedVoice)) return match;
        return matches.isEmpty() ? null : matches.get(0);
    }

    private static int countryMatch(Option candidate, Locale language) {
        return !language.getCountry().isEmpty() && language.getCountry().equals(candidate.locale().getCountry()) ? 1 : 0;
    }

    private LocalVoicePolicy() {}
}
