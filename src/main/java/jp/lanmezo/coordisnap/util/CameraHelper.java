/*
 * Launches the system camera to save a photo into a new file under the public Pictures/CoordiSnap
 * folder, then rewrites that file as a subsampled, upright JPEG. A caller checks
 * isCameraIntentAvailable, calls one of the startCamera overloads and keeps the returned path.
 * After the result arrives, the caller passes that path to sampleAndRotateIfNcecessary. That
 * method reads the EXIF rotation with getRotation, decodes through the opencameraandroid
 * BitmapUtils at that library's default photo size, and overwrites the original file.
 */
package jp.lanmezo.coordisnap.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.obralia.opencameraandroid.OCConsts;

public class CameraHelper {

    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";

    /**
     * True when at least one activity can handle the image-capture intent with the default
     * category.
     */
    public static boolean isCameraIntentAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Returns the absolute path the camera is asked to write to, or null if the file couldn't be
     * created or the launch threw; the caller must keep this path, because the result intent is
     * not read here.
     */
    public static String startCameraAndGetImageFilePath(Fragment fragment, int requestCode) {
        String imagePath = null;

        try {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File f = createImageFile();
            if (f == null)
                throw new IOException("Couldn't create image file");

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            fragment.startActivityForResult(takePictureIntent, requestCode);

            imagePath = f.getAbsolutePath();

        } catch(Exception e) {
            Log.e("", e.getMessage(), e);
        }

        return imagePath;
    }

    /**
     * Same as the Fragment overload, except that the result is delivered to the activity.
     */
    public static String startCameraAndGetImageFilePath(Activity activity, int requestCode) {
        String imagePath = null;

        try {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File f = createImageFile();
            if (f == null)
                throw new IOException("Couldn't create image file");

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            activity.startActivityForResult(takePictureIntent, requestCode);

            imagePath = f.getAbsolutePath();

        } catch(Exception e) {
            Log.e("", e.getMessage(), e);
        }

        return imagePath;
    }

    /**
     * The name is IMG_, then a yyyyMMdd_HHmmss timestamp and an underscore, with a random part and
     * .jpg added by createTempFile, so two shots in the same second still get distinct files; when
     * getAlbumDir returns null, createTempFile falls back to the system temporary directory.
     */
    private static File createImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        File image = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, getAlbumDir());
        return image;
    }

    private static File getAlbumDir() {
        File storageDir = null;

        String storageState = Environment.getExternalStorageState(); //check external storage status

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {

            storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);          //main photo folder

            storageDir = new File(storageDir, "CoordiSnap");          //sub folder

            // mkdirs also returns false when the folder already exists, so exists() tells that
            // case apart from a real failure.
            if (!storageDir.mkdirs())                             // create folder
            {
                if (!storageDir.exists()) {
                    GLog.d("", "failed to create directory");
                    return null;
                }
            }
        } else
            GLog.v("", "External storage is not mounted READ/WRITE.");



        return storageDir;
    }


    /**
     * Overwrites the captured file in place; on an IOException the original file's URI is
     * returned, so the caller always gets a URI.
     */
    public static Uri sampleAndRotateIfNcecessary(Context context, String imageFilePath) {
        Uri imageUri = Uri.fromFile(new File(imageFilePath));

        try {

            int rotationDegrees = getRotation(imageFilePath);

            Bitmap bmp = getSampledAndRotatedBitmap(context, rotationDegrees, imageFilePath);

            imageUri = save(bmp, imageFilePath);

        } catch (IOException e) {
            GLog.e("CoordiSnap", "camera error", e);
        }

        return imageUri;
    }

    private static Uri save(Bitmap bmp, String imageFilePath) throws IOException {
        final File file = new File(imageFilePath);
        final FileOutputStream fOut;
        // A null bitmap means decoding failed; throwing before the stream is opened leaves the
        // original file untouched.
        if (bmp == null)
            throw new IOException("Couldn't decode image");
        fOut = new FileOutputStream(file);
        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        fOut.flush();
        fOut.close();
        return Uri.fromFile(file);
    }

    private static Bitmap getSampledAndRotatedBitmap(Context context, int rotationDegrees, String imageFilePath){
        return jp.obralia.opencameraandroid.util.image.bitmap.BitmapUtils.CreateUtils.getSubSampledAndOrientationRevicedBitmapFromStream(context.getContentResolver(), Uri.fromFile(new File(imageFilePath)), OCConsts.DEFAULT_PHOTO_SIZE(context.getResources()), rotationDegrees);
    }

    /**
     * Maps the EXIF orientation tag to degrees; mirrored, transposed and undefined values become
     * 0, and a missing tag is read as normal.
     */
    public static int getRotation(String imageFilePath) throws IOException {

        ExifInterface ei = new ExifInterface(imageFilePath);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

		/*
         * if orientation is 6(90) rotating by 90 degrees
		 */
        int rotationInDegrees = 0;

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationInDegrees = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationInDegrees = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationInDegrees = 270;
                break;

            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                rotationInDegrees = 0;
                break;

        }

        return rotationInDegrees;
    }
}
