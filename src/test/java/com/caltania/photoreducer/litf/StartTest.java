/*
 * Covers MainActivity's start-up and menu: restoring saved preferences into the controls, the
 * theme chooser, three dialogs whose buttons open store pages through ACTION_VIEW, and the back
 * key during a compression. Settings go into the shared preferences file that the app reads at
 * start, and they are written before Photos.start. Night mode is process-wide AppCompatDelegate
 * state, so tearDown clears it after each test.
 */
package com.caltania.photoreducer.litf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ir.farnam.picax.R;
import standin.media.MediaStoreProvider;

/** Jobs 1 (start), 10 (theme), 11 (about, remove ads, multi-reduce) and 12 (back while busy). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void tearDown() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    @Test
    public void startShowsTheScreenWithSavedSettings() throws Exception {
        // The three settings are written before the activity exists, since it reads them while it
        // starts; commit writes synchronously, so they are stored before the next line.
        RuntimeEnvironment.getApplication().getSharedPreferences("Com.Caltania.Photoreducer.Lite", Context.MODE_PRIVATE).edit()
                .putInt("getMbOrKb", 1).putInt("getQualitySeekValue", 35).putString("getCompressValue", "250").commit();
        MainActivity activity = Photos.start();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        // The toolbar carries six menu items, and the banner container starts empty.
        assertEquals(6, toolbar.getMenu().size());
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.bannerContainer)).getChildCount());
        // Every control that needs a photo stays GONE until one is loaded.
        for (int id : new int[]{R.id.compress, R.id.quality_switch, R.id.compress_size, R.id.spinner, R.id.reduceto, R.id.llQualitySeekbar}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        // A saved getMbOrKb of 1 selects the MB entry and leaves isKilobyte false.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertFalse(activity.isKilobyte);
        assertEquals(35, ((SeekBar) activity.findViewById(R.id.qualitySeekBar)).getProgress());
        // The quality label shows the saved value with a percent sign.
        assertEquals("35%", ((TextView) activity.findViewById(R.id.textView_100)).getText().toString());
        assertEquals("250", activity.sizeEditText.getText().toString());
    }

    @Test
    public void themeChoiceIsSavedAndApplied() throws Exception {
        MainActivity activity = Photos.start();
        shadowOf(activity).clickMenuItem(R.id.action_theme);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicking list item 2 chooses the theme that is saved as 2 and turns night mode on.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // An always-true condition just runs the looper clock for 300 ms, so the choice is saved
        // and applied.
        Photos.waitFor(() -> true);

        assertEquals(2, activity.getSavedTheme());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Clearing the mode and starting again checks that start-up restores night mode from the
        // saved choice.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        Photos.start();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    private String storePageOf(MainActivity activity, int menuItem, int button) {
        shadowOf(activity).clickMenuItem(menuItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The dialog button's click is handled on the main looper, so the looper is idled before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void dialogButtonsOpenTheStorePages() throws Exception {
        // The about dialog's neutral button and the positive buttons of the remove-ads and
        // multi-reduce dialogs each open a store page; the multi-reduce link uses https.
        MainActivity activity = Photos.start();
        assertEquals("http://cafebazaar.ir/app/?id=com.example.picax",
                storePageOf(activity, R.id.action_about, DialogInterface.BUTTON_NEUTRAL));
        assertEquals("http://cafebazaar.ir/app/?id=com.example.picaxmulti",
                storePageOf(activity, R.id.action_remove_ads, DialogInterface.BUTTON_POSITIVE));
        assertEquals("https://cafebazaar.ir/app/?id=com.example.picaxmulti",
                storePageOf(activity, R.id.action_qreduce_multi, DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void backWhileCompressingShowsWaitAndStays() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.bmp");
        // A 400 by 300 BMP is written to the cache directory and shared by file URI, not through
        // the provider.
        java.nio.file.Files.write(photo.toPath(), Photos.bmp(400, 300));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/bmp").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        Photos.waitForLoad(activity);

        activity.sizeEditText.setText("20");
        activity.compressButton.performClick();
        // Waiting until busy turns true makes sure back is pressed while the compression runs.
        Photos.waitFor(() -> activity.busy);
        activity.onBackPressed();
        // While busy, back only shows the wait toast and keeps the activity open.
        assertEquals(activity.getString(R.string.wait), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        Photos.waitForCompression(activity);
        // Once the run has ended, back finishes the activity as usual.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
