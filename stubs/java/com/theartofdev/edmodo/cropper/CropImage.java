// Stand-in for the Android-Image-Cropper library (com.theartofdev.edmodo.cropper, not served here):
// the members the app calls. Picking goes through the system's image chooser; cropping is done by the
// plain CropImageActivity below (centre crop to the aspect ratio, optional oval mask, compressed to a
// cache file) instead of the library's interactive crop screen.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.InputStream;

public final class CropImage {

	public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
	public static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201;
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

	static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
	static final String EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
	static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

	private CropImage() {
	}

	public static ActivityBuilder activity(Uri uri) {
		return new ActivityBuilder(uri);
	}

	/** Starts the system's image chooser for a result (request code 200). */
	public static void startPickImageActivity(Context context, Fragment fragment) {
		// Only the content chooser is offered, unlike the library, whose chooser also lists camera
		// capture intents.
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
		fragment.startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_CHOOSER_REQUEST_CODE);
	}

	public static Uri getPickImageResultUri(Context context, Intent data) {
		// A null intent gives null here, unlike the library, which returns the camera capture
		// output URI when there is no picked data.
		return data != null ? data.getData() : null;
	}

	/** True when the image can only be read with the storage permission, which is not granted. */
	public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			return false;
		// Only a SecurityException counts as needing the permission here, unlike the library,
		// which treats any failure to open the URI as needing it.
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			return false;
		} catch (SecurityException e) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static ActivityResult getActivityResult(Intent data) {
		return data != null ? (ActivityResult) data.getParcelableExtra(EXTRA_RESULT) : null;
	}

	/** Options of one crop. */
	public static final class ActivityBuilder {
		private final Uri source;
		private final Options options = new Options();

		ActivityBuilder(Uri source) {
			this.source = source;
		}

		public ActivityBuilder setAspectRatio(int x, int y) {
			options.aspectX = x;
			options.aspectY = y;
			return this;
		}

		public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
			options.oval = shape == CropImageView.CropShape.OVAL;
			return this;
		}

		public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
			options.format = format.name();
			return this;
		}

		public ActivityBuilder setOutputCompressQuality(int quality) {
			options.quality = quality;
			return this;
		}

		/** Starts the crop for a result (request code 203). */
		public void start(Context context, Fragment fragment) {
			Intent intent = new Intent(context, CropImageActivity.class);
			intent.putExtra(EXTRA_SOURCE, source);
			intent.putExtra(EXTRA_OPTIONS, options);
			fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	static final class Options implements java.io.Serializable {
		int aspectX;
		int aspectY;
		boolean oval;
		String format = Bitmap.CompressFormat.JPEG.name();
		int quality = 90;
	}

	/** The crop's result: the cropped image's URI. */
	public static final class ActivityResult implements Parcelable {
		private final Uri uri;

		ActivityResult(Uri uri) {
			this.uri = uri;
		}

		public Uri getUri() {
			return uri;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(uri, flags);
		}

		public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
			@Override
			public ActivityResult createFromParcel(Parcel in) {
				return new ActivityResult((Uri) in.readParcelable(Uri.class.getClassLoader()));
			}

			@Override
			public ActivityResult[] newArray(int size) {
				return new ActivityResult[size];
			}
		};
	}
}
