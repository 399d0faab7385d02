/*
 * Takes one WebView file request in open and launches a single activity for it: a document picker,
 * a chooser that may also carry a camera entry, or a direct camera capture, depending on the
 * accepted types and the capture flag. The held callback and the outstanding request code together
 * gate the flow, so open refuses while either is set, and the result handlers act only on the code
 * being awaited. A capture writes to a temporary file in the cache that is shared through a
 * FileProvider. finish clears the callback before invoking it, so each receiver is called at most
 * once.
 */
package com.talritra.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Bridges Android's Activity-result model to HTML's single-use file callback.
 */
final class UploadChooser {
    /**
     * Request codes passed to startActivityForResult and requestPermissions. PICK_DOCUMENT also
     * carries the SELECTED result that the chooser's camera entry returns.
     */
    private static final int PICK_DOCUMENT = 100;
    private static final int TAKE_PHOTO = 102;
    private static final int CAMERA_PERMISSION = 103;

    private final Activity activity;
    private final File directory;
    private final String authority;

    private ValueCallback<Uri[]> callback;
    /**
     * Request code of the activity or permission result being awaited, or 0 when none is pending.
     */
    private int outstanding;
    private Intent documents;
    private File photo;
    private Uri photoUri;

    UploadChooser(Activity activity) {
        this.activity = activity;
        // Photos older than one day are deleted here. Photos handed to the page are kept by
        // releasePhoto, so they last until a later construction finds them past the cutoff.
        directory = new File(activity.getCacheDir(), "upload-photos");
        authority = activity.getPackageName() + ".uploadphotos";
        // listFiles returns null while the directory does not exist yet, which skips the sweep.
        var stale = directory.listFiles();
        var cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        if (stale != null) {
            for (var file : stale) {
                if (file.lastModified() < cutoff) file.delete();
            }
        }
    }

    boolean open(ValueCallback<Uri[]> receiver, WebChromeClient.FileChooserParams params) {
        // A second request made while one is pending is refused, and the first callback is left
        // untouched.
        if (callback != null || outstanding != 0) return false;
        callback = receiver;

        var acceptedTypes = new LinkedHashSet<String>();
        var allTypes = true;
        // Parses each entry, e.g. ".PDF, image/png" gives the type mapped from "pdf" plus
        // "image/png". An unknown extension maps to null and is dropped. allTypes stays true only
        // if every entry is blank.
        for (var accepted : params.getAcceptTypes()) {
            for (var type : accepted.split(",")) {
                type = type.trim().toLowerCase(Locale.ROOT);
                if (type.isEmpty()) continue;
                allTypes = false;
                if (type.startsWith(".")) type = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(type.substring(1));
                if (type != null && type.contains("/")) acceptedTypes.add(type);
            }
        }

        documents = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
        documents.setType(acceptedTypes.size() == 1 ? acceptedTypes.iterator().next()
                : !acceptedTypes.isEmpty() && acceptedTypes.stream().allMatch(type -> type.startsWith("image/"))
                ? "image/*"
                : "*/*");
        if (acceptedTypes.size() > 1) {
            documents.putExtra(Intent.EXTRA_MIME_TYPES,
                    acceptedTypes.toArray(new String[0]));
        }
        documents.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode()
                == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

        // The camera is offered only where a JPEG is acceptable, so "image/png" alone never offers
        // it.
        var photoAccepted = allTypes || acceptedTypes.contains("*/*")
                || acceptedTypes.contains("image/*") || acceptedTypes.contains("image/jpeg");
        var cameraAvailable = photoAccepted && new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .resolveActivity(activity.getPackageManager()) != null;
        // When capture is requested and a camera app resolves, the chooser is skipped.
        if (cameraAvailable && params.isCaptureEnabled()) {
            requestPhoto();
        } else if (photoAccepted) {
            // This copy of documents keeps its type and extras but uses GET_CONTENT.
            var pick = new Intent(documents).setAction(Intent.ACTION_GET_CONTENT);
            var chooser = Intent.createChooser(pick, activity.getString(R.string.upload_source));
            if (cameraAvailable) {
                var camera = new Intent(activity, UploadPhotoChoiceActivity.class);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
            }
            launchPicker(chooser);
        } else {
            launchPicker(documents);
        }
        return true;
    }

