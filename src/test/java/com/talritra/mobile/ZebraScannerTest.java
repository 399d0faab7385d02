/*
 * Robolectric tests of the scanner bridge against the DataWedgeStandIn receiver. Each test builds
 * the activity with or without the scanner service package installed, then posts start and stop
 * through PageChannel and checks the page's replies. The receiver takes the app's configuration
 * broadcast and sends scans to the configured action, so the tests expect ready, then code:
 * messages, an error when no answer comes or the configuration fails, and nothing after stop or
 * when the reply channel throws.
 */
package com.talritra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.symbol.datawedge.DataWedgeStandIn;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ZebraScannerTest {
    private static final String BRIDGE = "TalritraAndroidZebra";
    /**
     * A field initializer, so the channel exists before the activity is built in each test.
     */
    private final PageChannel page = new PageChannel();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void signApp() {
        var packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        var own = packages.getInternalMutablePackageInfo("com.talritra.mobile");
        own.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        // Gives the app's own package info one signing signature before any activity is built.
        shadowOf(own.signingInfo).setSignatures(new Signature[] { new Signature("0a1b2c") });
    }

    @After
    public void close() {
        page.close();
    }

    private void launch(boolean dataWedge) {
        if (dataWedge) {
            var info = new PackageInfo();
            info.packageName = "com.symbol.datawedge";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.enabled = true;
            // Installs an enabled package under the scanner service's name. Only with it does the
            // app register the scanner bridge, as withoutDataWedgeNoBridgeIsRegistered shows.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = MainActivityTest.webViewOf(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scansReachThePageUntilStopped() {
        launch(true);
        assertEquals(Set.of(PageChannel.ORIGIN), page.origins.get(BRIDGE));
        // Registered after launch in the application context, where the app's configuration
        // broadcasts arrive.
        var dataWedge = DataWedgeStandIn.install(activity);
        page.post(webView, BRIDGE, "start");
        idle();
        dataWedge.scan("A-100");
        dataWedge.scan("  ");
        dataWedge.scan("B-200");
        idle();
        page.post(webView, BRIDGE, "stop");
        dataWedge.scan("C-300");
        idle();
        // ready follows the confirmed configuration. The blank scan is dropped, and C-300, sent
        // after stop, never reaches the page.
        assertEquals(List.of("ready", "code:A-100", "code:B-200"), page.replies);
    }

    @Test
    public void withoutDataWedgeNoBridgeIsRegistered() {
        launch(false);
        assertTrue(page.listeners.containsKey("TalritraAndroidSpeech"));
        assertFalse(page.listeners.containsKey(BRIDGE));
    }

    @Test
    public void noAnswerOrAFailedResultGivesError() {
        launch(true);
        page.post(webView, BRIDGE, "start");
        // No receiver is installed, so no result arrives, and the bridge replies error within the
        // six simulated seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of("error"), page.replies);

        // A disabled receiver answers FAILURE, which gives a second error.
        DataWedgeStandIn.install(activity).enabled = false;
        page.post(webView, BRIDGE, "start");
        idle();
        assertEquals(List.of("error", "error"), page.replies);
    }

    @Test
    public void scanBeforeConfirmationOnAClosedChannelIsDropped() {
        launch(true);
        page.post(webView, BRIDGE, "start");
        // From now on every reply throws, as a closed channel would. The test expects nothing
        // recorded and no exception escaping idle.
        doThrow(new IllegalStateException()).when(page.proxy).postMessage(anyString());
        // Reads the broadcast action the app saved and sends a scan directly, before any
        // configuration was confirmed.
        var action = activity.getSharedPreferences("talritra_scanner", Context.MODE_PRIVATE)
            .getString("action", null);
        activity.sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.symbol.datawedge.data_string", "A-100"));
        idle();
        assertTrue(page.replies.isEmpty());
    }
}
