/*
 * Reduces the file size of one photo, either down to a size limit the user types or by a single
 * write at a chosen JPEG quality. On API 29 and up the result goes into the shared gallery through
 * MediaStore; below that it goes to a folder on external storage. An image arrives from the
 * picker, the camera or a share intent and passes through loadImage, which decodes it on a worker
 * thread into the shared bitmap field, corrects its EXIF rotation and builds a preview thumbnail.
 * The compress button then writes once at the slider quality, or runs compressIntoGallery or
 * compressIntoFolder, which lower the quality step by step and repeat once on a downsampled decode
 * if the limit is still missed. Worker threads and UI callbacks share plain fields such as bitmap,
 * pickedUri, resultUri and the fit flags, and the unit, quality, theme, folder name and last size
 * are kept in one SharedPreferences file.
 */
package com.caltania.photoreducer.litf;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ir.farnam.picax.R;

/**
 * Most members run on the main thread. The bodies of the worker threads started by loadImage,
 * compressIntoGallery, compressIntoFolder and the quality-mode click handler are the exception,
 * and they read and write the same fields as the UI code, handing screen updates back through
 * runOnUiThread.
 */
public class MainActivity extends AppCompatActivity {
    ImageButton  previewButton,  shareButton;
    ProgressBar progressBar;
    LinearLayout imageLayout;
    private LinearLayout qualityLayout;
    Button chooseButton, compressButton;
    private SwitchCompat qualitySwitch;
    TextView originalSizeText, compressedSizeText;
    private TextView reduceToLabel;
    // quality of the last JPEG written while searching for the target size
    private int lastJpegQuality = 100;
    /**
     * Lowest quality the gallery search goes to. Once a step reaches or passes it, one last write
     * at this quality ends the search.
     */
    private int minJpegQuality = 4;
    private String statusText = "error";
    EditText sizeEditText;
    private SeekBar qualitySeekBar;
    private ContentResolver cr;
    private TextView qualityLabel;
    /**
     * Name of the SharedPreferences file that every save and get method in this class opens.
     */
    private static String prefsName = "Com.Caltania.Photoreducer.Lite";
    /**
     * Result of the gallery search. It is true once the temp file at the current quality is below
     * the target, and it is read afterwards to decide whether a gallery row is created and which
     * message is shown.
     */
    private Boolean fitsTarget = false;
    /**
     * Holds the typed number while the click handler parses it, then the limit in bytes after the
     * unit conversion. The searches compare a file length plus one against it.
     */
    double targetSize;
    private String fileSizeKbText ;
    private String fileSizeMbText;
    private int thumbWidth;
    private int thumbHeight;
    /**
     * Display name of the loaded image up to its first dot, for example IMG_1 for IMG_1.jpg. It
     * names both the gallery row and the folder file.
     */
    private String baseName;
    private File tempFile;
    private long tempFileSize;
    private long outputFileSize =0;
    /**
     * The number exactly as typed, before the unit conversion, so that the failure message can
     * repeat it.
     */
    double enteredSize;
    private String outputPath;
    private long pathFileSize;
    /**
     * Quality floor for the folder search, the counterpart of minJpegQuality in the gallery
     * search.
     */
    private int minPicQuality = 4;
    private Uri uriOutputPhoto;
    private Uri sourceUri;
    private Boolean fitsTargetInFolder = false;
    private int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
    /**
     * Output directory for API 28 and below, set by ensureFolder or promptFolderNameLegacy. Newer
     * versions place output with RELATIVE_PATH instead and do not set it.
     */
    private String folderPath;
    private Spinner unitSpinner;
    /**
     * Index 0 means kilobytes and index 1 megabytes, matching the unit listener and the saved unit
     * index.
     */
    String[] unitNames = new String[]{"KB", "MB"};
    /**
     * Full decoded image shared by loading, every compress path and fixOrientation. When it is
     * null, the compress paths decode pickedUri again before writing.
     */
    Bitmap bitmap = null;
    Bitmap thumbnail = null;
    /**
     * Preview edge in pixels, the smaller of the preview button's width and height. It stays 0
     * until it has been measured.
     */
    int displaySize = 0;
    int maxSide = 0;
    Boolean isKilobyte = true;
    /**
     * Set as soon as loadImage starts. While it is false, the compress button opens the picker
     * instead of compressing, and the 30 ms hiding step in onCreate runs only while it is false.
     */
    Boolean hasImage = false;
    Boolean isCacheCopy = false;
    /**
     * pickedUri is the source that the compress paths decode again. resultUri is what preview and
     * share open: first the source, then the saved output.
     */
    private Uri pickedUri = null;
    private Uri resultUri = null;
    /**
     * Size of the source in bytes. A size-limited run starts only when the target is below it.
     */
    long originalSize = 0;
    private IronSourceBannerLayout bannerLayout;
    /**
     * True while a compress run is in progress. While it is set, the back button only shows a wait
     * message.
     */
    Boolean busy = false;
    /**
     * True on the first pass of a size-limited run, which uses the bitmap already loaded. False on
     * the single retry, which decodes a downsampled copy instead.
     */
    Boolean retryMode = true;
    /**
     * FileProvider URI that the camera writes into. onSaveInstanceState keeps it so the photo can
     * be reloaded after recreation.
     */
    private Uri cameraUri = null;

    /**
     * Latest slider value. It is saved to preferences only when the user lifts the finger.
     */
    private int qualityValue = 80;




    /**
     * Puts the compress button back to its idle label and color. Touching any input calls it, so a
     * done or failed label does not outlive the run it described.
     */
    private void resetCompressButton() {
        compressButton.setText(R.string.compress);
        compressButton.setTextColor(getResources().getColor(R.color.colorForText));
    }


