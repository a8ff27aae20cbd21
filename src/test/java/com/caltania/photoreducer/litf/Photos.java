package com.caltania.photoreducer.litf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.exifinterface.media.ExifInterface;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import ir.farnam.picax.R;

/** Test helpers: photos that the tests make, the gallery's part, and waiting for the workers. */
final class Photos {
    private Photos() {
    }

    /** An uncompressed 24-bit BMP of a gradient with some fixed noise, so JPEG sizes fall with quality. */
    static byte[] bmp(int width, int height) {
        // BMP rows are padded to a multiple of 4 bytes: width 401 gives 1203, padded to 1204.
        int rowSize = (width * 3 + 3) & ~3;
        // 54 is the 14-byte file header plus the 40-byte info header.
        int size = 54 + rowSize * height;
        byte[] b = new byte[size];
        b[0] = 'B';
        b[1] = 'M';
        putInt(b, 2, size);
        putInt(b, 10, 54);
        putInt(b, 14, 40);
        putInt(b, 18, width);
        // A positive height stores rows bottom-up.
        putInt(b, 22, height);
        // One colour plane and 24 bits a pixel.
        b[26] = 1;
        b[28] = 24;
        putInt(b, 34, rowSize * height);
        // A fixed seed gives the same bytes, and so the same JPEG sizes, on every run.
        Random random = new Random(7);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are stored blue, green, red. Blue follows x, green follows y, and red is
                // noise from 128 to 167.
                int at = 54 + y * rowSize + x * 3;
                b[at] = (byte) (x * 255 / width);
                b[at + 1] = (byte) (y * 255 / height);
                b[at + 2] = (byte) (128 + random.nextInt(40));
            }
        }
        return b;
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            // BMP integers are little-endian.
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /** The JPEG with an EXIF tag that says it is to be turned a quarter to the right. */
    static byte[] turned(Context context, byte[] jpeg) throws Exception {
        // ExifInterface saves only to a file, so the JPEG goes through the cache; the same file is
        // reused each call.
        File file = new File(context.getCacheDir(), "turned.jpg");
        Files.write(file.toPath(), jpeg);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    /** A size as the activity shows it, after the given label. */
    static String sizeText(String label, long bytes) {
        // 1,440,054 bytes gives "1406.30 KB or 1.37 MB". The default locale decides the decimal
        // sign.
        return String.format("%s: %.2f KB or %.2f MB", label, bytes / 1024f, bytes / 1048576f);
    }

    /** Puts a photo into the media store stand-in, as the gallery holds it, and returns its URI. */
    static Uri addToGallery(Context context, String name, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    /** Brings MainActivity up and lets its delayed start-up work run. */
    static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition holds at once, so this only runs the closing 300 ms idle.
        waitFor(() -> true);
        return activity;
    }

    /** Plays the gallery: answers the pick that the activity started with the given result. */
    static void answerPick(MainActivity activity, int resultCode, Uri picked) {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // On cancel, picked is null and the data intent has no URI.
        shadowOf(activity).receiveResult(pick.intent, resultCode, new Intent().setData(picked));
    }

    /** Runs the main looper, with its clock, until the condition holds or 60 seconds pass. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The timeout is wall-clock time, since the looper clock is moved by hand.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advancing the looper clock runs delayed posts. The sleep lets worker threads run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // Runs posts queued after the condition turned true, such as view updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static void waitForLoad(MainActivity activity) throws InterruptedException {
        // The size text contains " KB " only once a photo's size is shown.
        waitFor(() -> activity.originalSizeText.getText().toString().contains(" KB "));
    }

    static void waitForCompression(MainActivity activity) throws InterruptedException {
        waitFor(() -> {
            String text = activity.compressButton.getText().toString();
            return text.equals(activity.getString(R.string.done)) || text.equals(activity.getString(R.string.failed));
        });
    }

    /** The first view of the given type under root, as a dialog's own views have no ids. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view of the type is found.
        return null;
    }
}
