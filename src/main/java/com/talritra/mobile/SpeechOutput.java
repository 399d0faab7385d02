/*
 * Connects a web page to an Android TextToSpeech engine through two web message listeners. One
 * opens the voice settings dialog. The other takes speak and stop requests. A speak request
 * records the utterance id, text, language and reply proxy. It then either builds an engine, whose
 * init callback speaks the pending request, or speaks at once if the engine is ready. Progress
 * events go back to the page as JSON keyed by id, and only for the current id. engineGeneration
 * lets callbacks from a replaced or released engine be dropped.
 */
package com.talritra.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

final class SpeechOutput {
    private final Activity activity;
    private final WebView webView;
    private final SpeechVoiceSettings voiceSettings;
    /**
     * Proxy of the page that sent the latest speak request. stop clears it, so late events have
     * nowhere to go.
     */
    private JavaScriptReplyProxy reply;
    private TextToSpeech engine;
    private boolean ready;
    /**
     * Id of the utterance in progress; emit drops events carrying any other id.
     */
    private String currentId;
    private String currentText;
    private String currentLanguage;
    /**
     * Cache of the voice chosen for voiceLanguage. Selection is redone only when the requested
     * language tag changes.
     */
    private Voice selectedVoice;
    private String voiceLanguage;
    /**
     * Engine package read from preferences when the engine was built. Null makes TextToSpeech use
     * the system default engine.
     */
    private String activeEngine;
    /**
     * Incremented on every build and release. The init callback compares it with the value it
     * captured.
     */
    private int engineGeneration;

    private volatile boolean destroyed;

