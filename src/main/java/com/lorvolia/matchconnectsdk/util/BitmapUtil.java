/*
 * Reads file: and content: images through the ContentResolver. It decodes them at a reduced
 * power-of-two size and rotates them upright according to their EXIF orientation. Read failures
 * are logged, and the methods return null or the unchanged bitmap instead of throwing.
 */
package com.lorvolia.matchconnectsdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the pictures that the user picks or takes for the page.
 */
public class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    /**
     * Decodes a picture scaled down by a power of two while it stays at least the requested size.
     *
     * @param uri a file: or content: URI
     * @return the bitmap, or null when it can't be read
     */
    public static Bitmap decodeSampledBitmapFromImagePath(String uri, int reqWidth, int reqHeight, Context context) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight and returns no bitmap. Because it
            // consumes its stream, decode opens a new one for the second pass.
            options.inJustDecodeBounds = true;
            decode(context, uri, options);
            options.inSampleSize = 1;
            // The size is doubled while the image would still cover both requested sides. For
            // 4000x3000 with a request of 1000x750: 2 fits (2000x1500), 4 fits (1000x750) and 8
            // does not (500x375), so the result is 4.
            while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                    && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // This can still return null when the data is not a decodable image.
            return decode(context, uri, options);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Can't read " + uri, e);
            return null;
        }
    }

    private static Bitmap decode(Context context, String uri, BitmapFactory.Options options) throws IOException {
        // Each call opens its own stream, which is why the two passes above can both read the
        // image from the start.
        InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Turns the bitmap upright by the picture's EXIF orientation.
     *
     * @return the turned bitmap, or the same one when the picture needs no turn or has no orientation
     */
    public static Bitmap rotateImage(Context context, String uri, Bitmap bitmap) {
        int orientation;
        try {
            Uri parsed = Uri.parse(uri);
            if ("file".equals(parsed.getScheme())) {
                // file: URIs are read by path; any other scheme is read from a ContentResolver
                // stream.
                orientation = new ExifInterface(parsed.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            } else {
                InputStream in = context.getContentResolver().openInputStream(parsed);
                try {
                    orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                } finally {
                    in.close();
                }
            }
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Can't read the orientation of " + uri, e);
            return bitmap;
        }
        // Only the three plain rotations are handled. Mirrored orientations and a missing tag (0)
        // return the bitmap as it is.
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotating by 90 or 270 swaps the sides, so 1000x750 becomes 750x1000. Passing true
        // filters the rotated pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
