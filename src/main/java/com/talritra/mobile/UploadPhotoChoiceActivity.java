/*
 * Offers a camera choice inside the upload chooser, returning at once a result that
 * UploadChooser.onResult treats as a photo request.
 */
package com.talritra.mobile;

import android.app.Activity;
import android.os.Bundle;

/** Camera entry in the upload chooser; finishes at once with {@link #SELECTED} as its result. */
public final class UploadPhotoChoiceActivity extends Activity {
    static final int SELECTED = RESULT_FIRST_USER;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setResult(SELECTED);
        finish();
    }
}
