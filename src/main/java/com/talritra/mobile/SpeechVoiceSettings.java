/*
 * Shows a dialog that picks a text-to-speech engine and voice for one language and saves both in
 * private preferences. show lists installed speech engines, preselects the saved or system default
 * engine, and builds the dialog; choosing an engine calls load, which creates a probe TextToSpeech
 * bound to that engine and, once it starts, fills the voice spinner. The dialog, probe engine,
 * probed package, voice list and ready flag are shared between the listeners, and a generation
 * counter lets callbacks from replaced probes or a closed dialog be ignored. Only one dialog
 * exists at a time, and the caller's closed callback always runs, either at once or on dismiss.
 */
package com.talritra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class SpeechVoiceSettings {
    private final Activity activity;
    private final Runnable saved;
    private final SharedPreferences preferences;
    /**
     * Non-null only while a dialog is open; a second show call returns early while it is set, and
     * the dismiss listener clears it.
     */
    private AlertDialog dialog;
    /**
     * Probe engine for probingPackage; it is reused for previews and shut down when the engine
     * changes or the dialog closes.
     */
    private TextToSpeech preview;
    /**
     * Raised by each load and each dismiss; an init callback whose captured value no longer
     * matches belongs to a stale probe and does nothing.
     */
    private int generation;
    private String probingPackage;
    /**
     * Voices shown in the spinner, in the same order, so a spinner position indexes straight into
     * this list.
     */
    private List<LocalVoicePolicy.Option> choices = Collections.emptyList();
    /**
     * True only after the current probe started and offered at least one voice; both button
     * handlers refuse to act until then.
     */
    private boolean ready;

    SpeechVoiceSettings(Activity activity, Runnable saved) {
        this.activity = activity;
        this.saved = saved;
        preferences = activity.getSharedPreferences("talritra_speech", Context.MODE_PRIVATE);
    }

    /**
     * Calls closed right away instead of opening when a dialog is already up, the activity is
     * going away, or the tag has no language part (an empty tag gives an empty language).
     */
    void show(String code, Runnable closed) {
        if (dialog != null || activity.isFinishing() || activity.isDestroyed()) {
            closed.run();
            return;
        }
        var locale = Locale.forLanguageTag(code);
        if (locale.getLanguage().isEmpty()) {
            closed.run();
            return;
        }
        // Several services from one package collapse to one entry keyed by package name, then the
        // list is sorted by display label.
        List<EngineChoice> engines = new ArrayList<>();
        for (var entry : activity.getPackageManager().queryIntentServices(
            new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)) {
            var name = entry.serviceInfo.packageName;
            if (engines.stream().noneMatch(engine -> engine.name().equals(name))) {
                engines.add(new EngineChoice(name,
                    entry.loadLabel(activity.getPackageManager()).toString()));
            }
        }
        engines.sort(Comparator.comparing(EngineChoice::label));
        // 20 dp in pixels: at density 2.0 this is 40 px horizontal and 20 px vertical padding.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        var layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        var help = new TextView(activity);
        help.setText(R.string.voice_settings_help);
        layout.addView(help);
        var engineLabel = new TextView(activity);
        engineLabel.setText(R.string.voice_engine);
        var engineChoice = new Spinner(activity);
        engineChoice.setId(View.generateViewId());
        engineLabel.setLabelFor(engineChoice.getId());
        layout.addView(engineLabel);
        layout.addView(engineChoice);
        var choiceLabel = new TextView(activity);
        choiceLabel.setText(R.string.voice_choice);
        var choice = new Spinner(activity);
        choice.setId(View.generateViewId());
        choiceLabel.setLabelFor(choice.getId());
        layout.addView(choiceLabel);
        layout.addView(choice);
        var status = new TextView(activity);
        status.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        layout.addView(status);
        var language = SpeechVoiceCatalog.languageKey(code);
        // Saved engine for this language, falling back to the system default engine setting; with
        // no match the spinner keeps position 0.
        var currentEngine = preferences.getString("engine." + language,
            Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.TTS_DEFAULT_SYNTH));
        var names = engines.stream().map(EngineChoice::label).toArray(String[]::new);
        engineChoice.setAdapter(new ArrayAdapter<String>(activity,
            android.R.layout.simple_spinner_dropdown_item, names));
        for (int i = 0; i < engines.size(); i++) {
            if (engines.get(i).name().equals(currentEngine)) {
                engineChoice.setSelection(i);
            }
        }

        // Buttons get null listeners here and real ones in the show listener, because AlertDialog
        // buttons only exist after show and a builder listener would dismiss on every click.
        var current = new AlertDialog.Builder(activity)
            .setTitle(R.string.voice_settings_title)
            .setView(layout)
            .setPositiveButton(R.string.voice_use, null)
            .setNeutralButton(R.string.voice_preview, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        dialog = current;
        // Position is out of range when no engine is installed (the spinner reports an invalid
        // position), which shows the no-engine status and disables use and preview.
        Runnable refreshEngine = () -> {
            if (dialog != current || !current.isShowing()) {
                return;
            }
            var position = engineChoice.getSelectedItemPosition();
            if (position >= 0 && position < engines.size()) {
                load(engines.get(position).name(), locale, language, current, choice, status);
            } else {
                status.setText(R.string.voice_no_engine);
                current.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                current.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            }
        };
        // Fires on the initial selection too; load then returns early when that engine is already
        // being probed.
        engineChoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshEngine.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        choice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the voice cuts off any preview of the previous one.
                stopPreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Raising generation first makes any pending init callback a no-op; the probe is shut down
        // and state reset before closed runs, so closed can safely call show again.
        current.setOnDismissListener(item -> {
            generation++;
            stopPreview();
            if (preview != null) {
                preview.shutdown();
                preview = null;
            }
            probingPackage = null;
            ready = false;
            dialog = null;
            closed.run();
        });
        current.setOnShowListener(item -> {
            current.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                var position = choice.getSelectedItemPosition();
                // Ignored while loading, when no voices exist, or with no selection.
                if (!ready || position < 0 || position >= choices.size()) {
                    return;
                }
                // Stores the probed engine package with the voice name so the two always come from
                // the same engine.
                preferences.edit()
                    .putString("engine." + language, probingPackage)
                    .putString("voice." + language, choices.get(position).name())
                    .apply();
                saved.run();
                current.dismiss();
            });
            current.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(button -> {
                var position = choice.getSelectedItemPosition();
                if (!ready || position < 0 || position >= choices.size()) {
                    return;
                }
                // Looks the voice up by name on the live probe; a missing voice, or an error from
                // setVoice or speak, shows the preview error, and QUEUE_FLUSH replaces speech
                // already playing.
                var voice = SpeechVoiceCatalog.find(preview, choices.get(position).name());
                if (voice == null || preview.setVoice(voice) == TextToSpeech.ERROR
                    || preview.speak(sample(locale), TextToSpeech.QUEUE_FLUSH, null,
                        "talritra-voice-preview") == TextToSpeech.ERROR) {
                    status.setText(R.string.voice_preview_error);
                }
            });
            // First load runs only after buttons exist, since load disables them.
            refreshEngine.run();
        });
        current.show();
    }

    private void load(String engine, Locale locale, String language, AlertDialog current,
                      Spinner choice, TextView status) {
        // Skips re-probing when the same engine is reselected and its probe still exists.
        if (engine.equals(probingPackage) && preview != null) {
            return;
        }
        // Captured request number; later loads or a dismiss make it stale.
        int request = ++generation;
        stopPreview();
        if (preview != null) {
            preview.shutdown();
        }
        probingPackage = engine;
        ready = false;
        choices = Collections.emptyList();
        // Disables input until the new probe reports back; a failed start leaves everything
        // disabled.
        choice.setEnabled(false);
        current.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        current.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        status.setText(R.string.voice_loading);
        // The init result is handled on the UI thread because it updates views and shared fields.
        preview = new TextToSpeech(activity, result -> activity.runOnUiThread(() -> {
            if (request != generation || dialog != current || !current.isShowing()) {
                return;
            }
            if (result != TextToSpeech.SUCCESS) {
                status.setText(R.string.voice_no_engine);
                return;
            }
            var defaultVoice = preview.getVoice();
            var defaultName = defaultVoice == null ? "" : defaultVoice.getName();
            // Ranking gets the engine's options, the target locale and the engine's default voice
            // name; an engine with no default voice passes an empty name.
            choices = LocalVoicePolicy.ranked(SpeechVoiceCatalog.options(preview), locale,
                defaultName);
            String[] names = new String[choices.size()];
            for (int i = 0; i < choices.size(); i++) {
                var item = choices.get(i);
                var quality = activity.getString(item.quality() >= Voice.QUALITY_HIGH
                    ? R.string.voice_quality_high : R.string.voice_quality_standard);
                // Labels are numbered from 1 with the voice locale named in French and a quality
                // tier: the first voice with quality at or above QUALITY_HIGH gets 1 and the
                // high-quality text.
                names[i] = activity.getString(R.string.voice_label, i + 1,
                    item.locale().getDisplayName(Locale.FRENCH), quality);
            }
            choice.setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_dropdown_item, names));
            // Restores the saved voice by name; if this engine lacks it, the first entry stays
            // selected.
            var selected = preferences.getString("voice." + language, "");
            for (int i = 0; i < choices.size(); i++) {
                if (choices.get(i).name().equals(selected)) {
                    choice.setSelection(i);
                }
            }
            ready = !choices.isEmpty();
            choice.setEnabled(ready);
            current.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(ready);
            current.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(ready);
            status.setText(ready ? activity.getString(R.string.voice_ready, choices.size())
                : activity.getString(R.string.voice_none));
        }), engine);
    }

    /**
     * English and Spanish have their own sample; every other language falls back to the French
     * sentence.
     */
    private static String sample(Locale locale) {
        return switch (locale.getLanguage()) {
            case "en" -> "Hello, I am your Lumora assistant. Here is a sample of this voice.";
            case "es" -> "Hola, soy su asistente Lumora. Aquí tiene un ejemplo de esta voz.";
            default -> "Bonjour, je suis votre assistant Lumora. Voici un aperçu de cette voix.";
        };
    }

    /**
     * Stops speech but keeps the probe alive for further previews.
     */
    void stopPreview() {
        if (preview != null) {
            preview.stop();
        }
    }

    /**
     * Dismissing runs the dismiss listener, which performs all cleanup and calls closed.
     */
    void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private record EngineChoice(String name, String label) {
    }
}
