/*
 * Checks MainActivity's compression path end to end. A photo is picked from the gallery or shared
 * in, a target size or a JPEG quality is entered, and the saved result is read back through the
 * content resolver or the file system. The helpers chain in order: picked loads a photo, and
 * compress or compressByQuality runs one job and waits until the button reads done or failed.
 * After that, resultUri reads the private field holding the saved output. The source is an 800 by
 * 600 BMP, and its decoded bitmap is re-encoded here to predict exact JPEG sizes.
 */
package com.caltania.photoreducer.litf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;

import ir.farnam.picax.R;
import standin.media.MediaStoreProvider;

/** Jobs 2 (pick), 4 (receive), 5 (target size), 6 (quality), 8 (share) and 9 (folder name). */
@RunWith(RobolectricTestRunner.class)
public class CompressTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * At 3 bytes a pixel, 800 pixels make rows of 2400 bytes, so the file holds 54 + 2400 * 600 =
     * 1,440,054 bytes, shown as 1406.30 KB or 1.37 MB.
     */
    private final byte[] photo = Photos.bmp(800, 600);
    /**
     * Decoded once so that the tests can encode the same pixels at a given quality and compare
     * byte counts with what the app saved.
     */
    private final Bitmap decoded = BitmapFactory.decodeByteArray(photo, 0, photo.length);

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void tearDown() {
        // The legacy test lowers SDK_INT to 28 through reflection; this sets it back to 35 after
        // every test so the lowered level does not carry into the next one.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private MainActivity picked() throws Exception {
        return picked("holiday.photo.bmp", photo);
    }

    private MainActivity picked(String name, byte[] bytes) throws Exception {
        MainActivity activity = Photos.start();
        activity.chooseButton.performClick();
        // Clicking choose starts ACTION_PICK, and the gallery's answer carries the URI of the
        // photo just inserted into MediaStoreProvider.
        Photos.answerPick(activity, Activity.RESULT_OK, Photos.addToGallery(context, name, bytes));
        Photos.waitForLoad(activity);
        return activity;
    }

    private String compress(MainActivity activity, String size) throws InterruptedException {
        // Resetting the label matters for two reasons. A click on a button reading done opens the
        // viewer rather than compressing. Also, waitForCompression returns as soon as the text
        // reads done or failed, so a label left over from the last run would end the wait at once.
        activity.compressButton.setText(R.string.compress);
        activity.sizeEditText.setText(size);
        activity.compressButton.performClick();
        Photos.waitForCompression(activity);
        return activity.compressedSizeText.getText().toString();
    }

    private long savedLength(Uri uri) {
        // The size comes from the provider's OpenableColumns.SIZE column for the stored output.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
        }
    }

    @Test
    public void pickShowsThePhotoAndCancelClearsIt() throws Exception {
        MainActivity activity = Photos.start();
        // Compressing before any photo is chosen only shows the photo_not_chosen toast.
        activity.compressButton.performClick();
        assertEquals(activity.getString(R.string.photo_not_chosen), ShadowToast.getTextOfLatestToast());
        Photos.answerPick(activity, Activity.RESULT_OK, Photos.addToGallery(context, "holiday.photo.bmp", photo));
        Photos.waitForLoad(activity);

        // From the 1,440,054 bytes: 1,440,054 / 1024 = 1406.30 KB and 1,440,054 / 1,048,576 = 1.37
        // MB.
        assertEquals("File size: 1406.30 KB or 1.37 MB", activity.originalSizeText.getText().toString());
        assertNotNull(((BitmapDrawable) activity.previewButton.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, activity.compressButton.getVisibility());
        assertEquals(View.VISIBLE, activity.sizeEditText.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quality_switch).getVisibility());

        activity.chooseButton.performClick();
        // A cancelled second pick must clear the bitmap from the preview and hide the size text.
        Photos.answerPick(activity, Activity.RESULT_CANCELED, null);
        assertFalse(activity.hasImage);
        assertNull(((BitmapDrawable) activity.previewButton.getDrawable()).getBitmap());
        assertEquals(View.GONE, activity.originalSizeText.getVisibility());
    }

    private static Uri resultUri(MainActivity activity) {
        // The activity keeps the URI of its last saved output in a private field, read here by
        // reflection.
        return ReflectionHelpers.getField(activity, "resultUri");
    }

    @Test
    public void sharedImageIsLoadedAndOtherTypesRefused() throws Exception {
        Uri uri = Photos.addToGallery(context, "shared.bmp", photo);
        // An ACTION_SEND with an image type and EXTRA_STREAM loads the shared photo as if it had
        // been picked.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/bmp").putExtra(Intent.EXTRA_STREAM, uri);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        Photos.waitForLoad(activity);
        assertEquals("File size: 1406.30 KB or 1.37 MB", activity.originalSizeText.getText().toString());
        assertNotNull(((BitmapDrawable) activity.previewButton.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, activity.compressButton.getVisibility());
        assertEquals(View.VISIBLE, activity.sizeEditText.getVisibility());

        // The same stream under a text/plain type is refused with filenotsupported, and no image
        // is kept.
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri);
        activity = Robolectric.buildActivity(MainActivity.class, text).setup().get();
        assertEquals(activity.getString(R.string.filenotsupported), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.hasImage);
    }

    @Test
    public void badTargetsAreRefused() throws Exception {
        MainActivity activity = picked();
        // Each pair holds an input and the name of the string resource its toast must show; 1406.4
        // lies just above the photo's 1406.30 KB.
        String[][] cases = {{"", "cantbeempty"}, {".", "notanumber"}, {"0", "notanumber"}, {"-5", "cantbeempty"},
                {"1406.4", "valuenotlessthanoriginalsize"}};
        for (String[] c : cases) {
            activity.sizeEditText.setText(c[0]);
            activity.compressButton.performClick();
            // The message is looked up by name in the app package, so the pairs can hold plain
            // names, and the input itself labels any failure.
            int id = activity.getResources().getIdentifier(c[1], "string", "ir.farnam.picax");
            assertEquals(c[0], activity.getString(id), ShadowToast.getTextOfLatestToast());
            // No refused input may leave the activity busy.
            assertFalse(activity.busy);
        }
    }

    @Test
    public void compressToTargetInKbAndMb() throws Exception {
        MainActivity activity = picked();
        String shown = compress(activity, "100");
        Uri saved = resultUri(activity);
        // 100 KB is 100 * 1024 = 102,400 bytes, an upper bound on the saved output.
        assertTrue(savedLength(saved) <= 100 * 1024);
        assertEquals(Photos.sizeText("Compressed file size", savedLength(saved)), shown);
        assertEquals(View.VISIBLE, activity.shareButton.getVisibility());

        // quality 100 already fits 1 MB, so the saved JPEG is the quality-100 one
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        Photos.waitFor(() -> !activity.isKilobyte);
        shown = compress(activity, "1");
        // A second run saves to a new URI rather than overwriting the first result.
        assertNotEquals(saved, resultUri(activity));
        assertEquals(Photos.jpeg(decoded, 100).length, savedLength(resultUri(activity)));
        assertEquals(Photos.sizeText("Compressed file size", savedLength(resultUri(activity))), shown);
    }

    @Test
    public void unreachableTargetFailsAfterTheRetry() throws Exception {
        // The source is a quality-100 JPEG of the same pixels, tagged for a quarter turn.
        MainActivity activity = picked("turned.jpg", Photos.turned(context, Photos.jpeg(decoded, 100)));
        // 0.5 KB is 512 bytes, which this photo cannot reach, so the run ends with the failure
        // text instead of a size.
        assertEquals("Can't compress to 0.5 KB\nTry again with a larger size.", compress(activity, "0.5"));
        assertEquals(activity.getString(R.string.failed), activity.compressButton.getText().toString());
        // After a failure there is nothing to share, so the share button stays invisible.
        assertEquals(View.INVISIBLE, activity.shareButton.getVisibility());

        // the next run decodes the photo again, and turns it as the EXIF tag says
        compress(activity, "100");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the width and height of the saved JPEG, without decoding
        // its pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(resultUri(activity))) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // The 800 by 600 source turned a quarter comes out 600 wide and 800 high.
        assertEquals(600, bounds.outWidth);
        assertEquals(800, bounds.outHeight);
    }

    @Test
    public void legacyVersionsAskForStorageAndWriteIntoTheFolder() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        MainActivity refused = Photos.start();
        // At API level 28, start-up requests WRITE_EXTERNAL_STORAGE with request code 24, and a
        // denial finishes the activity.
        assertEquals(24, shadowOf(refused).getLastRequestedPermission().requestCode);
        refused.onRequestPermissionsResult(24, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        MainActivity activity = picked();
        // The default folder under the external storage root exists only once the permission has
        // been granted.
        File folder = new File(Environment.getExternalStorageDirectory(), "کاهش حجم عکس");
        assertFalse(folder.exists());
        activity.onRequestPermissionsResult(24, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(folder.isDirectory());
        String shown = compress(activity, "100");
        // A source named holiday.photo.bmp is saved in that folder as holiday.jpg.
        File saved = new File(folder, "holiday.jpg");
        assertTrue(saved.length() > 0 && saved.length() <= 100 * 1024);
        assertEquals(Photos.sizeText("Compressed file size", saved.length()), shown);

        EditText name = promptFolderName(activity);
        name.setText("Trips");
        clickOk();
        // A new folder name creates that folder under external storage at once, and getFolderName
        // returns it.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Trips").isDirectory());
        assertEquals("Trips", activity.getFolderName());
    }

    private void compressByQuality(MainActivity activity, int quality) throws InterruptedException {
        ((SwitchCompat) activity.findViewById(R.id.quality_switch)).setChecked(true);
        ((SeekBar) activity.findViewById(R.id.qualitySeekBar)).setProgress(quality);
        // Turning the quality switch on and setting the bar selects quality mode; the label is
        // reset so the click compresses and the wait sees the new result.
        activity.compressButton.setText(R.string.compress);
        activity.compressButton.performClick();
        Photos.waitForCompression(activity);
    }

    @Test
    public void compressByQualitySavesOneJpegAtTheSliderValue() throws Exception {
        MainActivity activity = picked();
        compressByQuality(activity, 50);
        long length = savedLength(resultUri(activity));
        // Quality mode saves one JPEG at the slider value, so its length equals this encoding of
        // the same pixels at quality 50.
        assertEquals(Photos.jpeg(decoded, 50).length, length);
        // In this mode the result is labelled File size rather than Compressed file size.
        assertEquals(Photos.sizeText("File size", length), activity.compressedSizeText.getText().toString());
    }

    @Test
    public void shareSendsTheResult() throws Exception {
        MainActivity activity = picked();
        compressByQuality(activity, 70);
        activity.shareButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share goes through a chooser that wraps an ACTION_SEND whose stream is the saved output.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(resultUri(activity), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The shared output is a MediaStore content URI, not a file path.
        assertTrue(resultUri(activity).toString().startsWith("content://media/"));
    }

    private EditText promptFolderName(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_folder_name);
        // The dialog's EditText has no id, so Photos.find walks the decor view for the first one.
        return Photos.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the click, such as toasts and a new
        // dialog, run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void folderNameIsCheckedSavedAndUsed() throws Exception {
        MainActivity activity = picked();
        EditText name = promptFolderName(activity);
        // A name containing a dot is refused with badinput, and a fresh dialog is shown to ask
        // again.
        name.setText("my.trips");
        Dialog first = ShadowDialog.getLatestDialog();
        clickOk();
        assertEquals(activity.getString(R.string.badinput), ShadowToast.getTextOfLatestToast());
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After the re-shown prompt is confirmed, the folder name is still the default one.
        clickOk();
        assertEquals("کاهش حجم عکس", activity.getFolderName());

        promptFolderName(activity).setText("Trips");
        clickOk();
        // An accepted name gives the done toast and decides where later outputs go.
        assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        compressByQuality(activity, 60);
        try (Cursor cursor = context.getContentResolver().query(resultUri(activity), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // MediaStore's RELATIVE_PATH places the output in the chosen folder under Pictures.
            assertEquals("Pictures/Trips/", cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH)));
        }
    }
}