    /**
     * Enables or disables every input together and fades the progress bar in or out over the
     * platform's short animation time. Buttons lose clickability rather than being disabled. The
     * bar's visibility is applied before the fade and again in onAnimationEnd.
     */
    @TargetApi(13)
    private void setBusy(final boolean busy) {
        qualitySwitch.setEnabled(!busy);
        qualitySeekBar.setEnabled(!busy);
        chooseButton.setClickable(!busy);
        compressButton.setClickable(!busy);
        shareButton.setClickable(!busy);
        previewButton.setClickable(!busy);
        sizeEditText.setEnabled(!busy);
        unitSpinner.setEnabled(!busy);
        int shortAnimationDuration= getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressBar.setVisibility(busy?View.VISIBLE:View.INVISIBLE);
        progressBar.animate()
                .setDuration(shortAnimationDuration)
                .alpha(busy ? 1f:0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(busy?View.VISIBLE:View.INVISIBLE);
                    }
                });

    }

    /**
     * Creates an empty, uniquely named IMG_…jpg file in the app's external pictures directory,
     * which deleteTempFiles empties later. Returns null on any failure.
     */
    private File createTempImageFile() {
        try {
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            return File.createTempFile("IMG_", ".jpg", storageDir);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates a MediaStore image row for a JPEG and returns its URI, or null when building the
     * values or the insert fails. The name is baseName, or, when withTimestamp is true, baseName
     * followed by an underscore and the current date and time; callers use the timestamped form as
     * a second try after a null. On API 29 and up the row is placed under Pictures/<folder name>/
     * and stays pending until the caller clears IS_PENDING. The width and height come from bitmap,
     * so the image must be decoded first.
     */
    private Uri insertMediaUri(boolean withTimestamp) {
        try {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();
            String title;
            if (withTimestamp) {
                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
                values.put(MediaStore.Images.Media.DISPLAY_NAME, baseName + "_" + timestamp);
                title = baseName + "_" + timestamp;
            } else {
                values.put(MediaStore.Images.Media.DISPLAY_NAME, baseName);
                title = baseName;
            }
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.HEIGHT, bitmap.getHeight());
            values.put(MediaStore.MediaColumns.WIDTH, bitmap.getWidth());
            // MediaStore dates are in seconds, so the millisecond clock is divided by 1000.
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            Uri contentUri;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + getFolderName() + "/");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            } else {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            return contentResolver.insert(contentUri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Initializes the IronSource SDK for banners, inserts a smart-size banner into the banner
     * container and starts loading it. If loading fails, the listener empties the container so
     * that no empty ad slot stays on screen.
     */
    private void setupBanner() {

        final  String appKey = "YOUR_IRONSOURCE_APP_KEY";
        IronSource.init(this, appKey, IronSource.AD_UNIT.BANNER);


        final FrameLayout container = findViewById(R.id.bannerContainer);

        //Create the banner at the wanted size
        bannerLayout = IronSource.createBanner(MainActivity.this, ISBannerSize.SMART);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Index 0 puts the banner before any other child of the container.
        container.addView(bannerLayout, 0, params);

        bannerLayout.setBannerListener(new BannerListener() {

            @Override
            public void onBannerAdClicked() {
            }

            @Override
            public void onBannerAdLeftApplication() {
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError error) {
                System.out.println("bannerfailed");
                container.removeAllViews();
            }

            @Override
            public void onBannerAdLoaded() {

            }

            @Override
            public void onBannerAdScreenDismissed() {
            }

            @Override
            public void onBannerAdScreenPresented() {
            }

        });
        IronSource.loadBanner(bannerLayout);
    }

    ActivityResultLauncher<Intent> pickLauncher, cameraLauncher;

    /**
     * Registers the camera and picker result handlers. On success each one sets pickedUri and
     * resultUri to the new image and loads it. On cancel or failure each one clears the image, the
     * thumbnail and the size labels, so the screen returns to having no photo.
     */
    private void registerLaunchers() {
        cameraLauncher = registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Any result first hides share and resets the button, because the previous
                        // output no longer belongs to the image that will be shown.
                        shareButton.setVisibility(View.INVISIBLE);
                        resetCompressButton();
                        if (result.getResultCode() == RESULT_OK) {

                            // With EXTRA_OUTPUT the camera writes into the file behind cameraUri
                            // and returns no image data, so the URI set by launchCamera is the one
                            // loaded here.
                            if (cameraUri!= null ) {
                                try {
                                    pickedUri=cameraUri;
                                    resultUri=cameraUri;
                                    loadImage(cameraUri);
                                } catch (Exception e){
                                    //do nothing
                                }
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.camera_error),Toast.LENGTH_LONG).show();

                            }
                        } else {
                            //handle failure
                            previewButton.setClickable(false);
                            previewButton.setImageBitmap(null);
                            baseName = "";
                            bitmap = null;
                            thumbnail = null;
                            pickedUri=null;
                            resultUri=null;
                            hasImage = false;
                            originalSizeText.setText(R.string.file_size);

                            compressedSizeText.setText(R.string.compressed_file_size);

                            compressedSizeText.setVisibility(View.INVISIBLE);
                            originalSizeText.setVisibility(View.GONE);

                        }
                    }
                });
        pickLauncher = registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        shareButton.setVisibility(View.INVISIBLE);
                        resetCompressButton();
                        if (result.getResultCode() == RESULT_OK) {

                            Intent data = result.getData();
                            // A picker result without data is ignored, and the current image and
                            // labels stay as they were.
                            if (data != null ) {
                                Uri uri = data.getData();
                                pickedUri=uri;
                                resultUri=uri;
                                loadImage(uri);
                            }

                        } else {
                            //handle failure
                            previewButton.setClickable(false);
                            previewButton.setImageBitmap(null);
                            baseName = "";
                            bitmap = null;
                            thumbnail = null;
                            pickedUri=null;
                            resultUri=null;
                            hasImage = false;
                            originalSizeText.setText(R.string.file_size);
                            compressedSizeText.setText(R.string.compressed_file_size);
                            compressedSizeText.setVisibility(View.INVISIBLE);
                            originalSizeText.setVisibility(View.GONE);

                        }
                    }
                });
    }

    /**
     * Returns a rotated, filtered copy of the bitmap. A turn of 90 or 270 degrees swaps the sides,
     * so a 4000 by 3000 bitmap becomes 3000 by 4000.
     */
    public static Bitmap rotateBitmap(Bitmap original, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    /**
     * Each save method writes one value under the key its getter reads, using commit, which writes
     * synchronously. A failed save is ignored, and the getter then keeps returning the earlier
     * value or its default.
     */
    void saveFolderName(String s){
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(prefsName, MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("getFolderName", s);
            edit.commit();
        } catch (Exception e) {

        }
    }
    void saveUnitIndex(int i){
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(prefsName, MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("getMbOrKb", i);
            edit.commit();
        } catch (Exception e) {

        }

    }

    void saveQualityValue(int i) {
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(prefsName, MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("getQualitySeekValue", i);
            edit.commit();
        } catch (Exception e) {

        }
    }

    void saveQualityEnabled(boolean b) {
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(prefsName, MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("getQualityYesOrNo", b);
            edit.commit();
        } catch (Exception e) {

        }
    }
    /**
     * Focuses the size field and asks for the soft keyboard after 200 ms on the main looper. In
     * loadImage the field's visibility is set by a runnable posted for 100 ms, so the field is
     * already shown in size mode by the time this runs.
     */
    void showKeyboard() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    sizeEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(sizeEditText, InputMethodManager.SHOW_IMPLICIT);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 200);
    }

    /**
     * Writes the shared bitmap as a JPEG at the given quality to path, replacing any file there.
     * Exceptions and out-of-memory errors are only printed. On failure the file may be missing or
     * short, and the caller can tell only from its length.
     */
    public void saveJpeg(String path, int quality) {
        try {
            try {
                FileOutputStream output = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
                output.flush();
                output.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a picked, captured or shared image on a new thread. It first shows progress and
     * measures the preview on the UI thread. It then reads the name and byte size, decodes the
     * full bitmap, corrects its rotation and builds a thumbnail, and finally shows the controls
     * and size text on the UI thread. hasImage and retryMode are set before any of this work, so
     * the compress button already treats an image as chosen.
     */
    void loadImage(final Uri imageUri) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        progressBar.setVisibility(View.VISIBLE);
                        previewButton.setClickable(false);
                        shareButton.setVisibility(View.INVISIBLE);
                        imageLayout.setVisibility(View.VISIBLE);
                        // Using the smaller side lets the thumbnail fit the preview in both
                        // directions. This runnable runs later on the UI thread; the worker
                        // continues without waiting for it.
                        if (previewButton.getHeight() >= previewButton.getWidth()) {
                            displaySize = previewButton.getWidth();
                        } else {
                            displaySize = previewButton.getHeight();
                        }

                    }
                });

                //Store the given imageUri in the global variable.
                sourceUri=imageUri;
                retryMode = true;
                isCacheCopy = false;
                hasImage = true;
                String scheme = sourceUri.getScheme();
                System.out.println("Scheme type " + scheme);
                try {
                    // One stream serves both the size fallback and the full decode below, so it is
                    // opened before the scheme branches.
                    sourceStream = getApplicationContext().getContentResolver().openInputStream(sourceUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // For content URIs the name and size come from the provider's OpenableColumns, and
                // for file URIs from the file itself. Any other scheme keeps the previous name and
                // size.
                if (scheme.equals("content")) {
                    try {
                        Cursor returnCursor =
                                getContentResolver().query(sourceUri, null, null, null, null);
                        int nameIndex =
                                returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex =
                                returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        long fileSize = 0;
                        if (returnCursor.moveToFirst()) {
                            baseName =
                                    returnCursor.getString(nameIndex);
                            fileSize = returnCursor.getLong(sizeIndex);
                        }

                        if (baseName != null) {
                            // Only the part before the first dot is kept, so holiday.photo.jpg
                            // becomes holiday.
                            String[] parts = baseName.split("\\.");
                            baseName = parts[0];
                        }
                        // A provider that reports size 0 falls back to available(), the number of
                        // bytes readable without blocking.
                        if (fileSize == 0) {
                            fileSize = sourceStream.available();
                        }
                        originalSize = fileSize;

                        System.out.println("Content Scheme  File size in bytes  " + fileSize);
                        // Both units are shown with two decimals in the default locale: 1572864
                        // bytes give 1536.00 KB and 1.50 MB.
                        fileSizeKbText = String.format(Locale.getDefault(), "%.2f", (float) fileSize / 1024);
                        fileSizeMbText = String.format(Locale.getDefault(), "%.2f", (float) fileSize / 1048576);
                        returnCursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (scheme.equals("file")) {
                    try {
                        String path = sourceUri.getPath();
                        File file = new File(path);
                        System.out.println("file scheme File size in bytes " + file.length());
                        originalSize = file.length();
                        fileSizeKbText = String.format(Locale.getDefault(), "%.2f", (float) originalSize / 1024);
                        fileSizeMbText = String.format(Locale.getDefault(), "%.2f", (float) originalSize / 1048576);
                        baseName = file.getName();
                        if (baseName != null) {
                            String[] parts = baseName.split("\\.");
                            baseName = parts[0];
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // If the full decode runs out of memory, it falls back to the downsampled
                // decodeSampledBitmap of pickedUri. Every caller sets pickedUri to the same URI
                // before calling.
                try {
                    bitmap = BitmapFactory.decodeStream(sourceStream);
                    sourceStream.close();

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    bitmap = decodeSampledBitmap(pickedUri);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                //Fix orientation
                fixOrientation(sourceUri);

                //Calculate thumbnail display size and extract thumbnail

                try {
                    // The thumbnail keeps the aspect ratio, with its longer side equal to
                    // displaySize. A 4000 by 3000 bitmap with displaySize 600 gives 600 by 450,
                    // and with no measured size, 200 gives 200 by 150. If the bitmap is null, the
                    // catch uses 480 by 640.
                    maxSide = Math.max(bitmap.getHeight(), bitmap.getWidth());
                    if (displaySize == 0) {
                        displaySize = 200;
                    }
                    thumbWidth = (int) (bitmap.getWidth() / (double) maxSide * displaySize);
                    thumbHeight = (int) (bitmap.getHeight() / (double) maxSide * displaySize);
                } catch (Exception e) {
                    thumbWidth = 480;
                    thumbHeight = 640;
                    e.printStackTrace();
                }

                try {
                    // extractThumbnail scales and center-crops to the requested size. Because that
                    // size already follows the bitmap's ratio, the result is mostly a scale.
                    thumbnail = ThumbnailUtils.extractThumbnail(bitmap, thumbWidth, thumbHeight);
                } catch (Exception e) {
                    e.printStackTrace();

                }

                runOnUiThread(new Runnable() {

                    public void run() {
                        // The saved mode decides which controls appear: the quality slider, or the
                        // size field with its label and unit. When setChecked actually changes the
                        // switch, its listener also runs, saves the same value again and shows or
                        // hides the keyboard.
                        final boolean qualityEnabled = getSavedQualityEnabled();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (qualityEnabled) {
                                    qualityLayout.setVisibility(View.VISIBLE);
                                    reduceToLabel.setVisibility(View.GONE);
                                    sizeEditText.setVisibility(View.GONE);
                                    unitSpinner.setVisibility(View.GONE);
                                    qualitySwitch.setChecked(true);
                                    originalSizeText.setVisibility(View.INVISIBLE);
                                } else {
                                    qualityLayout.setVisibility(View.GONE);
                                    reduceToLabel.setVisibility(View.VISIBLE);
                                    sizeEditText.setVisibility(View.VISIBLE);
                                    unitSpinner.setVisibility(View.VISIBLE);
                                    qualitySwitch.setChecked(false);
                                    originalSizeText.setVisibility(View.VISIBLE);

                                }
                            }
                        }, 100);

                        // The bar is hidden directly rather than through setBusy, because loading
                        // never disabled the inputs.
                        progressBar.setVisibility(View.INVISIBLE);
                        qualitySwitch.setVisibility(View.VISIBLE);
                        compressButton.setVisibility(View.VISIBLE);
                        compressedSizeText.setVisibility(View.INVISIBLE);
                        sizeEditText.clearFocus();
                        showKeyboard();
                        previewButton.setClickable(true);
                        originalSizeText.setText(
                                String.format("%s: %s KB %s %s MB", getResources().getString(R.string.file_size),
                                        fileSizeKbText, getResources().getString(R.string.or), fileSizeMbText)
                        );
                        // A thumbnail left null by a failed decode clears the preview image.
                        previewButton.setImageBitmap(thumbnail);


                    }
                });


            }});t.start();

    }




    /**
     * Searches for a JPEG quality at which the image fits targetSize and stores the result as a
     * MediaStore row, for API 29 and up. The search runs on a temp file in the app's pictures
     * directory. Once the file fits, the bitmap is encoded again at lastJpegQuality directly into
     * a new gallery row, and the size the gallery reports becomes the shown result. If the first
     * pass ends without a fit, the UI step calls this method once more with retryMode false; a
     * second miss shows the failure message.
     */
    void compressIntoGallery() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        previewButton.setImageBitmap(null);
                        previewButton.setClickable(false);
                        shareButton.setVisibility(View.INVISIBLE);
                        compressedSizeText.setVisibility(View.INVISIBLE);
                        compressButton.setTextColor(getResources().getColor(R.color.colorBlack));
                        setBusy(true);
                        busy = true;
                        hideKeyboard();
                        compressButton.setText(R.string.waitonly);


                    }
                });
                try {
                    tempFile = createTempImageFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                    // On the first pass the bitmap from loadImage is reused, and it is decoded
                    // again only when an earlier retry left it null. On the retry pass a
                    // downsampled copy near 750 px replaces it, trading resolution for a better
                    // chance of fitting. Each decode is followed by fixOrientation, because the
                    // decoder ignores EXIF rotation.
                    if (retryMode)
                    {
                        try {
                            if (bitmap==null) {
                                photoInputStream = getApplicationContext().getContentResolver().openInputStream(pickedUri);
                                bitmap = BitmapFactory.decodeStream(photoInputStream);
                                photoInputStream.close();
                                fixOrientation(pickedUri);
                            }
                        }   catch (Exception e){
                            //IGNORE
                        }
                        }
                    else
                    {
                        bitmap= decodeSampledBitmap(pickedUri);
                        fixOrientation(pickedUri);
                    }


                //next code compresses and saves the compressed output to temp file
                int jpegQuality=100;
                // The search starts with a single write at quality 100.
                lastJpegQuality = jpegQuality;
                try {
                    FileOutputStream output = new FileOutputStream(tempFile.getAbsolutePath());
                    bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, output);
                    output.flush();
                    output.close();
                    // tempFileSize is read only for the quick check just below.
                    tempFileSize=tempFile.length();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // At quality 100 the temp file already fits when its size plus one byte is at most
                // the target, so no search is needed. Example: a 200 KB target is 204800 bytes, so
                // a 204799-byte file fits.
                if (tempFileSize + 1 <= targetSize) {
                    fitsTarget = true;
                }
                else {
                    // lower the quality step by step until the file fits the target size
                    Boolean keepCompressing = true;
                    // Each round checks the last write, deletes it if it is too big and writes
                    // again at a lower quality: one step down above 70, two steps above 45, three
                    // below that. Starting from 100, the qualities run 99 … 70, 68 … 46, 44, 41 …
                    // 5, 2, and then a last write at minJpegQuality 4. After that last write the
                    // loop stops without checking the file, so the run counts as not fitting.
                    while (keepCompressing) {
                        File file = new File(tempFile.getAbsolutePath());
                        if (file.length() + 1 > targetSize) {
                            fitsTarget = false;
                            file.delete();
                            /*then reduce quality*/
                            if (jpegQuality > minJpegQuality) {
                                if (jpegQuality > 70) {
                                    --jpegQuality;
                                } else if (jpegQuality > 45) {
                                    jpegQuality -= 2;
                                } else {
                                    jpegQuality -= 3;
                                }
                                lastJpegQuality = jpegQuality;
                                saveJpeg(tempFile.getAbsolutePath(), jpegQuality);
                            } else {
                                jpegQuality = minJpegQuality;
                                lastJpegQuality = jpegQuality;
                                saveJpeg(tempFile.getAbsolutePath(), jpegQuality);
                                keepCompressing = false;
                            }
                        } else {
                            fitsTarget = true;
                            keepCompressing = false;
                        }

                    }
                }

                // resultSize first holds the temp file's length. After a gallery save it is
                // replaced by the size the provider reports.
                File file = new File(tempFile.getAbsolutePath());
                resultSize = file.length();
                System.out.println("First Size Inside App :: "+ resultSize);
                // Save the result to the gallery when the compressed size fits the target
                if (fitsTarget)
                {
                    // A zero-length temp file means the encode failed, so nothing is inserted into
                    // the gallery and the run counts as not fitting.
                    if (resultSize!= 0 ) {
                        // The plain name is tried first, and a timestamped name only when that
                        // insert returns null.
                        uriOutputPhoto = insertMediaUri(false /*no timestamp*/);
                        if (uriOutputPhoto == null) {
                            uriOutputPhoto =  insertMediaUri(true /*with timestamp*/);
                        }
                        System.out.println(uriOutputPhoto + "this is it");
                        // The JPEG is streamed into the pending MediaStore row. On API 29 and up,
                        // IS_PENDING is cleared once the stream is closed, so that other apps can
                        // see the image.
                        try {
                            OutputStream galleryOutput = getContentResolver().openOutputStream(uriOutputPhoto);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, lastJpegQuality, galleryOutput);
                            galleryOutput.flush();
                            galleryOutput.close();
                            ContentValues imageUpdate = new ContentValues();
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                imageUpdate.put(MediaStore.Images.Media.IS_PENDING, 0);
                            }
                            getContentResolver().update(uriOutputPhoto, imageUpdate, null, null);
                            System.out.println(uriOutputPhoto + " uriOutputPhoto- inside photo creation reolver update ");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        try {
                            // The preview is rebuilt from the saved gallery image, downsampled, so
                            // it shows the compressed result rather than the source.
                            thumbnail = ThumbnailUtils.extractThumbnail(decodeSampledBitmap(uriOutputPhoto), thumbWidth, thumbHeight);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        resultUri = uriOutputPhoto;

                        // The size is read back from the provider's SIZE column. It stays 0 if the
                        // query has no first row.
                        Cursor returnCursor =
                                getContentResolver().query(uriOutputPhoto, null, null, null, null);
                        int sizeIndex =
                                returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        long fileSize = 0;
                        if (returnCursor.moveToFirst()) {
                            fileSize = returnCursor.getLong(sizeIndex);
                        }
                        returnCursor.close();

                        resultSize = fileSize;
                        System.out.println("Second Size Inside Gallery :: " + fileSize);

                    }
                    else {
                        fitsTarget = false;
                    }
                }
                // The temp file is removed on every outcome, whether the image fit or not.
                tempFile.delete();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        compressButton.setTextColor(getResources().getColor(R.color.colorRedToStandOut));
                        // After the downsampled retry the bitmap is dropped, so the next run
                        // decodes the full image from pickedUri again.
                        if (!retryMode) {
                            bitmap = null;
                        }
                        if (fitsTarget) {

                            compressButton.setText(R.string.done);
                            String resultSizeMb = String.format(Locale.getDefault(), "%.2f", (float) resultSize / 1048576);
                            String resultSizeKb = String.format(Locale.getDefault(), "%.2f", (float) resultSize / 1024);
                            shareButton.setVisibility(View.VISIBLE);
                            compressedSizeText.setText(
                                    String.format("%s: %s KB %s %s MB", getResources().getString(R.string.compressed_file_size),
                                            resultSizeKb, getResources().getString(R.string.or), resultSizeMb));
                            compressedSizeText.setVisibility(View.VISIBLE);

                            previewButton.setImageBitmap(thumbnail);
                            previewButton.setClickable(true);

                            busy = false;
                            // busy is cleared at once, so back works again, but the inputs are
                            // re-enabled only 2200 ms later.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    setBusy(false);
                                }
                            }, 2200);
                        }
                        else {
                            // A miss on the first pass starts exactly one retry from this UI step.
                            // That call starts its own worker thread.
                            if (retryMode) {

                                retryMode = false;
                                try {
                                    compressIntoGallery();
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                            else {
                                compressButton.setText(R.string.failed);
                                previewButton.setClickable(false);
                                // The message repeats the typed number with its unit. Because
                                // enteredSize is a double, an entry of 200 shows as 200.0 KB.
                                if (isKilobyte) {

                                    compressedSizeText.setVisibility(View.VISIBLE);
                                    compressedSizeText.setText(String.format("%s %s KB\n%s",
                                            getResources().getString(R.string.cantcompress),
                                            enteredSize,
                                            getResources().getString(R.string.try_again)));
                                } else {

                                    compressedSizeText.setVisibility(View.VISIBLE);
                                    compressedSizeText.setText(String.format("%s %s MB\n%s",
                                            getResources().getString(R.string.cantcompress),
                                            enteredSize,
                                            getResources().getString(R.string.try_again)));
                                }

                                busy = false;
                                // The size field is cleared, and after 2200 ms the button label is
                                // reset and the field gets focus for a new value.
                                sizeEditText.setText("");


                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        compressButton.setText(R.string.compress);
                                        compressButton.setTextColor(getResources().getColor(R.color.colorForText));
                                        sizeEditText.requestFocus();
                                        setBusy(false);
                                    }
                                }, 2200);
                            }
                        }


                    }
                });
            }});t.start();


    }
    /**
     * Size in bytes shown after a fitting gallery run, taken from the temp file and then from the
     * gallery row.
     */
    private long resultSize = 0;
    private InputStream sourceStream, photoInputStream, folderInputStream;
     /**
      * Runs the same quality search as compressIntoGallery for API 28 and below, but writes
      * directly into the output folder and keeps the file there. The file is registered with the
      * media scanner, whose callback sets resultUri later; until then preview and share keep the
      * previous resultUri. A miss retries once downsampled, like the gallery path, and any miss
      * deletes the output file.
      */
     void compressIntoFolder() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        previewButton.setImageBitmap(null);
                        previewButton.setClickable(false);
                        shareButton.setVisibility(View.INVISIBLE);
                        compressedSizeText.setVisibility(View.INVISIBLE);
                        compressButton.setTextColor(getResources().getColor(R.color.colorBlack));
                        setBusy(true);
                        busy = true;
                        hideKeyboard();
                        compressButton.setText(R.string.waitonly);


                    }
                });
                // ensureFolder runs again, so the directory is rebuilt from the current saved
                // folder name and created if it is missing before anything is written.
                ensureFolder();
                if (retryMode) {
                    try {
                        if (bitmap==null) {
                            folderInputStream = getApplicationContext().getContentResolver().openInputStream(pickedUri);
                            bitmap = BitmapFactory.decodeStream(folderInputStream);
                            folderInputStream.close();
                            fixOrientation(pickedUri);
                        }
                    }   catch (Exception e){
                        //IGNORE
                    }
                }
                else {
                    bitmap= decodeSampledBitmap(pickedUri);
                    fixOrientation(pickedUri);
                }

                // The file is named after the source. When that name is taken, Q_ plus the current
                // milliseconds is used, so a source named IMG_1 first gives IMG_1.jpg and gives
                // Q_<millis>.jpg on later runs.
                outputPath = folderPath + File.separator  + baseName + ".jpg";
                if (new File(outputPath).exists())
                {
                    outputPath = folderPath + File.separator + "Q_" + System.currentTimeMillis() + ".jpg";
                }
                //next code compresses and saves the compressed output to the output file
                int jpegQuality=100;
                try {
                    FileOutputStream output = new FileOutputStream(outputPath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, output);
                    output.flush();
                    output.close();
                    pathFileSize = new File(outputPath).length();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (originalSize + 1<= targetSize || pathFileSize+1 <= targetSize) {
                    fitsTargetInFolder = true;
                }
                else {
                    // lower the quality step by step until the file fits the target size
                    Boolean keepCompressing = true;
                    // Uses the same stepping as the gallery loop, with minPicQuality as the floor.
                    // Every oversized attempt is deleted before the next write, so only the last
                    // write remains.
                    while (keepCompressing) {
                        File file = new File(outputPath);
                        if (file.length() + 1 > targetSize) {
                            fitsTargetInFolder = false;
                            file.delete();
                            /*then reduce quality*/
                            if (jpegQuality > minPicQuality) {
                                if (jpegQuality > 70) {
                                    --jpegQuality;
                                } else if (jpegQuality > 45) {
                                    jpegQuality -= 2;
                                } else {
                                    jpegQuality -= 3;
                                }
                                saveJpeg(outputPath, jpegQuality);
                            } else {
                                jpegQuality = minPicQuality;
                                saveJpeg(outputPath, jpegQuality);
                                keepCompressing = false;
                            }
                        } else {
                            fitsTargetInFolder = true;
                            keepCompressing = false;
                        }}}


                File file = new File(outputPath);
                outputFileSize = file.length();
                // The result is kept only when it fits and is not empty. Otherwise the file in the
                // user folder is deleted so no oversized or empty copy is left behind, and the run
                // counts as not fitting.
                if (fitsTargetInFolder && outputFileSize!= 0) {
                    try {
                        thumbnail = ThumbnailUtils.extractThumbnail(decodeSampledBitmap(Uri.fromFile(file)), thumbWidth, thumbHeight);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The scan makes the file visible to other apps. The URI it reports arrives on
                    // a callback, which may come after the success message has been shown.
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                    resultUri = uri;
                                }
                            });
                }
                else
                {
                    file.delete();
                    fitsTargetInFolder = false;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        compressButton.setTextColor(getResources().getColor(R.color.colorRedToStandOut));
                        if (!retryMode) {
                            bitmap = null;
                        }
                        if (fitsTargetInFolder) {
                            compressButton.setText(R.string.done);
                            String resultSizeMb = String.format(Locale.getDefault(), "%.2f", (float) outputFileSize / 1048576);
                            String resultSizeKb = String.format(Locale.getDefault(), "%.2f", (float) outputFileSize / 1024);
                            shareButton.setVisibility(View.VISIBLE);
                            compressedSizeText.setText(
                                    String.format("%s: %s KB %s %s MB", getResources().getString(R.string.compressed_file_size),
                                            resultSizeKb, getResources().getString(R.string.or), resultSizeMb)
                            );
                            compressedSizeText.setVisibility(View.VISIBLE);

                            previewButton.setImageBitmap(thumbnail);
                            previewButton.setClickable(true);
                            busy = false;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    setBusy(false);
                                }
                            }, 2200);

                        }
                        else {
                            if (retryMode) {

                                retryMode = false;
                                try {
                                    compressIntoFolder();
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                            else {
                                compressButton.setText(R.string.failed);
                                previewButton.setClickable(false);
                                if (isKilobyte) {

                                    compressedSizeText.setVisibility(View.VISIBLE);
                                    compressedSizeText.setText(String.format("%s %s KB\n%s",
                                            getResources().getString(R.string.cantcompress),
                                            enteredSize,
                                            getResources().getString(R.string.try_again)));
                                } else {

                                    compressedSizeText.setVisibility(View.VISIBLE);
                                    compressedSizeText.setText(String.format("%s %s MB\n%s",
                                            getResources().getString(R.string.cantcompress),
                                            enteredSize,
                                            getResources().getString(R.string.try_again)));
                                }

                                busy = false;
                                sizeEditText.setText("");
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        compressButton.setText(R.string.compress);
                                        compressButton.setTextColor(getResources().getColor(R.color.colorForText));
                                        sizeEditText.requestFocus();
                                        setBusy(false);
                                    }
                                }, 2200);
                            }
                        }


                    }
                });
            }
        })
        ;
        t.start();
    }

    /**
     * Deletes every file in the app's external pictures directory, which holds the search temp
     * files and the camera captures made through createTempImageFile. File.delete does not
     * recurse, so a subdirectory is removed only if it is empty. Any failure, such as an
     * unavailable directory, is only printed.
     */
    void deleteTempFiles()
    {
        try {
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir.isDirectory())
            {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++)
                {
                    new File(dir, children[i]).delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the photo the camera wrote to the previous FileProvider URI, so each new capture or
     * pick does not leave the old one behind, and forgets that URI so that a restore does not load
     * it again.
     */
    void deleteCameraUri() {

        if (cameraUri != null) {
            try {
            getContentResolver().delete(cameraUri, null, null);
            } catch (Exception e){
                e.printStackTrace();
            }
            cameraUri = null;
        }
    }

    /**
     * Returns the saved theme index, 0 when none is saved. onCreate and the theme dialog map 0, 1
     * and 2 to follow-system, light and dark.
     */
    int getSavedTheme() {
        int i = 0;
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(prefsName, MODE_PRIVATE);
            i = prefs.getInt("getAppTheme", 0);
        } catch (Exception e) {

        }
        return i;

    }
    Bitmap decodeSampledBitmap(Uri photoUri) {
        // Decodes a downsampled bitmap whose larger side is close to 750 px
        try {
            InputStream input = cr.openInputStream(photoUri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the bounds. The sample size is the power of two nearest,
            // on a log scale, to the longer side divided by 750. For a 4000 px side, 750/4000 =
            // 0.1875, and its log base 0.5 is about 2.42, which rounds to 2; so every 4th pixel is
            // kept and the result is 1000 px. A 3000 px side gives exactly 2 and 750 px, while a
            // 1000 px side rounds to 0 and is decoded whole. Each pass opens a new stream on cr,
            // which onCreate sets. Returns null on any failure.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, opts);
            input.close();
            int sampleSize;
            int maxDimension = 750;
            if (opts.outHeight > maxDimension || opts.outWidth > maxDimension) {
                double scale = maxDimension / (double) Math.max(opts.outHeight, opts.outWidth);
                sampleSize = (int) Math.pow(2d, Math.round(Math.log(scale) / Math.log(0.5d)));
            } else {
                sampleSize = 1;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize;

            input = cr.openInputStream(photoUri);
            Bitmap bmp = BitmapFactory.decodeStream(input, null, opts);
            input.close();

            return bmp;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Returns the last size text used for a size-limited run, or an empty string when none is
     * saved. onCreate puts it back into the size field.
     */
    String getSavedCompressValue() {
        String s = "";
        try {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(prefsName, MODE_PRIVATE);
        s = prefs.getString("getCompressValue", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;
    }
    /**
     * Returns the folder name for saved images, used as the gallery relative path on API 29 and up
     * and as the external storage folder below. A built-in default is returned when no name is
     * saved or reading fails.
     */
    String getFolderName(){
        String s = "کاهش حجم عکس";
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(prefsName, MODE_PRIVATE);
            s = prefs.getString("getFolderName","کاهش حجم عکس");
        } catch (Exception e) {

        }
        return s;
    }

    /**
     * Returns the saved unit index, 0 for kilobytes when none is saved.
     */
    int getSavedUnitIndex()
    {
        int i = 0;
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(prefsName, MODE_PRIVATE);
            i = prefs.getInt("getMbOrKb", 0);
        } catch (Exception e) {

        }
        return i;
    }

    /**
     * Returns the saved slider quality, 80 when none is saved.
     */
    int getSavedQuality()
    {
        int i = 80;
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(prefsName, MODE_PRIVATE);
            i = prefs.getInt("getQualitySeekValue", 80);
        } catch (Exception e) {

        }
        return i;
    }

    /**
     * Returns whether quality mode was last on, false when nothing is saved.
     */
    boolean getSavedQualityEnabled()
    {
        boolean b = false;
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(prefsName, MODE_PRIVATE);
            b = prefs.getBoolean("getQualityYesOrNo",false);
        } catch (Exception e) {

        }
        return b;
    }

    /**
     * Returns false at the first permission that is not granted. Below API 23 permissions are
     * granted at install, so it returns true there, and it also returns true when context or
     * permissions is null.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Hides the soft keyboard using the size field's window token. Any failure is only printed.
     */
    void hideKeyboard(){
        try {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(sizeEditText.getWindowToken(), 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * While a run is busy, back only shows a wait toast, so the user cannot leave the activity in
     * the middle of a run.
     */
    @Override
    public void onBackPressed() {
        if (busy) {
            Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_SHORT).show();
        } else
        {
            super.onBackPressed();
        }
    }


    /**
     * Applies the saved theme, finds the views and wires their listeners, and restores the saved
     * quality, unit and size text. It asks for storage permission on API 23 to 28, loads an image
     * shared into the app, registers the result launchers and loads the banner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        int i = getSavedTheme();
        switch (i) {
            case 0:
                // The saved index 0, 1 or 2 maps to the AppCompat modes for following the system,
                // light and dark, in that order. The mode is set only when it differs, because
                // setting it can recreate the activity.
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }
                break;
            case 1:
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
                break;
            case 2:
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }
                break;
        }


        try {
            // decodeSampledBitmap reads through cr, so it depends on onCreate having run.
            cr = getContentResolver();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        progressBar = findViewById(R.id.progressBar);
        previewButton = findViewById(R.id.imageView);
        shareButton = findViewById(R.id.imageButtonShare);
        imageLayout = findViewById(R.id.imageView_layout_linear);
        originalSizeText = findViewById(R.id.filesize_original);
        reduceToLabel = findViewById(R.id.reduceto);
        compressedSizeText = findViewById(R.id.filesize_compressed);
        qualityLabel = findViewById(R.id.textView_100);
        qualitySwitch = findViewById(R.id.quality_switch);
        qualityLayout = findViewById(R.id.llQualitySeekbar);
        qualitySeekBar = findViewById(R.id.qualitySeekBar);
        chooseButton = findViewById(R.id.choose_pic);
        compressButton = findViewById(R.id.compress);
        sizeEditText = findViewById(R.id.compress_size);
        unitSpinner = findViewById(R.id.spinner);

        // Enter on the size field only hides the keyboard and consumes the key; it does not start
        // a run.
        sizeEditText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER) && v != null)
                {
                    //this will hide the keyboard
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        // A tap on the switch resets the button label. The checked-change listener below handles
        // the mode change itself, and it also runs when code changes the switch.
        qualitySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCompressButton();
            }
        });

        qualitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Quality mode hides the size inputs and the original size. Size mode shows them
                // and raises the keyboard. Either choice is saved so that loadImage can restore
                // it.
                if (isChecked) {
                    /*quality switch is on*/
                    saveQualityEnabled(true);
                    qualityLayout.setVisibility(View.VISIBLE);
                    reduceToLabel.setVisibility(View.GONE);
                    sizeEditText.setVisibility(View.GONE);
                    unitSpinner.setVisibility(View.GONE);
                    originalSizeText.setVisibility(View.INVISIBLE);
                    compressedSizeText.setVisibility(View.INVISIBLE);
                    hideKeyboard();

                }
                else {
                    saveQualityEnabled(false);
                    qualityLayout.setVisibility(View.GONE);
                    reduceToLabel.setVisibility(View.VISIBLE);
                    sizeEditText.setVisibility(View.VISIBLE);
                    unitSpinner.setVisibility(View.VISIBLE);
                    originalSizeText.setVisibility(View.VISIBLE);
                    compressedSizeText.setVisibility(View.INVISIBLE);
                    showKeyboard();
                }
            }
        });

        // The slider and its percent label start at the saved quality, 80 when none was saved.
        int savedQuality = getSavedQuality();
        qualitySeekBar.setProgress(savedQuality);
        qualityLabel.setText(String.format(Locale.getDefault(), "%d%%", savedQuality));
        qualitySeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        qualityLabel.setText(String.format(Locale.getDefault(),"%d%%", progress));
                        // qualityValue follows every change, but it is saved only when a drag
                        // ends, so a drag writes preferences once instead of at every step.
                        qualityValue = progress;

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        resetCompressButton();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        saveQualityValue(qualityValue);
                    }
                });


        // Opens resultUri in the viewer. The URI is passed as a string under pic, and the EXIF
        // orientation read from the image under orientation; ORIENTATION_NORMAL is passed when
        // reading fails. Without a resultUri the tap only hides share.
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCompressButton();
                if (resultUri != null) {
                    int orientation = ExifInterface.ORIENTATION_NORMAL;

                    try {
                        InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(resultUri);
                        ExifInterface exifInterface = new ExifInterface(inputStream);
                        orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent viewerIntent = new Intent(MainActivity.this, PicViewer.class);
                    viewerIntent.putExtra("pic", resultUri.toString());
                    viewerIntent.putExtra("orientation", orientation);
                    startActivity(viewerIntent);
                    System.out.println(resultUri.toString());

                } else {
                    shareButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Shares resultUri through a chooser with an empty title. Nothing happens while no image
        // is loaded.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultUri!=null) {
                    resetCompressButton();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("image/*");
                    sendIntent.putExtra(Intent.EXTRA_STREAM,
                            resultUri);
                    String chooserTitle = "";
                    Intent shareIntent = Intent.createChooser(sendIntent, chooserTitle);
                    startActivity(shareIntent);

                }
            }
        });
        // Picking a new photo first deletes the last camera capture and then opens the gallery
        // picker. The result arrives in pickLauncher.
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCameraUri();
                resetCompressButton();
                shareButton.setVisibility(View.INVISIBLE);
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickLauncher.launch(pickIntent);

            }
        });
        sizeEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetCompressButton();
                return false;
            }
        });
        compressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label doubles as its state. After a successful run it reads done,
                // and a tap then opens the result in the viewer instead of compressing again.
                if (compressButton.getText().equals(getResources().getString(R.string.done)))
                {
                    previewButton.performClick();

                }
                else {
                    try {

                        // Without an image, a tap shows a hint and opens the picker instead.
                        if (!hasImage) {
                            shareButton.setVisibility(View.INVISIBLE);
                            Toast.makeText(MainActivity.this, R.string.photo_not_chosen, Toast.LENGTH_LONG).show();
                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            pickLauncher.launch(photoPickerIntent);
                        } else {
                            // Quality mode makes one write at the slider's value, with no size
                            // search and no retry.
                            if (qualitySwitch.isChecked()) {
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setBusy(true);
                                                busy = true;
                                            }
                                        });
                                        try {
                                            // The bitmap is decoded again only if a downsampled
                                            // retry left it null, and its rotation is corrected
                                            // right after.
                                            if (bitmap == null) {
                                                InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(pickedUri);
                                                bitmap = BitmapFactory.decodeStream(inputStream);
                                                inputStream.close();
                                                fixOrientation(pickedUri);
                                            }
                                        } catch (Exception e) {
                                            //IGNORE
                                        }

                                        long savedSize = 0;
                                        // API 29 and up writes into a new MediaStore row, like
                                        // compressIntoGallery. Older versions write a folder file,
                                        // like compressIntoFolder, and register it with the media
                                        // scanner.
                                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                            Uri uriOutputPhoto = insertMediaUri(false /*no timestamp*/);
                                            if (uriOutputPhoto == null) {
                                                uriOutputPhoto = insertMediaUri(true /*with timestamp*/);
                                            }
                                            System.out.println(uriOutputPhoto + "this is it");
                                            try {
                                                OutputStream galleryOutput = getContentResolver().openOutputStream(uriOutputPhoto);
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, qualitySeekBar.getProgress(), galleryOutput);
                                                galleryOutput.flush();
                                                galleryOutput.close();
                                                ContentValues imageUpdate = new ContentValues();
                                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                                    imageUpdate.put(MediaStore.Images.Media.IS_PENDING, 0);
                                                }
                                                getContentResolver().update(uriOutputPhoto, imageUpdate, null, null);
                                                System.out.println(uriOutputPhoto + " uriOutputPhoto- inside photo creation reolver update ");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }


                                            try {
                                                thumbnail = ThumbnailUtils.extractThumbnail(decodeSampledBitmap(uriOutputPhoto), thumbWidth, thumbHeight);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            resultUri = uriOutputPhoto;

                                            Cursor returnCursor =
                                                    getContentResolver().query(uriOutputPhoto, null, null, null, null);
                                            int sizeIndex =
                                                    returnCursor.getColumnIndex(OpenableColumns.SIZE);
                                            if (returnCursor.moveToFirst()) {
                                                savedSize = returnCursor.getLong(sizeIndex);
                                            }
                                            returnCursor.close();

                                            System.out.println("Second Size Inside Gallery :: " + savedSize);

                                        } else {
                                            // Uses the same name-collision rule as
                                            // compressIntoFolder: the source name first, then Q_
                                            // plus the current milliseconds.
                                            outputPath = folderPath + File.separator + baseName + ".jpg";
                                            if (new File(outputPath).exists()) {
                                                outputPath = folderPath + File.separator + "Q_" + System.currentTimeMillis() + ".jpg";
                                            }


                                            try {
                                                FileOutputStream output = new FileOutputStream(outputPath);
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, qualitySeekBar.getProgress(), output);
                                                output.flush();
                                                output.close();
                                                savedSize = new File(outputPath).length();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            File file = new File(outputPath);

                                            try {
                                                thumbnail = ThumbnailUtils.extractThumbnail(decodeSampledBitmap(Uri.fromFile(file)), thumbWidth, thumbHeight);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null,
                                                    new MediaScannerConnection.OnScanCompletedListener() {
                                                        @Override
                                                        public void onScanCompleted(String path, Uri uri) {

                                                            resultUri = uri;
                                                        }
                                                    });


                                        }

                                        // savedSize is assigned more than once, so it is copied
                                        // into a final local that the UI runnable can capture.
                                        final long finalSize = savedSize;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                compressButton.setTextColor(getResources().getColor(R.color.colorRedToStandOut));
                                                compressButton.setText(R.string.done);
                                                String resultSizeMb = String.format(Locale.getDefault(), "%.2f", (float) finalSize / 1048576);
                                                String resultSizeKb = String.format(Locale.getDefault(), "%.2f", (float) finalSize / 1024);
                                                shareButton.setVisibility(View.VISIBLE);
                                                compressedSizeText.setText(
                                                        String.format("%s: %s KB %s %s MB", getResources().getString(R.string.file_size),
                                                                resultSizeKb, getResources().getString(R.string.or), resultSizeMb));
                                                compressedSizeText.setVisibility(View.VISIBLE);

                                                previewButton.setImageBitmap(thumbnail);
                                                previewButton.setClickable(true);

                                                busy = false;
                                                // Unlike the size-limited runs, the inputs are
                                                // re-enabled at once.
                                                setBusy(false);

                                            }
                                        });
                                    }
                                }
                                );
                                t.start();
                            } else {
                                // Size mode checks the typed value, converts it to bytes and
                                // starts a search only when the limit is below the original size.
                                if (sizeEditText.getText().length() == 0) {
                                    Toast.makeText(getApplicationContext(), R.string.cantbeempty, Toast.LENGTH_LONG).show();
                                } else {
                                    try {
                                        // A value that does not parse becomes 0. Both 0 and NaN,
                                        // which Double.parseDouble accepts as text, show the
                                        // not-a-number toast.
                                        targetSize = Double.parseDouble(sizeEditText.getText().toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        targetSize = 0;

                                    }
                                    if (Double.isNaN(targetSize)) {
                                        Toast.makeText(getApplicationContext(), R.string.notanumber, Toast.LENGTH_LONG).show();
                                    } else if (targetSize == 0) {
                                        Toast.makeText(getApplicationContext(), R.string.notanumber, Toast.LENGTH_LONG).show();
                                    } else {
                                        enteredSize = targetSize;
                                        saveCompressValue(sizeEditText.getText().toString());
                                        // Converts to bytes: 200 KB gives 204800 and 1.5 MB gives
                                        // 1572864.
                                        if (isKilobyte) {
                                            targetSize = targetSize * 1024;
                                        } else {
                                            targetSize = targetSize * 1024 * 1024;
                                        }

                                        // A negative entry such as -5 KB becomes -5120 and fails
                                        // this test.
                                        if (!(targetSize > 0)) {
                                            Toast.makeText(getApplicationContext(), R.string.cantbeempty, Toast.LENGTH_LONG).show();
                                        } else if (targetSize < originalSize) {
                                            // An entry at or above the original size is refused.
                                            // With a 3145728-byte source, 3072 KB (3145728) is
                                            // refused and 3000 KB (3072000) starts a run.
                                            // Infinity, from an entry such as 1e400, is refused
                                            // here too.
                                            try {
                                                // API 29 and up searches into the gallery and older
                                                // versions into the folder. Each run starts on the
                                                // first, non-downsampled pass.
                                                retryMode = true;
                                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                                    compressIntoGallery();
                                                } else {
                                                    compressIntoFolder();
                                                }
                                            } catch (OutOfMemoryError e) {
                                                e.printStackTrace();
                                                bitmap = decodeSampledBitmap(pickedUri);
                                                fixOrientation(pickedUri);
                                                retryMode = true;
                                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                                    compressIntoGallery();
                                                } else {
                                                    compressIntoFolder();
                                                }

                                            } catch (Exception e) {
                                                /*do nothing*/
                                            }

                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.valuenotlessthanoriginalsize, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }


                        }
                    } catch (Exception e) {

                    }
                }
            }

        });

        // The toolbar becomes the action bar, so the menu from onCreateOptionsMenu appears in it.
        setSupportActionBar(findViewById(R.id.toolbar));

        isKilobyte = true;

        unitSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetCompressButton();
                return false;
            }
        });
        // Choosing KB or MB sets isKilobyte for the next conversion and saves the index.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                switch (index) {
                    case 0:
                        saveUnitIndex(0);
                        isKilobyte = true;
                        break;
                    case 1:
                        saveUnitIndex(1);
                        isKilobyte = false;
                        break;
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, unitNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(adapter);
        // Restoring the saved index selects it, and the listener above then sets isKilobyte. Any
        // other saved value leaves the default selection.
        if (getSavedUnitIndex() == 0) {
            unitSpinner.setSelection(0);
        } else if (getSavedUnitIndex() == 1) {
            unitSpinner.setSelection(1);
        }
        // Only API 23 to 28 ask for WRITE_EXTERNAL_STORAGE at run time: older versions grant it at
        // install, and newer ones save through MediaStore. The answer arrives in
        // onRequestPermissionsResult under code 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

            if (!hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 24);
            } else {
                ensureFolder();
            }
        } else {
            ensureFolder();
        }
        Handler handler = new Handler(Looper.getMainLooper());

        // The input controls are hidden 30 ms after setup, unless an image, such as a shared one,
        // is already loading. They appear only once loadImage has an image.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (hasImage) return;
                qualityLayout.setVisibility(View.GONE);
                qualitySwitch.setVisibility(View.GONE);
                sizeEditText.setVisibility(View.GONE);
                compressButton.setVisibility(View.GONE);
                reduceToLabel.setVisibility(View.GONE);
                unitSpinner.setVisibility(View.GONE);
            }
        }, 30);


        try {

            // An image shared into the app with ACTION_SEND becomes the source and is loaded at
            // once. Any other shared type, or a share without a stream, shows an unsupported-file
            // toast.
            if (Intent.ACTION_SEND.equals(action) && type != null) {

                if (type.startsWith("image/")) {
                    Uri photoUriFromShare = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    resultUri=photoUriFromShare;
                    pickedUri=photoUriFromShare;

                    if (photoUriFromShare != null ) {
                        loadImage(photoUriFromShare);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.filenotsupported), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.filenotsupported), Toast.LENGTH_LONG).show();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The launchers are registered during onCreate because AndroidX allows registration only
        // before the activity is started.
        registerLaunchers();
        sizeEditText.setText(getSavedCompressValue());
        setupBanner();
    }

    /**
     * Inflates the toolbar menu whose items onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Temp files are removed when the activity is destroyed for good, together with the
        // banner. A configuration change keeps them, so the restored camera photo still exists.
        if (!isChangingConfigurations()) {
            deleteTempFiles();
        }

        //banner ads
        if (bannerLayout != null) {
            IronSource.destroyBanner(bannerLayout);
        }

        super.onDestroy();
    }
    /**
     * Handles the toolbar menu: the camera, the folder name (MediaStore or file version, chosen by
     * API), a premium offer and a multi-photo offer that each open a store page, an about dialog
     * with linked contact text, and a theme chooser.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        AlertDialog dialog;

        if (id == R.id.action_camera) {
            launchCamera();

            return true;
        } else if (id == R.id.action_folder_name) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

                promptFolderNameNew();
            } else
            {
                promptFolderNameLegacy();

            }
            return true;
        } else if (id == R.id.action_remove_ads) {
            // A confirm dialog: OK opens the premium listing, No only closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://cafebazaar.ir/app/?id=com.example.picaxmulti"));
                    startActivity(intent);

                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            dialog.setMessage(getResources().getString(R.string.buy_premium_alert_dialog));
            dialog.show();
            return true;
        } else if (id == R.id.action_about) {
            // Two text views automatically link an email address and a web address from string
            // resources. They sit inside a scroll view so that long text can still be reached.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LinearLayout layout = new LinearLayout(getApplicationContext());
            layout.setPadding(20, 20, 20, 20);
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout textLayout = new LinearLayout(getApplicationContext());
            textLayout.setOrientation(LinearLayout.VERTICAL);

            TextView emailText = new TextView(this);
            TextView webText = new TextView(this);
            emailText.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            webText.setAutoLinkMask(Linkify.WEB_URLS);
            emailText.setText(R.string.aboutdata1);

            webText.setText(R.string.aboutdata2);

            textLayout.addView(emailText);
            textLayout.addView(webText);
            ScrollView sv = new ScrollView(this);
            sv.addView(textLayout);
            layout.addView(sv);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton(R.string.ratethisapp, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://cafebazaar.ir/app/?id=com.example.picax"));
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            dialog = builder.create();

            dialog.setView(layout);
            dialog.show();
            return true;
        } else if (id == R.id.action_theme) {

            final CharSequence[] items = {getResources().getString(R.string.theme_default), getResources().getString(R.string.theme_light), getResources().getString(R.string.theme_dark)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.action_theme_title);

            int checkedItem = getSavedTheme();
            // The chosen index is saved and applied at once. When the mode changes,
            // setDefaultNightMode recreates the activity, and onCreate then applies the same saved
            // index.
            builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                        case 0:
                            saveTheme(0);
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                            break;
                        case 1:
                            saveTheme(1);
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                            break;
                        case 2:
                            saveTheme(2);
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                            break;

                    }
                }
            });

            // create and show the alert dialog
            dialog = builder.create();
            dialog.show();
            return true;
        } else if (id == R.id.action_qreduce_multi) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cafebazaar.ir/app/?id=com.example.picaxmulti"));
                    startActivity(intent);

                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            dialog.setMessage(getResources().getString(R.string.qreduce_multi_alert_dialog));
            dialog.setTitle(getResources().getString(R.string.action_qreduce_multi));
            dialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards the activity's pause to IronSource; onResume forwards the resume the same way.
     */
    @Override
    protected void onPause() {
        IronSource.onPause(this);
        super.onPause();
    }

    /**
     * Code 24 is the storage request from onCreate. When it is granted the folder is created. When
     * it is denied or cancelled the activity finishes, because saving below API 29 needs that
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 24: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        ensureFolder();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {
                    finish();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

    }


    /**
     * Reloads the camera photo saved by onSaveInstanceState, setting it as both source and result
     * before loading, as the camera launcher does.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            cameraUri = null;
            // Reload the camera photo after the activity was recreated
            Uri savedCameraPhotoUri = Uri.parse(savedInstanceState.getString("cameraPhotoUri"));
            cameraUri=savedCameraPhotoUri;
            if (savedCameraPhotoUri!= null) {
                pickedUri=savedCameraPhotoUri;
                resultUri=savedCameraPhotoUri;
                loadImage(savedCameraPhotoUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        IronSource.onResume(this);
        super.onResume();
    }

    /**
     * Saves only the camera URI, so that a capture still loads if the activity is recreated, for
     * example while the camera app is in front.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraUri!=null) {
            outState.putString("cameraPhotoUri", cameraUri.toString());
        }
    }


    /**
     * Below API 29, builds folderPath under the external storage root from the saved folder name
     * and creates the directory if it is missing. On newer versions it does nothing.
     */
    void ensureFolder() {
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)) {
            folderPath = Environment.getExternalStorageDirectory() + File.separator + getFolderName();
            try {
                File baseDirFile = new File(folderPath);
                if (!baseDirFile.exists()) {
                    baseDirFile.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the previous capture, creates an empty temp file, exposes it to the camera app as a
     * FileProvider content URI and starts the capture. getUriForFile throws if the authority does
     * not match a declared FileProvider. That case and a missing temp file both end with no camera
     * start and no message.
     */
    void launchCamera() {
        deleteCameraUri();
        Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE    );
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            File photoFile = null;

            try {
                photoFile = createTempImageFile();

            } catch (Exception e) {

            }
            if (photoFile != null) {
                try {
                    cameraUri = FileProvider.getUriForFile(this,
                            "com.example.picax.fileprovider", photoFile);
                    takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    cameraLauncher.launch(takePicIntent);
                } catch (Exception e) {

                }

            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), getResources().getString( R.string.no_camera), Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Asks for a new gallery subfolder name on API 29 and up and saves it, so later inserts go to
     * Pictures/<name>/. Empty input does nothing. A name containing any character from the
     * pattern, or an apostrophe, a double quote or a backslash, shows a toast and reopens the
     * dialog. Letters, digits, spaces and underscores pass, so My Photos is accepted and my.photos
     * is not.
     */
    void promptFolderNameNew() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

            AlertDialog.Builder folderDialog = new AlertDialog.Builder(MainActivity.this);

            folderDialog.setCancelable(true);
            folderDialog.setTitle(R.string.enter_folder_name);
            final ScrollView scroll = new ScrollView(MainActivity.this);
            LinearLayout linear = new LinearLayout(MainActivity.this);
            linear.setOrientation(LinearLayout.VERTICAL);
            linear.setPadding(15, 15, 15, 15);
            linear.setGravity(Gravity.CENTER);
            final EditText input = new EditText(MainActivity.this);
            input.setHint(getFolderName());

            LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            para.setMargins(10, 10, 10, 10);
            input.setLayoutParams(para);


            linear.addView(input);
            scroll.addView(linear);

            folderDialog.setView(scroll);

            folderDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (input.getText().toString().length() > 0)

                    {
                        Pattern p = Pattern.compile("[~`!@#$%^&*()+=|:;<,>.?/-]");
                        Matcher m = p.matcher(input.getText().toString());
                        boolean hasPunctuation = m.find();
                        // Apostrophe should not be used
                        if (hasPunctuation || input.getText().toString().contains("'") || input.getText().toString().contains("\"") || input.getText().toString().contains("\\") || input.getText().toString().contains("-")) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.badinput), Toast.LENGTH_LONG).show();
                            promptFolderNameNew();
                        }
                        else {
                            saveFolderName(input.getText().toString());
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.done),Toast.LENGTH_LONG).show();

                        }
                    }
                }
            });
            folderDialog.create().show();

        }
    }
    /**
     * Uses the same input rules as promptFolderNameNew for API 28 and below, but first creates the
     * directory under the external storage root. The name is saved and folderPath switched only
     * when that directory exists or was created; otherwise nothing changes and no message appears.
     */
    void promptFolderNameLegacy() {
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)) {

            AlertDialog.Builder folderDialog = new AlertDialog.Builder(this);

            folderDialog.setCancelable(true);
            folderDialog.setTitle(R.string.enter_folder_name);
            final ScrollView scroll = new ScrollView(MainActivity.this);
            LinearLayout linear = new LinearLayout(MainActivity.this);
            linear.setOrientation(LinearLayout.VERTICAL);
            linear.setPadding(15, 15, 15, 15);
            linear.setGravity(Gravity.CENTER);
            final EditText input = new EditText(MainActivity.this);
            input.setHint(getFolderName());

            LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            para.setMargins(10, 10, 10, 10);
            input.setLayoutParams(para);


            linear.addView(input);
            scroll.addView(linear);

            folderDialog.setView(scroll);

            folderDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (input.getText().toString().length() > 0)

                    {
                        Pattern p = Pattern.compile("[~`!@#$%^&*()+=|:;<,>.?/-]");
                        Matcher m = p.matcher(input.getText().toString());
                        boolean hasPunctuation = m.find();
                        // Apostrophe should not be used
                        if (hasPunctuation || input.getText().toString().contains("'") || input.getText().toString().contains("\"") || input.getText().toString().contains("\\") || input.getText().toString().contains("-")) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.badinput), Toast.LENGTH_LONG).show();
                            promptFolderNameLegacy();

                        }
                        else {
                            try {

                                // exists or mkdirs short-circuits, so an existing directory is
                                // used as it is and a new one is created with any missing parents.
                                File folderFile = new File(Environment.getExternalStorageDirectory() + File.separator + input.getText().toString());
                                boolean folderReady = folderFile.exists() || folderFile.mkdirs();
                                if (folderReady) {
                                    folderPath = Environment.getExternalStorageDirectory() + File.separator + input.getText().toString();
                                    saveFolderName(input.getText().toString());
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.done), Toast.LENGTH_LONG).show();

                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    }
                }
            });
            folderDialog.create().show();
        }
    }
    /**
     * Reads the EXIF orientation of uri and rotates the shared bitmap to match, because
     * BitmapFactory ignores that tag. Only the three pure rotations are handled; mirrored
     * orientations and any read failure leave the bitmap unchanged. Call it once right after each
     * decode of the same URI, because calling it again on an already rotated bitmap would turn the
     * image further.
     */
    void fixOrientation(Uri uri) {
        try {
            InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(uri);
            ExifInterface exif = new ExifInterface(inputStream);
            exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            inputStream.close();
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateBitmap(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateBitmap(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateBitmap(bitmap, 270);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    void saveTheme(int i) {
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(prefsName, MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("getAppTheme", i);
            edit.commit();
        } catch (Exception e) {

        }
    }

    /**
     * Saves the last size text with apply, which writes in the background, unlike the commit used
     * by the other save methods.
     */
    void saveCompressValue(String s) {
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(prefsName, MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("getCompressValue", s);
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
