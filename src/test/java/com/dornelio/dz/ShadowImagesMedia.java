/*
 * Replaces MediaStore.Images.Media.getBitmap under Robolectric, so a picture is read through the
 * content resolver's stream and decoded by BitmapFactory.
 */
package com.dornelio.dz;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric's own shadow of getBitmap never reads the picture; this one decodes it. */
@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        // The stream is closed whether decoding returns or throws, and an IOException from opening
        // or closing it reaches the caller.
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
