/*
 * Displays one picture: the content URI string in the "pic" extra is opened through the content
 * resolver and decoded with BitmapFactory. The bitmap is then turned by MainActivity.rotateBitmap
 * to undo the EXIF orientation given in the "orientation" extra. All the work happens once, in
 * onCreate, and nothing but the view field is kept.
 */
package com.caltania.photoreducer.litf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

import ir.farnam.picax.R;

/**
 * Shows the picture whose URI MainActivity passes in the "pic" extra, turned the right way up
 * for the EXIF orientation passed in the "orientation" extra.
 */
public class PicViewer extends AppCompatActivity {
    ImageView pictureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_viewer);
        pictureView = findViewById(R.id.picture);

        String pic = getIntent().getStringExtra("pic");
        // A missing orientation extra defaults to ORIENTATION_NORMAL, which falls to the default
        // branch and leaves the bitmap as decoded.
        int orientation = getIntent().getIntExtra("orientation", ExifInterface.ORIENTATION_NORMAL);
        // Any exception from parsing or opening the URI, decoding or rotating is caught and
        // printed, and the view is then left without the new image.
        try {
            InputStream inputStream = getContentResolver().openInputStream(Uri.parse(pic));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            // Only the 90, 180 and 270 rotations are handled, as in MainActivity.fixOrientation.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = MainActivity.rotateBitmap(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = MainActivity.rotateBitmap(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = MainActivity.rotateBitmap(bitmap, 270);
                    break;
                default:
                    break;
            }
            pictureView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