    private void requestPhoto() {
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
            return;
        }

        // Setting outstanding keeps open refusing new requests until the permission answer
        // arrives.
        outstanding = CAMERA_PERMISSION;
        activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION);
    }

    boolean onPermissionResult(int requestCode) {
        if (requestCode != CAMERA_PERMISSION) return false;
        // If cancel or rendererGone ran while the dialog was open, the callback is gone and no
        // activity is started.
        outstanding = 0;
        if (callback == null) return true;

        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            fallbackToFiles();
        }
        return true;
    }

    private void fallbackToFiles() {
        // documents is set in open and cleared only by finish, so it is still present here.
        launchPicker(Intent.createChooser(documents, activity.getString(R.string.upload_camera_unavailable)));
    }

    private void takePhoto() {
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Photo cache unavailable");
            photo = File.createTempFile("Talritra-", ".jpg", directory);
            photoUri = FileProvider.getUriForFile(activity, authority, photo);
            var capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Attaching the URI as ClipData lets the read and write grant flags reach the camera
            // app.
            capture.setClipData(ClipData.newRawUri("photo", photoUri));
            activity.startActivityForResult(capture, TAKE_PHOTO);
            // This is set only after the start succeeds, so a throw leaves it unchanged for the
            // fallback.
            outstanding = TAKE_PHOTO;
        } catch (ActivityNotFoundException | SecurityException | IOException e) {
            releasePhoto(false);
            fallbackToFiles();
        }
    }

    private void launchPicker(Intent picker) {
        try {
            activity.startActivityForResult(picker, PICK_DOCUMENT);
            outstanding = PICK_DOCUMENT;
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(activity, R.string.file_chooser_unavailable, Toast.LENGTH_SHORT).show();
            finish(null);
        }
    }

    void onResult(int requestCode, int resultCode, Intent data) {
        // Ignores results for other request codes and results that are not being awaited.
        if (requestCode != outstanding
                || (requestCode != PICK_DOCUMENT && requestCode != TAKE_PHOTO)) return;
        outstanding = 0;

        // The chooser's camera entry was picked, so the flow moves to the camera path and the
        // callback is kept.
        if (requestCode == PICK_DOCUMENT && resultCode == UploadPhotoChoiceActivity.SELECTED
                && callback != null) {
            requestPhoto();
            return;
        }

        var uris = new ArrayList<Uri>();
        if (resultCode == Activity.RESULT_OK && callback != null) {
            if (requestCode == TAKE_PHOTO) {
                // An empty file means the camera wrote nothing, and the page gets no URI.
                if (photo != null && photo.length() > 0) uris.add(photoUri);
            } else if (data != null) {
                var clip = data.getClipData();
                if (clip == null) {
                    addDocument(uris, data.getData());
                } else {
                    for (var index = 0; index < clip.getItemCount(); index++) {
                        addDocument(uris, clip.getItemAt(index).getUri());
                    }
                }
            }
        }
        // The file is kept only when its URI is being delivered; otherwise it is deleted along
        // with the grants.
        if (requestCode == TAKE_PHOTO) releasePhoto(!uris.isEmpty());
        // A cancelled or empty selection is reported as null rather than as an empty array.
        finish(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
    }

    private void addDocument(List<Uri> uris, Uri uri) {
        // Accept only content URIs that do not come from this app's own photo provider.
        if (uri != null && "content".equals(uri.getScheme()) && !authority.equals(uri.getAuthority())) {
            uris.add(uri);
        }
    }

    private void releasePhoto(boolean keepFile) {
        if (photoUri != null) activity.revokeUriPermission(photoUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (!keepFile && photo != null) photo.delete();
        photo = null;
        photoUri = null;
    }

    private void finish(Uri[] results) {
        documents = null;
        // The field is cleared before the receiver runs, so a later finish or cancel cannot invoke
        // it again.
        var receiver = callback;
        callback = null;
        if (receiver != null) receiver.onReceiveValue(results);
    }

    void rendererGone() {
        // Drops the callback without completing it, then releases the pending photo.
        callback = null;
        cancel();
    }

    void cancel() {
        // Revokes grants and deletes any pending photo, then completes the callback with null.
        releasePhoto(false);
        finish(null);
    }
}
