/*
 * Connects a hardware barcode scanner service to the page in a WebView through a web message
 * listener, set up only when the scanner package is enabled and the WebView supports such
 * listeners. A "start" message from the page's main frame registers a broadcast receiver and sends
 * a configuration broadcast creating a scan profile that delivers barcodes to this app as intents;
 * "stop" unregisters it. The page receives "ready" once a success result or a first scan arrives,
 * "code:" plus each barcode, or "error" on failure or after six seconds without confirmation. The
 * reply proxy, receiver, command identifier and configured flag are shared by the message handler,
 * the receiver and the timeout.
 */
package com.talritra.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

final class ZebraScanner {
    private static final String BRIDGE = "TalritraAndroidZebra";
    private static final String DATAWEDGE = "com.symbol.datawedge";
    private static final String API = "com.symbol.datawedge.api.";
    private static final String RESULT = API + "RESULT_ACTION";
    private static final String DATA = DATAWEDGE + ".data_string";
    private static final String PROFILE = "Talritra Article Scan";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final WebView view;
    private JavaScriptReplyProxy reply;
    private BroadcastReceiver receiver;
    /**
     * Runs when no success result arrives in time, reporting an error and tearing down.
     */
    private final Runnable timeout = this::suspend;
    private String command;
    /**
     * Once set it stays set for this object, so later starts report ready at once instead of
     * waiting for a result.
     */
    private boolean configured;

    ZebraScanner(Activity activity, WebView view) {
        this.activity = activity;
        this.view = view;
        if (!isAvailable() || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }
        WebViewCompat.addWebMessageListener(view, BRIDGE, Collections.singleton("https://app.lumora.example"),
            (browser, message, origin, mainFrame, source) -> {
                // Drops messages from subframes, non-internal origins, or when the current page or
                // activity cannot take replies.
                if (!mainFrame || !MainActivity.isInternal(origin) || !canDeliver()) {
                    return;
                }
                var request = message.getData();
                if ("start".equals(request)) {
                    start(source);
                } else if ("stop".equals(request)) {
                    stop();
                }
            });
    }

    private boolean isAvailable() {
        try {
            return activity.getPackageManager().getApplicationInfo(DATAWEDGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException unavailable) {
            return false;
        }
    }

    private boolean canDeliver() {
        var url = view.getUrl();
        return !activity.isFinishing() && !activity.isDestroyed() && url != null
            && MainActivity.isInternal(Uri.parse(url));
    }

    /**
     * Stops any earlier session first, so only one receiver and one reply target exist at a time.
     */
    private void start(JavaScriptReplyProxy source) {
        stop();
        reply = source;
        try {
            var action = scanAction();
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (reply == null || command == null || !canDeliver()) {
                        return;
                    }
                    if (RESULT.equals(intent.getAction())) {
                        // Only the result for this start's command identifier counts; results for
                        // other commands are ignored.
                        if (!command.equals(intent.getStringExtra("COMMAND_IDENTIFIER"))) {
                            return;
                        }
                        if ("SUCCESS".equals(intent.getStringExtra("RESULT"))) {
                            ready();
                        } else {
                            suspend();
                        }
                    } else if (action.equals(intent.getAction())) {
                        var value = intent.getStringExtra(DATA);
                        // Null, blank, or over-512-character payloads are dropped silently; a
                        // 600-character scan never reaches the page.
                        if (value == null || value.trim().isEmpty() || value.length() > 512) {
                            return;
                        }
                        // A delivered scan proves the profile works even if the result broadcast
                        // never came.
                        if (!configured) {
                            ready();
                        }
                        send("code:" + value);
                    }
                }
            };
            var filter = new IntentFilter(action);
            filter.addAction(RESULT);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Android 13 and later require an explicit export flag; it is exported because the
            // broadcasts come from the scanner's package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
            command = UUID.randomUUID().toString();
            var setup = new Intent(API + "ACTION").setPackage(DATAWEDGE);
            setup.putExtra(API + "SET_CONFIG", profile(action));
            // Asks for a result broadcast tagged with this command identifier, which the receiver
            // matches.
            setup.putExtra("SEND_RESULT", "LAST_RESULT");
            setup.putExtra("COMMAND_IDENTIFIER", command);
            activity.sendBroadcast(setup);
            if (configured) {
                ready();
            } else {
                handler.postDelayed(timeout, 6_000);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException | RuntimeException error) {
            suspend();
        }
    }

