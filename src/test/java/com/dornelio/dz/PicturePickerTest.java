/*
 * Exercises js_pickImageFromGallery with generated pictures. Each test sends the options as the
 * script would, answers the gallery and crop intents through Robolectric's ShadowActivity, and
 * checks the reply under callback index 9. The cases are a plain JPEG file, a Base64 data URL,
 * cropping and its absence, compression to a size target and a cancelled gallery.
 */
package com.dornelio.dz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.bk.lib.mgr_plat.PicturePicker;
import com.bk.lib.mgr_plat.PlatMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;

public class PicturePickerTest extends ScriptTest {
    /**
     * The start of a Base64 reply's data URL.
     */
    private static final String PREFIX = "data:image/jpeg;base64,";

    /** Left half red, right half blue; or noise, which JPEG can't shrink much. */
    private static Bitmap picture(int size, boolean noise) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // A fixed seed, so the noise and its JPEG sizes repeat from run to run.
        Random random = new Random(1);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                // OR with 0xff000000 makes each noise pixel opaque.
                bitmap.setPixel(x, y, noise ? 0xff000000 | random.nextInt() : x < size / 2 ? Color.RED : Color.BLUE);
            }
        }
        return bitmap;
    }

    private static void assertRedAndBlue(Bitmap bitmap, int size) {
        assertEquals(size, bitmap.getWidth());
        assertEquals(size, bitmap.getHeight());
        // Samples the middle of each half; the loose limits allow for JPEG colour shifts.
        assertTrue(Color.red(bitmap.getPixel(size / 4, size / 2)) > 200 && Color.blue(bitmap.getPixel(size / 4, size / 2)) < 60);
        assertTrue(Color.blue(bitmap.getPixel(3 * size / 4, size / 2)) > 200 && Color.red(bitmap.getPixel(3 * size / 4, size / 2)) < 60);
    }

    private static Uri save(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the source keeps the exact colours.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Asks the script's way, and answers the gallery with the picture. */
    private void pick(Bitmap picture, boolean crop, boolean compress, int quality, int targetSize, boolean base64) throws Exception {
        // The keys match the options PlatMgr reads.
        JSONObject options = new JSONObject().put("isCropEnabled", crop).put("isCompressionEnabled", compress)
                .put("maxCompressionQuality", quality).put("targetSize", targetSize).put("convertBase64", base64);
        // Wrapped with callback index 9, so replies start with 9 and a tab.
        call("js_pickImageFromGallery", new JSONObject().put("callbackIdx", 9).put("jsonStr", options.toString()).toString());
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // With no picture, the gallery returns RESULT_CANCELED.
        Uri source = picture == null ? null : save(picture, new File(activity.getCacheDir(), "source.png"));
        shadowOf(activity).receiveResult(gallery, source == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(source));
    }

    private File picked() {
        File file = new File(activity.getExternalCacheDir(), "picked_image.jpg");
        // Expects exactly one reply, carrying the absolute path of picked_image.jpg in the
        // external cache.
        assertEquals(List.of("9\t" + file.getAbsolutePath()), replies);
        return file;
    }

    @Test
    public void pickedPictureIsWrittenAsJpeg() throws Exception {
        start();
        // No crop, no compression and no Base64, so the reply is the file path.
        pick(picture(100, false), false, false, 90, 0, false);
        assertRedAndBlue(BitmapFactory.decodeFile(picked().getPath()), 100);
    }

    @Test
    public void pickedPictureComesAsBase64() throws Exception {
        start();
        pick(picture(100, false), false, false, 90, 0, true);
        assertEquals(1, replies.size());
        assertTrue(replies.get(0).startsWith("9\t" + PREFIX));
        // Skips the index, the tab and the prefix before decoding.
        byte[] jpeg = Base64.decode(replies.get(0).substring(2 + PREFIX.length()), Base64.DEFAULT);
        assertRedAndBlue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), 100);

        // imageToBase64 on a PNG file still returns a JPEG data URL.
        jpeg = Base64.decode(PicturePicker.imageToBase64(new File(activity.getCacheDir(), "source.png").getPath()).substring(PREFIX.length()), Base64.DEFAULT);
        assertRedAndBlue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), 100);
        // A missing file gives null.
        assertNull(PicturePicker.imageToBase64(new File(activity.getCacheDir(), "missing.png").getPath()));
    }

    @Test
    public void cropResultIsWhatIsProcessedOrItsAbsenceIsReported() throws Exception {
        start();
        pick(picture(100, false), true, false, 90, 0, false);
        // With cropping on, the gallery result starts a crop intent instead of replying.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertTrue(crop.getData().getPath().endsWith("source.png"));
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        assertEquals(1, crop.getIntExtra("aspectY", 0));
        // A square crop of 300 by 300.
        assertEquals(300, crop.getIntExtra("outputX", 0));
        assertEquals(300, crop.getIntExtra("outputY", 0));
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(new File(activity.getExternalCacheDir(), "cropped_image.jpg").getPath(), output.getPath());
        assertTrue(replies.isEmpty());
        // No crop app runs here, so the test writes the crop result itself.
        save(picture(300, false), new File(output.getPath()));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        // A size of 300 shows that the cropped file, not the 100-pixel source, was processed.
        assertRedAndBlue(BitmapFactory.decodeFile(picked().getPath()), 300);

        // A device with a gallery and no crop activity.
        replies.clear();
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Gallery";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        // checkActivities makes starting an intent that no activity resolves fail, and just the
        // gallery is registered, so the crop step reports its error.
        shadowOf(activity.getApplication()).checkActivities(true);
        pick(picture(100, false), true, false, 90, 0, false);
        assertEquals(List.of("9\tNo crop activity found"), replies);
    }

    private static int jpegSize(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.size();
    }

    @Test
    public void compressionReachesTheTargetSize() throws Exception {
        start();
        Bitmap noise = picture(200, true);
        // This noise encodes to about 57 KB at quality 100, 16 KB at 50 and 14 KB at 40.
        assertTrue(jpegSize(PlatMgr.compressImage(noise, 15), 40) <= 15 * 1024);
        pick(noise, false, true, 100, 15, false);
        // The written file must be well below the quality-100 size.
        assertTrue(picked().length() < jpegSize(noise, 100) * 0.8);
    }

    @Test
    public void cancelledGalleryGivesNoReply() throws Exception {
        start();
        // Cancelling the gallery sends nothing to the script.
        pick(null, false, false, 90, 0, false);
        assertTrue(replies.isEmpty());
    }
}
