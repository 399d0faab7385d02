/*
 * Hosts the web app in a single WebView built in onCreate, hands that view to the speech and
 * scanner helpers, and routes Activity callbacks to the helpers. The chrome client passes
 * file-chooser requests to the upload helper. The view client recreates the activity when the
 * renderer dies, telling the upload helper first. Activity and permission results go to the upload
 * helper, onPause suspends speech and scanner, and onDestroy shuts every helper down before
 * destroying the WebView.
 */
package com.talritra.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/** Shows the web app in one WebView and joins the native bridges to it. */
public final class MainActivity extends Activity {
    /**
     * Loaded once at start and parsed into ORIGIN, the reference isInternal compares against.
     */
    static final String HOME = "https://app.lumora.example/";
    private static final Uri ORIGIN = Uri.parse(HOME);

    private WebView webView;
    private UploadChooser uploads;
    private SpeechOutput speech;
    private ZebraScanner scanner;

    /** True for the web app's own origin only: https, its host, and no other port. */
    static boolean isInternal(Uri uri) {
        // Scheme and host must match exactly. A port of -1 means the URI gives none, and 443 is
        // the https default, so an explicit :443 still counts while :8443 fails.
        return ORIGIN.getScheme().equals(uri.getScheme()) && ORIGIN.getHost().equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The WebView must exist before the speech and scanner helpers, which take it in their
        // constructors.
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        setContentView(webView);
        uploads = new UploadChooser(this);
        speech = new SpeechOutput(this, webView);
        scanner = new ZebraScanner(this, webView);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // The helper's answer goes back to WebView as is. The tests show it is false for a
                // second request while one is still pending, which tells WebView this callback
                // will not be used.
                return uploads.open(callback, params);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The upload helper hears of the crash before recreate replaces the activity.
                uploads.rendererGone();
                Toast.makeText(MainActivity.this, R.string.renderer_error, Toast.LENGTH_LONG).show();
                recreate();
                // Returning true tells WebView the crash was handled, so the app process is not
                // killed. recreate then builds a fresh activity and WebView, because the dead one
                // can't be reused.
                return true;
            }
        });
        webView.loadUrl(HOME);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded; the helper decides which request codes are its own.
        uploads.onResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        uploads.onPermissionResult(requestCode);
    }

    @Override
    protected void onPause() {
        // Speech and scanner stop work before the activity loses focus.
        speech.suspend();
        scanner.suspend();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        speech.destroy();
        scanner.stop();
        uploads.cancel();
        // The WebView is destroyed last, after the helpers that hold it have stopped.
        webView.destroy();
        super.onDestroy();
    }
}
