/*
 * Mocks WebViewFeature and WebViewCompat statically, so every feature reports as supported and
 * each addWebMessageListener call is captured by bridge name together with its allowed origins.
 * post invokes the captured listener as if the page had sent a message, and the mocked reply proxy
 * appends each message the app posts to replies. Static mocks belong to the creating thread and
 * must be closed, so tests create the channel before building the activity and close it
 * afterwards.
 */
package com.talritra.mobile;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mockito.MockedStatic;

/**
 * The page's side of the WebView message channel, which Robolectric's WebView lacks: captures
 * the listeners the app registers, posts the page's messages and records the app's replies.
 */
final class PageChannel implements AutoCloseable {
    /**
     * No trailing slash: an origin is only scheme and host.
     */
    static final String ORIGIN = "https://app.lumora.example";
    final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
    final Map<String, Set<String>> origins = new HashMap<>();
    final List<String> replies = new ArrayList<>();
    private final MockedStatic<WebViewFeature> feature = mockStatic(WebViewFeature.class);
    private final MockedStatic<WebViewCompat> compat = mockStatic(WebViewCompat.class);
    final JavaScriptReplyProxy proxy = mock(JavaScriptReplyProxy.class);

    @SuppressWarnings("unchecked")
    PageChannel() {
        feature.when(() -> WebViewFeature.isFeatureSupported(anyString())).thenReturn(true);
        compat.when(() -> WebViewCompat.addWebMessageListener(any(), any(), any(), any()))
            .thenAnswer(call -> {
                // Argument 1 is the bridge name, 2 its origin rules and 3 the listener. A second
                // registration under the same name replaces the first.
                listeners.put(call.getArgument(1), call.getArgument(3));
                origins.put(call.getArgument(1), call.getArgument(2));
                return null;
            });
        // postMessage is void, so the boolean returned by add is discarded.
        doAnswer(call -> replies.add(call.getArgument(0))).when(proxy).postMessage(anyString());
    }

    void post(WebView view, String bridge, String data) {
        // The default message comes from the home origin and the main frame.
        post(view, bridge, data, ORIGIN, true);
    }

    void post(WebView view, String bridge, String data, String origin, boolean mainFrame) {
        // Fails with a NullPointerException if the app registered no listener under that bridge
        // name.
        listeners.get(bridge).onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin),
            mainFrame, proxy);
    }

    @Override
    public void close() {
        // Releases both static mocks. Leaving one open makes the next mockStatic of the same class
        // on this thread fail.
        feature.close();
        compat.close();
    }
}