    private void ready() {
        configured = true;
        handler.removeCallbacks(timeout);
        send("ready");
    }

    /**
     * Error is sent only while a page session exists, then the session ends.
     */
    void suspend() {
        if (reply != null) {
            send("error");
        }
        stop();
    }

    /**
     * Safe to call repeatedly; the command identifier and configured flag are left as they are.
     */
    void stop() {
        handler.removeCallbacks(timeout);
        reply = null;
        if (receiver != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // The receiver may already be unregistered.
            }
            receiver = null;
        }
    }

    /**
     * A stale reply proxy throws IllegalStateException, which ends the session instead of
     * crashing.
     */
    private void send(String message) {
        if (reply == null || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }
        try {
            reply.postMessage(message);
        } catch (IllegalStateException obsolete) {
            stop();
        }
    }

    /**
     * The action is generated once and persisted, because the profile is created only if absent
     * and keeps the action it was first given.
     */
    private String scanAction() {
        var preferences = activity.getSharedPreferences("talritra_scanner", Context.MODE_PRIVATE);
        var existing = preferences.getString("action", null);
        if (existing != null) {
            return existing;
        }
        var generated = activity.getPackageName() + ".SCAN." + UUID.randomUUID();
        preferences.edit().putString("action", generated).apply();
        return generated;
    }

    /**
     * Builds the nested configuration: a named enabled profile bound to this activity, five
     * decoders on, keystroke output off, and intent output with the stored action and default
     * category aimed at this package and its signature.
     */
    private Bundle profile(String action) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        var application = new Bundle();
        application.putString("PACKAGE_NAME", activity.getPackageName());
        application.putStringArray("ACTIVITY_LIST", new String[]{activity.getClass().getName()});
        var barcode = new Bundle();
        barcode.putString("scanner_input_enabled", "true");
        for (var decoder : new String[]{"qrcode", "code128", "ean13", "ean8", "upca"}) {
            barcode.putString("decoder_" + decoder, "true");
        }
        var disabledKeyboard = new Bundle();
        disabledKeyboard.putString("keystroke_output_enabled", "false");
        var component = new Bundle();
        component.putString("PACKAGE_NAME", activity.getPackageName());
        component.putString("SIGNATURE", appSignature());
        var intentOutput = new Bundle();
        intentOutput.putString("intent_output_enabled", "true");
        intentOutput.putString("intent_action", action);
        intentOutput.putString("intent_category", Intent.CATEGORY_DEFAULT);
        intentOutput.putString("intent_delivery", "2");
        var components = new ArrayList<Bundle>();
        components.add(component);
        intentOutput.putParcelableArrayList("intent_component_info", components);
        var profile = new Bundle();
        profile.putString("PROFILE_NAME", PROFILE);
        profile.putString("PROFILE_ENABLED", "true");
        profile.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");
        profile.putParcelableArray("APP_LIST", new Bundle[]{application});
        var plugins = new ArrayList<Bundle>();
        plugins.add(plugin("BARCODE", barcode));
        plugins.add(plugin("KEYSTROKE", disabledKeyboard));
        plugins.add(plugin("INTENT", intentOutput));
        profile.putParcelableArrayList("PLUGIN_CONFIG", plugins);
        return profile;
    }

    /**
     * RESET_CONFIG is false so only the listed parameters are set.
     */
    private static Bundle plugin(String name, Bundle parameters) {
        var value = new Bundle();
        value.putString("PLUGIN_NAME", name);
        value.putString("RESET_CONFIG", "false");
        value.putBundle("PARAM_LIST", parameters);
        return value;
    }

    /**
     * Uppercase hex SHA-1 of the first signing certificate, two characters per byte with no
     * separators: 20 bytes give 40 characters, and byte -1 masks to 255 and prints as FF.
     */
    private String appSignature() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        var packages = activity.getPackageManager();
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = packages.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
        } else {
            signatures = packages.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNATURES).signatures;
        }
        var digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
        var builder = new StringBuilder(digest.length * 2);
        for (var value : digest) {
            builder.append(String.format(Locale.ROOT, "%02X", value & 0xFF));
        }
        return builder.toString();
    }
}