    SpeechOutput(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // resetEngine is handed to the settings object as a callback.
        voiceSettings = new SpeechVoiceSettings(activity, this::resetEngine);
        // Without listener support no bridge is registered. stop, suspend and destroy still work.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(
            webView,
            "TalritraAndroidVoices",
            Collections.singleton("https://app.lumora.example"),
            (view, message, origin, main, proxy) -> {
                String page = view.getUrl();
                // Requests are accepted only from the main frame, when both the origin and the
                // current page URL pass isInternal and the activity is alive.
                if (destroyed || !main || !MainActivity.isInternal(origin) || page == null
                        || !MainActivity.isInternal(Uri.parse(page)) || activity.isFinishing()
                        || activity.isDestroyed()) return;
                try {
                    String body = message.getData();
                    if (body == null || body.length() > 1024) return;
                    JSONObject request = new JSONObject(body);
                    String language = request.optString("lang", "fr-FR");
                    // Only the "open" action is handled. The language defaults to fr-FR, and tags
                    // longer than 35 characters are ignored.
                    if (!"open".equals(request.optString("action")) || language.length() > 35) return;
                    stop();
                    // On close the page is told {"state":"closed"}. An IllegalStateException from
                    // a proxy that can no longer be used is ignored.
                    voiceSettings.show(language, () -> {
                        if (!destroyed && WebViewFeature.isFeatureSupported(
                                WebViewFeature.WEB_MESSAGE_LISTENER)
                        ) {
                            try {
                                proxy.postMessage("{\"state\":\"closed\"}");
                            } catch (IllegalStateException ignored) {
                            }
                        }
                    });
                } catch (JSONException ignored) {}
            }
        );
        WebViewCompat.addWebMessageListener(
            webView,
            "TalritraAndroidSpeech",
            Collections.singleton("https://app.lumora.example"),
            (view, message, origin, main, proxy) -> {
                String page = view.getUrl();
                if (destroyed || !main || !MainActivity.isInternal(origin) || page == null
                        || !MainActivity.isInternal(Uri.parse(page)) || activity.isFinishing()
                        || activity.isDestroyed()) return;
                try {
                    String body = message.getData();
                    if (body == null || body.length() > 5000) return;
                    JSONObject request = new JSONObject(body);
                    if ("stop".equals(request.optString("action"))) {
                        stop();
                        return;
                    }
                    String id = request.optString("id");
                    String text = request.optString("text");
                    // The id must be 1 to 80 characters. The text must not be blank and must fit
                    // within the engine's maximum input length.
                    if (!"speak".equals(request.optString("action")) || id.isEmpty()
                            || id.length() > 80 || text.trim().isEmpty()
                            || text.length() > TextToSpeech.getMaxSpeechInputLength()
                    ) return;
                    // Clears the previous utterance first, so its late events no longer match
                    // currentId.
                    stop();
                    currentId = id;
                    currentText = text;
                    currentLanguage = request.optString("lang", "fr-FR");
                    reply = proxy;
                    SharedPreferences preferences = activity.getSharedPreferences(
                        "talritra_speech",
                        Context.MODE_PRIVATE
                    );
                    // The engine preference is stored per language code, for example "engine.fr"
                    // for fr-FR.
                    String engineName = preferences.getString(
                        "engine." + SpeechVoiceCatalog.languageKey(currentLanguage),
                        null
                    );
                    // If the engine exists but is not ready, nothing is done here. The pending
                    // init callback speaks currentId when it finishes.
                    if (engine != null && !Objects.equals(activeEngine, engineName)) {
                        releaseEngine();
                    }
                    if (engine == null) {
                        initialize();
                    } else if (ready) {
                        speak();
                    }
                } catch (JSONException | IllegalStateException ignored) {
                    stop();
                }
            }
        );
    }

    private void initialize() {
        int generation = ++engineGeneration;
        SharedPreferences preferences = activity.getSharedPreferences(
            "talritra_speech",
            Context.MODE_PRIVATE
        );
        activeEngine = preferences.getString(
            "engine." + SpeechVoiceCatalog.languageKey(currentLanguage),
            null
        );
        // Posted rather than run at once: an engine that fails while it is built calls back before
        // engine is assigned.
        engine = new TextToSpeech(activity, status -> webView.post(() -> {
            // A callback from an engine that was released or replaced carries an old generation
            // and is ignored.
            if (destroyed || activity.isDestroyed() || generation != engineGeneration) return;
            ready = status == TextToSpeech.SUCCESS;
            // On failure the pending utterance gets an error and the engine is discarded. The next
            // speak request then builds a new one.
            if (!ready) {
                emit(currentId, "error");
                engine.shutdown();
                engine = null;
                return;
            }
            engine.setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            );
            // Progress callbacks are moved to the UI thread with runOnUiThread before they touch
            // state.
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String id) {
                    activity.runOnUiThread(() -> emit(id, "start"));
                }

                @Override
                public void onDone(String id) {
                    activity.runOnUiThread(() -> emit(id, "end"));
                }

                @Override
                public void onError(String id) {
                    activity.runOnUiThread(() -> emit(id, "error"));
                }
            });
            // Speaks only if a request is still pending. A stop in the meantime leaves currentId
            // null.
            if (currentId != null) speak();
        }), activeEngine);
    }

    private void speak() {
        Locale requested = Locale.forLanguageTag(currentLanguage);
        if (!currentLanguage.equals(voiceLanguage)) {
            // The engine's current voice serves as the default for ranking. The saved voice is
            // keyed by language code, for example "voice.fr".
            Voice systemDefault = engine.getVoice();
            String defaultVoiceName = systemDefault == null ? "" : systemDefault.getName();
            SharedPreferences preferences = activity.getSharedPreferences(
                "talritra_speech",
                Context.MODE_PRIVATE
            );
            String savedVoice = preferences.getString(
                "voice." + requested.getLanguage(),
                ""
            );
            LocalVoicePolicy.Option selected = LocalVoicePolicy.select(
                SpeechVoiceCatalog.options(engine),
                requested,
                savedVoice,
                defaultVoiceName
            );
            Voice candidate = selected == null
                ? null
                : SpeechVoiceCatalog.find(engine, selected.name());
            // If no voice matched or setVoice failed, an error is reported. voiceLanguage stays
            // unchanged, so the next request tries selection again.
            if (candidate == null || engine.setVoice(candidate) == TextToSpeech.ERROR) {
                emit(currentId, "error");
                return;
            }
            selectedVoice = candidate;
            voiceLanguage = currentLanguage;
        }
        // QUEUE_FLUSH drops anything still queued, and the utterance is tagged with currentId so
        // its events can be matched.
        if (engine.speak(currentText, TextToSpeech.QUEUE_FLUSH, null, currentId) == TextToSpeech.ERROR) {
            emit(currentId, "error");
        }
    }

    private void emit(String id, String state) {
        // After stop, currentId is null, so no event reaches the page until the next speak
        // request.
        if (destroyed || id == null || !id.equals(currentId) || reply == null
            || activity.isDestroyed()
            || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) return;
        try {
            JSONObject message = new JSONObject().put("id", id).put("state", state);
            if ("error".equals(state)) message.put("error", "unavailable");
            // The chosen voice's name, language tag, quality and network flag are attached to
            // every event once a voice has been set.
            if (selectedVoice != null) {
                message.put("voice", new JSONObject()
                    .put("name", selectedVoice.getName())
                    .put("language", selectedVoice.getLocale().toLanguageTag())
                    .put("quality", selectedVoice.getQuality())
                    .put("network_required", selectedVoice.isNetworkConnectionRequired()));
            }
            reply.postMessage(message.toString());
        } catch (JSONException | IllegalStateException ignored) {
            // If posting fails, the request is abandoned.
            stop();
        }
    }

    /**
     * Clears the pending request before halting playback, so events raised by engine.stop are
     * dropped by emit.
     */
    void stop() {
        currentId = null;
        currentText = null;
        reply = null;
        if (engine != null) engine.stop();
        voiceSettings.stopPreview();
    }

    private void releaseEngine() {
        // Bumping the generation invalidates any init callback still pending. The voice cache is
        // cleared so a new engine selects again.
        engineGeneration++;
        if (engine != null) {
            engine.shutdown();
            engine = null;
        }
        ready = false;
        selectedVoice = null;
        voiceLanguage = null;
    }

    /**
     * Stops, then discards the engine; the next speak request builds a fresh one.
     */
    private void resetEngine() {
        stop();
        releaseEngine();
    }

    /**
     * Also closes the settings dialog, but keeps the engine for later use.
     */
    void suspend() {
        stop();
        voiceSettings.close();
    }

    void destroy() {
        // Set first so that callbacks arriving during teardown return early.
        destroyed = true;
        suspend();
        releaseEngine();
    }
}
