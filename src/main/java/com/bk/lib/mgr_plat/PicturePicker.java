/*
 * Lets an Activity pick an image from a content picker, optionally square-crop it, optionally
 * compress it, and hand back either a cache-file path or a JPEG data URI. pickImageFromGallery
 * stores the options in fields and launches the picker. The host Activity must forward its
 * onActivityResult here, which routes the pick result to the crop step or straight to
 * processImage, and the crop result to processImage. Options and listener are shared across the
 * whole round trip, so a new pick overwrites them, and cancelled results never reach the listener.
 */
package com.bk.lib.mgr_plat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PicturePicker {
    /**
     * Request codes that come back through the host's forwarded onActivityResult; they must not
     * clash with the host's own codes.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1;
    private static final int REQUEST_CODE_CROP_IMAGE = 2;
    private static final int REQUEST_CODE_PERMISSIONS = 3;
    private Activity activity;
    private OnImagePickedListener listener;
    private Uri imageUri;
    private Uri cropImgUri;
    private boolean isCropEnabled;
    private boolean isCompressionEnabled;
    private boolean convertBase64;
    private int compressionQuality;
    private int compressiontargetSize;
    /**
     * onImagePicked gets a file path or a data URI, depending on convertBase64.
     */
    public interface OnImagePickedListener {
        void onImagePicked(String imagePath);
        void onError(Exception e);
    }

    public PicturePicker(Activity activity) {
        this.activity = activity;
    }

    public void pickImageFromGallery(OnImagePickedListener listener, boolean isCropEnabled, boolean isCompressionEnabled, int maxCompressionQuality, int targetSize, boolean convertBase64) {
        this.listener = listener;
        this.isCropEnabled = isCropEnabled;
        this.isCompressionEnabled = isCompressionEnabled;
        // maxCompressionQuality is a JPEG quality from 0 to 100; it is also used when writing the
        // output file, even with compression off.
        this.compressionQuality = maxCompressionQuality;
        this.compressiontargetSize = targetSize;
        this.convertBase64 = convertBase64;
        openGallery();
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                Uri sourceUri = data.getData();
                // A pick without a content URI ends silently, with no listener call.
                if (sourceUri != null) {
                    imageUri = sourceUri;
                    if (isCropEnabled) {
                        cropImage(sourceUri);
                    } else {
                        processImage(sourceUri);
                    }
                }
            } else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
                // The crop result is read from the file named in cropImage, not from the returned
                // Intent.
                processImage(cropImgUri);
            }
        }
    }

    private void cropImage(Uri sourceUri) {
        try {
            // Same file name every time, so each crop overwrites the last.
            File cropImageFile = new File(activity.getExternalCacheDir(), "cropped_image.jpg");
            cropImgUri = Uri.fromFile(cropImageFile);

            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(sourceUri, "image/*");
            intent.putExtra("crop", "true");
            // A 1:1 aspect and a 300 by 300 output request a square crop.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            // With return-data off, the crop app writes to EXTRA_OUTPUT instead of returning the
            // bitmap in the Intent.
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImgUri);
            activity.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(new Exception("No crop activity found"));
            }
        }
    }

    private void processImage(Uri imageUri) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);
			Log.d("=========","kkkkkkkkkk,isCompressionEnabled:"+isCompressionEnabled+",compressiontargetSize:"+compressiontargetSize);
            if (isCompressionEnabled) {
                // A positive target size selects size-based compression, and zero or less falls
                // back to quality; for example, target 0 and quality 60 gives one JPEG round trip
                // at 60.
                if(compressiontargetSize>0){
                    //压缩到指定大小
                    bitmap = PlatMgr.compressImage(bitmap,compressiontargetSize);
                }else{
                    //压缩到指定质量
                    bitmap = compressBitmap(bitmap, compressionQuality);
                }
            }
            if (convertBase64) {
                if (listener != null) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Re-encoding at 100 keeps, but does not undo, the loss from any earlier
                    // compression. Base64.DEFAULT wraps lines, so the string contains newlines.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    String base64Image = "data:image/jpeg;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);
                    listener.onImagePicked(base64Image);
                }
            } else {
                // Fixed name in the external cache, so each pick overwrites the previous result.
                File outputFile = new File(activity.getExternalCacheDir(), "picked_image.jpg");
                FileOutputStream fos = new FileOutputStream(outputFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, fos);
                fos.close();

                if (listener != null) {
                    listener.onImagePicked(outputFile.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    /**
     * Compresses by encoding to JPEG at the given quality and decoding back, so the returned
     * bitmap keeps its pixel size but carries the quality loss.
     */
    private Bitmap compressBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] byteArray = stream.toByteArray();
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    /**
     * 将本地图片路径转换为 Base64 字符串
     *
     * @param imagePath 本地图片路径
     * @return Base64 字符串，格式为 "data:image/jpeg;base64,..."；读不出图片时返回 null
     */
    public static String imageToBase64(String imagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        // decodeFile returns null for a missing or undecodable file, and that null is returned to
        // the caller.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return "data:image/jpeg;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

}
