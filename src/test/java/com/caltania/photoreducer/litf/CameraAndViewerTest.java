/*
 * Drives MainActivity under Robolectric through taking a photo and through opening the picture
 * viewer. The test plays the camera and the gallery: it writes a small JPEG to the capture
 * intent's EXTRA_OUTPUT URI and feeds results back with receiveResult. Photos.waitForLoad follows
 * each result, because the size text appears only after the main looper has run. The viewer test
 * then builds PicViewer from the very intent that MainActivity started.
 */
package com.caltania.photoreducer.litf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;

import ir.farnam.picax.R;
import standin.media.MediaStoreProvider;

/** Jobs 3 (camera through the FileProvider) and 7 (PicViewer). */
@RunWith(RobolectricTestRunner.class)
public class CameraAndViewerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * An 80 by 40 bitmap saved as a JPEG at quality 90. Its byte length is what the loaded size
     * text must report, and its wide shape shows whether the viewer turned it.
     */
    private final byte[] photo = Photos.jpeg(Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888), 90);

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Opens the camera from the menu and returns the URI that the camera is to write to. */
    private ShadowActivity.IntentForResult openCamera(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_camera);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        return capture;
    }

    /** Plays the camera: writes the photo where EXTRA_OUTPUT points. */
    private void takePhoto(ShadowActivity.IntentForResult capture) throws Exception {
        // The output must be a content URI on the app's FileProvider authority, not a file path;
        // writing through the resolver plays the camera saving its picture.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.example.picax.fileprovider", output.getAuthority());
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
    }

    @Test
    public void cameraPhotoIsLoaded() throws Exception {
        String loaded = Photos.sizeText("File size", photo.length);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With no camera feature reported, the menu item must only show the no_camera toast.
        shadowOf(activity).clickMenuItem(R.id.action_camera);
        assertEquals(activity.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());

        // Once FEATURE_CAMERA_ANY is on, the same menu item starts ACTION_IMAGE_CAPTURE.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowActivity.IntentForResult capture = openCamera(activity);
        // The target file already exists in the app's external Pictures folder before the camera
        // writes to it; its name is the URI's last path segment.
        assertTrue(new File(context.getExternalFilesDir("Pictures"), capture.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment()).exists());
        takePhoto(capture);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Photos.waitForLoad(activity);
        assertEquals(loaded, activity.originalSizeText.getText().toString());
        assertNotNull(((BitmapDrawable) activity.previewButton.getDrawable()).getBitmap());

        // the device is turned: the photo is kept and loads again
        activity = controller.recreate().get();
        Photos.waitForLoad(activity);
        assertEquals(loaded, activity.originalSizeText.getText().toString());

        // A cancelled capture clears the current image and hides the size text.
        shadowOf(activity).receiveResult(openCamera(activity).intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.hasImage);
        assertEquals(View.GONE, activity.originalSizeText.getVisibility());

        // the activity is recreated while the camera is in front
        capture = openCamera(activity);
        Bundle state = new Bundle();
        // The activity is destroyed with its state saved before the camera answers, and the photo
        // is written only afterwards. The new activity gets nothing but that Bundle, so it must
        // find and load the photo from the saved state.
        controller.pause().stop().saveInstanceState(state).destroy();
        takePhoto(capture);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        Photos.waitForLoad(again);
        assertEquals(loaded, again.originalSizeText.getText().toString());
    }

    @Test
    public void previewOpensTheViewerTheRightWayUp() throws Exception {
        // The gallery copy carries an EXIF quarter-turn tag, which the preview must pass on to the
        // viewer.
        Uri uri = Photos.addToGallery(context, "turned.jpg", Photos.turned(context, photo));
        MainActivity activity = Photos.start();
        activity.chooseButton.performClick();
        Photos.answerPick(activity, Activity.RESULT_OK, uri);
        Photos.waitForLoad(activity);

        activity.previewButton.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PicViewer.class.getName(), open.getComponent().getClassName());
        assertEquals(uri.toString(), open.getStringExtra("pic"));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, open.getIntExtra("orientation", 0));
        // While the button reads done, clicking it also opens the viewer instead of compressing.
        activity.compressButton.setText(R.string.done);
        activity.compressButton.performClick();
        assertEquals(PicViewer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The viewer built from the captured intent shows the 80 by 40 photo as 40 wide and 80
        // high, so the rotate-90 branch ran.
        PicViewer viewer = Robolectric.buildActivity(PicViewer.class, open).setup().get();
        Bitmap shown = ((BitmapDrawable) viewer.pictureView.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(80, shown.getHeight());
    }
}
