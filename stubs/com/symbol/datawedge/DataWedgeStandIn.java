/*
 * Stand-in for the DataWedge service of a Zebra device, which can't be had here. It takes the
 * SET_CONFIG that an app sends to com.symbol.datawedge.api.ACTION, keeps the intent output's action
 * and category from the profile's INTENT plugin, answers on RESULT_ACTION when asked, and scans a
 * value by broadcasting that action with com.symbol.datawedge.data_string.
 */
package com.symbol.datawedge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public final class DataWedgeStandIn extends BroadcastReceiver {
    private static final String API = "com.symbol.datawedge.api.";
    /** A disabled DataWedge refuses every configuration. */
    public boolean enabled = true;
    private final Context context;
    private String action;
    private String category;

    private DataWedgeStandIn(Context context) {
        this.context = context;
    }

    /** Registers the stand-in in the app's context, where broadcasts to DataWedge arrive. */
    public static DataWedgeStandIn install(Context context) {
        var standIn = new DataWedgeStandIn(context.getApplicationContext());
        standIn.context.registerReceiver(standIn, new IntentFilter(API + "ACTION"),
            Context.RECEIVER_EXPORTED);
        return standIn;
    }

    @Override
    public void onReceive(Context sender, Intent intent) {
        var profile = intent.getBundleExtra(API + "SET_CONFIG");
        if (profile == null) return;
        if (enabled) {
            for (var plugin : profile.getParcelableArrayList("PLUGIN_CONFIG", Bundle.class)) {
                if (!"INTENT".equals(plugin.getString("PLUGIN_NAME"))) continue;
                var parameters = plugin.getBundle("PARAM_LIST");
                action = parameters.getString("intent_action");
                category = parameters.getString("intent_category");
            }
        }
        if (intent.hasExtra("SEND_RESULT")) {
            context.sendBroadcast(new Intent(API + "RESULT_ACTION")
                .putExtra("COMMAND_IDENTIFIER", intent.getStringExtra("COMMAND_IDENTIFIER"))
                .putExtra("RESULT", enabled ? "SUCCESS" : "FAILURE"));
        }
    }

    /** Delivers a scanned value to the configured intent output, if any. */
    public void scan(String value) {
        if (action == null) return;
        var scan = new Intent(action).putExtra("com.symbol.datawedge.data_string", value);
        if (category != null) scan.addCategory(category);
        context.sendBroadcast(scan);
    }
}
