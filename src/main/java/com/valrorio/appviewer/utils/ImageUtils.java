/*
 * Helpers for images taken from content providers: reading a stream fully, shrinking and
 * recompressing a picture into a temporary JPEG file, and reading a photo's EXIF rotation.
 * processPicture works only through a ContentResolver stream. getPhotoRotation needs a real file
 * path, which it looks up in the MediaStore DATA column before opening the EXIF data. Errors are
 * logged and turned into null or zero return values rather than thrown.
 */
package com.valrorio.appviewer.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("Images");

    /**
     * Copies the stream into memory in 1 KB chunks until read returns -1. The whole content is
     * held in memory, and the stream is left open for the caller to close.
     */
    public static byte[] readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int bytesRead;
        byte[] readTemp = new byte[1024];

        while ((bytesRead = stream.read(readTemp)) != -1) {
            buffer.write(readTemp, 0, bytesRead);
        }

        return buffer.toByteArray();
    }

    /**
     * Returns the DATA column of the first row for the Uri, or null when the query returns no
     * cursor. The cursor is closed in finally on every path. A missing column throws, which the
     * caller catches.
     */
    private static String getFilePathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor == null) return null;
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns a file Uri for the recompressed copy, the original Uri when the resolver gives no
     * stream, or null on any failure. Undecodable data also ends in null, because decodeByteArray
     * returns null and the size check then throws.
     */
    public static Uri processPicture(ContentResolver resolver, Uri selectedPicture) {
        try
        {
            InputStream imageStream = resolver.openInputStream(selectedPicture);
            if (null != imageStream) {
                byte[] buf = readStream(imageStream);
                imageStream.close();
                Bitmap resized_bm = BitmapFactory.decodeByteArray(buf,0,buf.length);

                // Scales down to fit within 640x480 while keeping the aspect ratio, using the
                // smaller of the two ratios. For 1280x720 the scale is min(0.5, 0.667) = 0.5,
                // giving 640x360. For 800x1200 it is min(0.8, 0.4) = 0.4, giving 320x480. Smaller
                // images keep their size.
                if (resized_bm.getHeight() > 480 || resized_bm.getWidth() > 640) {
                    float scale = Math.min(640.0F / resized_bm.getWidth(), 480.0F / resized_bm.getHeight());
                    resized_bm = Bitmap.createScaledBitmap(resized_bm, (int) (resized_bm.getWidth() * scale), (int) (resized_bm.getHeight() * scale), true);
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // JPEG quality 25 out of 100 keeps the file small. Each call writes to a newly
                // created temp file.
                resized_bm.compress(Bitmap.CompressFormat.JPEG, 25, bos);
                File processed = File.createTempFile("picture", ".jpg");
                FileOutputStream out = new FileOutputStream(processed);
                out.write(bos.toByteArray());
                out.close();
                return Uri.fromFile(processed);
            }
            return selectedPicture;
        }
        catch (Exception e)
        {
            logger.warn("Error saving the picture", e);
            return null;
        }
    }

    /**
     * Returns 270, 180 or 90 for the matching EXIF orientation tags. Any other case returns 0:
     * normal, flipped or transposed orientations, a missing file path, or an exception, which is
     * logged at debug level.
     */
    public static int getPhotoRotation(Context context, Uri photoUri) {

        int rotate = 0;
        try {

            context.getContentResolver().notifyChange(photoUri, null);

            String filePath = getFilePathFromUri(context, photoUri);
            if (!Strings.isNullOrEmpty(filePath)) {

                File imageFile = new File(filePath);

                ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // EXIF orientation values for 270, 180 and 90 degree rotations
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                }
            }
        } catch (Exception e) {
            logger.debug("Error getting photo orientation", e);
        }

        return rotate;
    }
}
