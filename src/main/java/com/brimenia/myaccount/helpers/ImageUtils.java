/*
 * Static helpers for photos taken from a provider. They resolve a content Uri to a file path
 * through its MediaStore DATA column, and copy a streamed image into the MediaStore to get such a
 * path. They also decode a file downsampled toward 500 by 500, and rotate a Bitmap to match the
 * file's EXIF orientation. getPathFromStreamUri chains decodeStream, saveBitmapToUri and
 * getRealPathFromUri. correctImageOrientation takes the path as well as the Bitmap because the
 * EXIF tags are read from the file, not from the decoded pixels.
 */
package com.brimenia.myaccount.helpers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Queries the provider for the Uri's row and reads the DATA column, which holds the file path.
     * Returns "" only when the query yields no cursor. getColumnIndexOrThrow throws
     * IllegalArgumentException when the provider has no such column.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        String result;
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            result = "";
        } else {
            try {
                int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                cursor.moveToFirst();
                result = cursor.getString(idx);
            } finally {
                // Closing in finally releases the cursor even when the column lookup or read
                // throws.
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns null when the Uri has no authority, the stream cannot be opened or it holds no image.
     */
    public static String getPathFromStreamUri(Context context, Uri selectedImage) {
        if (selectedImage.getAuthority() != null) {
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(selectedImage);
                // Copy the streamed image into the MediaStore and return the file path of that copy
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                // decodeStream returns null when the bytes are not a decodable image.
                if (bitmap == null) return null;
                return getRealPathFromUri(context, saveBitmapToUri(context, bitmap));
            } catch (FileNotFoundException e) {
                // Only a FileNotFoundException from openInputStream is caught; it falls through to
                // the null return below.
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return uri.toString().contains("com.google.android.apps.photos.contentprovider");
    }

    public static Bitmap decodeSampledBitmap(String filePath) {
        BitmapFactory.Options bmpFactoryOpt = new BitmapFactory.Options();
        bmpFactoryOpt.inJustDecodeBounds = true;
        final int viewWidth = 500;
        final int viewHeight = 500;

        // Determine how much to scale down the image
        BitmapFactory.decodeFile(filePath, bmpFactoryOpt);
        int photoWidth = bmpFactoryOpt.outWidth;
        int photoHeight = bmpFactoryOpt.outHeight;
        // Integer division per axis, keeping the smaller ratio. A 4000x3000 photo gives min(8, 6)
        // = 6, which BitmapFactory rounds down to the power of two 4, decoding 1000x750. A side
        // under 500 gives 0, which is treated as 1, so the image is decoded at full size.
        int scaleFactor = Math.min(photoWidth / viewWidth, photoHeight / viewHeight);

        // Decode the image file into a Bitmap sized to fill the view
        bmpFactoryOpt.inJustDecodeBounds = false;
        bmpFactoryOpt.inSampleSize = scaleFactor;
        bmpFactoryOpt.inPurgeable = true;

        return BitmapFactory.decodeFile(filePath, bmpFactoryOpt);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotates a full-size copy. For 90 and 270 degrees the result has width and height
        // swapped, and filtering smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap correctImageOrientation(String photoPath, Bitmap photo) {
        // Stays 0, ORIENTATION_UNDEFINED, when the EXIF data cannot be read, so no case matches
        // and the photo is returned as given.
        int orientation = 0;
        try {
            orientation = new ExifInterface(photoPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only the three rotations are handled. Mirrored or transposed orientations and NORMAL
        // return the input Bitmap itself.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                photo = rotateBitmap(photo, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                photo = rotateBitmap(photo, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                photo = rotateBitmap(photo, 270);
                break;
        }
        return photo;
    }

    private static Uri saveBitmapToUri(Context context, Bitmap photo) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage stores the Bitmap as a new MediaStore image titled temp and returns its
        // content Uri as a string, so each call adds another gallery entry.
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), photo, "temp", null);
        return Uri.parse(path);
    }

}
