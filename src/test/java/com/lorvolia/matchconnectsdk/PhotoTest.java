/*
 * Checks photo picking and the BitmapUtil helpers on JPEGs written to a temporary folder, with
 * Robolectric's native graphics so that decoding, compression and EXIF really work. jpeg() writes
 * a blue image with a red 8x8 top-left marker and an optional EXIF orientation tag. The tests
 * decode the image back and find where the marker ended up, which tells which rotation was
 * applied.
 */
package com.lorvolia.matchconnectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.lorvolia.matchconnectsdk.activity.MatchConnectActivity;
import com.lorvolia.matchconnectsdk.util.BitmapUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Photo picking from the overlay page, on real JPEGs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A blue JPEG, red in its top left 8x8 corner, with the given EXIF orientation (0 for none). */
    private String jpeg(int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // i % 8 and i / 8 walk the 64 pixels of the 8x8 corner row by row.
        for (int i = 0; i < 64; i++) {
            bitmap.setPixel(i % 8, i / 8, Color.RED);
        }
        File file = folder.newFile();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        // Orientation 0 writes no tag at all, which the no-rotation assertion relies on.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return Uri.fromFile(file).toString();
    }

    private static Bitmap turned(String uri, Activity app) {
        // Decodes sampled to at least 40x40, then rotates by the file's EXIF orientation.
        return BitmapUtil.rotateImage(app, uri, BitmapUtil.decodeSampledBitmapFromImagePath(uri, 40, 40, app));
    }

    private static boolean isRed(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        // Thresholds rather than exact red, since JPEG compression shifts colors.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 80;
    }

    @Test
    public void pageGetsThePickedPhotoSampledAndUpright() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        new MatchConnect(app, "secret", "7").openOverlay();
        MatchConnectActivity page = Robolectric.buildActivity(MatchConnectActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        page.getPhoto();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(page).getNextStartedActivityForResult().requestCode); // the request, no chooser
        // Granting the permission and replaying the result makes getPhoto start a chooser,
        // recognisable by EXTRA_INITIAL_INTENTS.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(page).getNextStartedActivityForResult().intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS));

        page.getPhoto();
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        // A 2400x1600 image tagged orientation 6 (rotate 90) is expected back as 800x1200: half of
        // the 1600x2400 it becomes once turned upright.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(jpeg(2400, 1600, 6))));
        // requestTakenPhoto hands the photo over once as Base64 text; the second call returns
        // null.
        byte[] photo = Base64.decode(page.requestTakenPhoto(), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(800, bitmap.getWidth());
        assertEquals(1200, bitmap.getHeight());
        assertNull(page.requestTakenPhoto());
    }

    @Test
    public void samplingStaysAtLeastTheRequestedSizeAndRotationFollowsExif() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // Sampling keeps both sides at least the requested 600: 2400 reduces by 4 to exactly 600,
        // while 1199 would drop to 599 if halved, so it stays full size.
        assertEquals(600, BitmapUtil.decodeSampledBitmapFromImagePath(jpeg(2400, 2400, 0), 600, 600, app).getWidth());
        assertEquals(1199, BitmapUtil.decodeSampledBitmapFromImagePath(jpeg(1199, 1200, 0), 600, 600, app).getWidth());
        // An unreadable path gives null rather than an exception.
        assertNull(BitmapUtil.decodeSampledBitmapFromImagePath("file:///no/such/photo.jpg", 600, 600, app));

        Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // With no EXIF tag, the same bitmap object is returned, not a copy.
        assertSame(square, BitmapUtil.rotateImage(app, jpeg(40, 40, 0), square));
        // The red corner moves from the top left: to the bottom right for 180, to the bottom left for 270.
        assertTrue(isRed(turned(jpeg(40, 40, ExifInterface.ORIENTATION_ROTATE_180), app), 36, 36));
        assertTrue(isRed(turned(jpeg(40, 40, ExifInterface.ORIENTATION_ROTATE_270), app), 3, 36));
    }
}
