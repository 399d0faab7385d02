/*
 * Robolectric tests of the speech bridge, driven through PageChannel. A speak message makes the
 * app build a TextToSpeech engine, and the test completes that engine's asynchronous init by hand
 * before checking the spoken text, the chosen voice and the JSON state replies. The settings test
 * works through the voices dialog, then checks the saved preferences and that the speaking engine
 * is shut down and replaced. Other tests cover refused frames, blank text, and engines that fail
 * at init or while being built.
 */
package com.talritra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.webkit.WebView;

import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeechOutputTest {
    /**
     * A speak request carries the action, an id that the replies echo, the text and a language
     * tag.
     */
    private static final String SPEAK =
        "{\"action\":\"speak\",\"id\":\"u1\",\"text\":\"Bonjour\",\"lang\":\"fr-FR\"}";
    private PageChannel page;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // Created before the activity, because the bridges register while the activity is set up.
        page = new PageChannel();
        // Both voices are offline. fr-high has the higher quality, so it should rank first.
        ShadowTextToSpeech.addVoice(new Voice("fr-standard", Locale.FRANCE, Voice.QUALITY_NORMAL,
            Voice.LATENCY_NORMAL, false, null));
        ShadowTextToSpeech.addVoice(new Voice("fr-high", Locale.FRANCE, Voice.QUALITY_VERY_HIGH,
            Voice.LATENCY_NORMAL, false, null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = MainActivityTest.webViewOf(activity);
    }

    @After
    public void close() {
        page.close();
    }

    /**
     * The first idle runs the posted work that builds the engine. Calling onInit with the chosen
     * status imitates the engine's callback, and the second idle runs whatever init posts, such as
     * speaking and replying. When several engines exist, the newest is returned.
     */
    private TextToSpeech initEngine(int status) {
        shadowOf(Looper.getMainLooper()).idle();
        var engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(status);
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    @Test
    public void speaksWithTheBestVoiceThenStops() throws Exception {
        // Both speech bridges accept messages only from the home origin.
        assertEquals(Set.of(PageChannel.ORIGIN), page.origins.get("TalritraAndroidSpeech"));
        assertEquals(Set.of(PageChannel.ORIGIN), page.origins.get("TalritraAndroidVoices"));
        page.post(webView, "TalritraAndroidSpeech", SPEAK);
        var engine = initEngine(TextToSpeech.SUCCESS);

        assertEquals("Bonjour", shadowOf(engine).getLastSpokenText());
        assertEquals("fr-high", shadowOf(engine).getCurrentVoice().getName());
        // A successful utterance gives exactly two replies: start with the voice used, then end.
        assertEquals(2, page.replies.size());
        var started = new JSONObject(page.replies.get(0));
        assertEquals("u1", started.getString("id"));
        assertEquals("start", started.getString("state"));
        assertEquals("fr-high", started.getJSONObject("voice").getString("name"));
        assertEquals("fr-FR", started.getJSONObject("voice").getString("language"));
        assertEquals("end", new JSONObject(page.replies.get(1)).getString("state"));

        // Stop reuses the existing engine and needs no further init.
        page.post(webView, "TalritraAndroidSpeech", "{\"action\":\"stop\"}");
        assertTrue(shadowOf(engine).isStopped());
    }

    @Test
    public void voiceSettingsSaveTheChoiceAndRenewTheEngine() throws Exception {
        var service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.tts";
        service.nonLocalizedLabel = "Moteur";
        // Registers one speech service so the settings dialog has an engine to list and save.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), service);
        page.post(webView, "TalritraAndroidSpeech", SPEAK);
        var speaking = initEngine(TextToSpeech.SUCCESS);

        page.post(webView, "TalritraAndroidVoices", "{\"action\":\"open\",\"lang\":\"fr-FR\"}");
        // Opening the voices dialog builds a second engine, whose init is completed here.
        initEngine(TextToSpeech.SUCCESS);
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Child 4 of the dialog's layout is the voice spinner, so this index depends on the layout
        // order.
        var choice = (Spinner) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(4);
        assertEquals(2, choice.getCount());
        assertEquals("1. français (France) (haute qualité)", choice.getItemAtPosition(0));
        // Picks the second entry, fr-standard, then confirms the dialog.
        choice.setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        var saved = activity.getSharedPreferences("talritra_speech", Context.MODE_PRIVATE);
        // The keys end with the language alone, fr, not the country.
        assertEquals("com.example.tts", saved.getString("engine.fr", null));
        assertEquals("fr-standard", saved.getString("voice.fr", null));
        assertEquals("{\"state\":\"closed\"}", page.replies.get(page.replies.size() - 1));
        // Saving shuts down the engine that was speaking, so the next speak must build a new one.
        assertTrue(shadowOf(speaking).isShutdown());

        page.post(webView, "TalritraAndroidSpeech", SPEAK);
        var renewed = initEngine(TextToSpeech.SUCCESS);
        assertNotSame(speaking, renewed);
        // The saved voice overrides the ranking, which would otherwise pick fr-high.
        assertEquals("fr-standard", shadowOf(renewed).getCurrentVoice().getName());
    }

    @Test
    public void speakRefusesForeignFramesAndEmptyText() {
        page.post(webView, "TalritraAndroidSpeech", SPEAK, "https://other.example", true);
        page.post(webView, "TalritraAndroidSpeech", SPEAK, PageChannel.ORIGIN, false);
        page.post(webView, "TalritraAndroidSpeech",
            "{\"action\":\"speak\",\"id\":\"u1\",\"text\":\" \",\"lang\":\"fr-FR\"}");
        // A foreign origin, a subframe and whitespace-only text are all refused before any engine
        // is built.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void failedEngineInitReportsUnavailable() throws Exception {
        page.post(webView, "TalritraAndroidSpeech", SPEAK);
        // An ERROR status yields an error reply with reason unavailable, and the engine is shut
        // down.
        var engine = initEngine(TextToSpeech.ERROR);
        var reply = new JSONObject(page.replies.get(0));
        assertEquals("error", reply.getString("state"));
        assertEquals("unavailable", reply.getString("error"));
        assertTrue(shadowOf(engine).isShutdown());
    }

    /** A device with no speech engine: the engine reports failure while it is being built. */
    @Implements(TextToSpeech.class)
    public static class NoEngine extends ShadowTextToSpeech {
        @RealObject
        private TextToSpeech engine;

        @Implementation
        @Override
        protected int initTts() {
            // Bypasses the shadow and runs the framework's own initTts, which finds no engine and
            // fails inside the constructor.
            return Shadow.directlyOn(engine, TextToSpeech.class, "initTts");
        }
    }

    @Test
    @Config(shadows = NoEngine.class)
    public void engineFailingWhileBuiltReportsUnavailable() throws Exception {
        page.post(webView, "TalritraAndroidSpeech", SPEAK);
        // No initEngine here: the failure happens during construction, so idling alone delivers
        // the reply.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error", new JSONObject(page.replies.get(0)).getString("state"));
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }
}
