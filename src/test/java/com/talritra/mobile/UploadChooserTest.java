/*
 * Robolectric tests of the upload flow. Each test opens the file chooser through the activity's
 * WebChromeClient with hand-built params, answers the started activity through ShadowActivity, and
 * checks the Uri arrays that reach the page callback. They cover picking several documents,
 * mapping accept types to picker intents, the chooser's camera entry, the camera permission with
 * its fallback when refused, and the refusal of a second open request and of disallowed URIs.
 */
package com.talritra.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UploadChooserTest {
    /**
     * content URIs that a picker may return and that the page receives.
     */
    private static final Uri FIRST = Uri.parse("content://documents/1");
    private static final Uri SECOND = Uri.parse("content://documents/2");
    /**
     * Each callback invocation appends its array. A null entry means the page was told nothing was
     * chosen.
     */
    private final List<Uri[]> page = new ArrayList<>();
    private MainActivity activity;
    private ShadowActivity shadow;
    private WebView webView;

    @Before
    public void start() throws Exception {
        // FileProvider caches its roots statically, and each test has its own cache folder.
        var roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
        webView = MainActivityTest.webViewOf(activity);
    }

    /**
     * Only mode, accept types and capture carry values. Title, filename hint and createIntent all
     * return null.
     */
    private boolean open(int mode, boolean capture, String... types) {
        var params = new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // page::add serves as the ValueCallback, and the boolean says whether the request was
        // accepted.
        return shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page::add, params);
    }

    private void installCamera() {
        var camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Makes an image-capture activity resolvable, so the app offers the camera. Without it,
        // the picker intents are plain document pickers.
        shadowOf(activity.getPackageManager())
            .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Answers the next started activity with the given result. */
    private Intent answer(int resultCode, Intent data) {
        // Removes the next activity started for a result from the queue and delivers the result
        // through the activity's onActivityResult.
        var started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    private void takePhoto() throws Exception {
        // The capture intent must carry EXTRA_OUTPUT, a Uri from the app's photo provider. The
        // test writes three bytes to the matching file under upload-photos in the cache folder,
        // then answers RESULT_OK with no data.
        var capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.talritra.mobile.uploadphotos", photo.getAuthority());
        Files.write(new File(activity.getCacheDir(), "upload-photos/" + photo.getLastPathSegment())
            .toPath(), new byte[] { 1, 2, 3 });
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { photo }, page.get(0));
    }

    @Test
    public void picksSeveralDocumentsForThePage() {
        assertTrue(open(FileChooserParams.MODE_OPEN_MULTIPLE, false, "application/pdf"));
        var picked = new Intent();
        // Multiple picks arrive as ClipData items, here FIRST and then SECOND, and the page gets
        // them in that order.
        picked.setClipData(new ClipData("documents", new String[] { "application/pdf" },
            new ClipData.Item(FIRST)));
        picked.getClipData().addItem(new ClipData.Item(SECOND));
        answer(Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] { FIRST, SECOND }, page.get(0));
    }

    @Test
    public void mapsAcceptedTypesToThePicker() {
        // One comma-separated string: .PDF maps to application/pdf regardless of case, and the
        // space after the comma is trimmed.
        open(FileChooserParams.MODE_OPEN_MULTIPLE, false, ".PDF, image/png");
        // Each open is answered with a cancel, so the following open is not refused as a second
        // request.
        var documents = answer(Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.getAction());
        assertEquals("*/*", documents.getType());
        assertArrayEquals(new String[] { "application/pdf", "image/png" },
            documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(documents.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // With a single type, that type is set directly and multiple selection is off.
        open(FileChooserParams.MODE_OPEN, false, "image/png");
        documents = answer(Activity.RESULT_CANCELED, null);
        assertEquals("image/png", documents.getType());
        assertFalse(documents.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));

        installCamera();
        open(FileChooserParams.MODE_OPEN, false, "image/png", "image/jpeg");
        var chooser = answer(Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.upload_source),
            chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        var entries = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(UploadPhotoChoiceActivity.class.getName(),
            ((Intent) entries[0]).getComponent().getClassName());
    }

    @Test
    public void cameraEntryOfTheChooserTakesAPhoto() throws Exception {
        installCamera();
        // The permission is granted beforehand, so choosing the camera entry, which answers with
        // SELECTED, goes straight to the capture intent.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open(FileChooserParams.MODE_OPEN, false, "image/*");
        answer(UploadPhotoChoiceActivity.SELECTED, null);
        takePhoto();
    }

    @Test
    public void captureAsksForTheCameraAndFallsBackToFilesWhenRefused() throws Exception {
        installCamera();
        // Capture is requested without the camera permission, so the app asks for it first.
        open(FileChooserParams.MODE_OPEN, true, "image/jpeg");
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // The denial is routed through the activity to the helper. The fallback picker is titled
        // upload_camera_unavailable, and cancelling it gives the page null.
        activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
            new String[] { Manifest.permission.CAMERA },
            new int[] { PackageManager.PERMISSION_DENIED });
        var fallback = answer(Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.upload_camera_unavailable),
            fallback.getCharSequenceExtra(Intent.EXTRA_TITLE));
        assertNull(page.get(0));

        // Cleared so that takePhoto's page.get(0) belongs to this second request.
        page.clear();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open(FileChooserParams.MODE_OPEN, true, "image/jpeg");
        takePhoto();
    }

    @Test
    public void refusesSecondRequestsAndForeignUris() {
        open(FileChooserParams.MODE_OPEN, false, "application/pdf");
        // The second open returns false while the first is pending, and its callback is never
        // called.
        assertFalse(open(FileChooserParams.MODE_OPEN, false, "application/pdf"));
        var picked = new Intent();
        picked.setClipData(new ClipData("documents", new String[] { "*/*" },
            new ClipData.Item(Uri.parse("file:///sdcard/secret.pdf"))));
        picked.getClipData().addItem(new ClipData.Item(
            Uri.parse("content://com.talritra.mobile.uploadphotos/upload_photos/x.jpg")));
        answer(Activity.RESULT_OK, picked);
        assertEquals(1, page.size());
        assertNull(page.get(0));
    }
}
