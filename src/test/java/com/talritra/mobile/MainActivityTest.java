/*
 * Robolectric tests that the activity loads its home page, resolves its string and colour
 * resources, and treats only the home origin as internal. webViewOf is shared with the other tests
 * to reach the activity's WebView.
 */
package com.talritra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheHomePageWithItsResources() {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow records the URL of the last loadUrl call.
        assertEquals(MainActivity.HOME, shadowOf(webViewOf(activity)).getLastLoadedUrl());
        assertEquals("Talritra", activity.getString(R.string.app_name));
        assertEquals(0xFF138A8A, activity.getColor(R.color.talritra_teal));
    }

    @Test
    public void onlyTheHomeOriginIsInternal() {
        assertTrue(MainActivity.isInternal(Uri.parse("https://app.lumora.example")));
        // Each URI here fails one check: the scheme, the host, then the port.
        assertFalse(MainActivity.isInternal(Uri.parse("http://app.lumora.example")));
        assertFalse(MainActivity.isInternal(Uri.parse("https://other.example")));
        assertFalse(MainActivity.isInternal(Uri.parse("https://app.lumora.example:8443")));
    }

    static WebView webViewOf(MainActivity activity) {
        // The WebView is the only child of the content frame, because onCreate hands it to
        // setContentView.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
