// Stand-in for the Android-Image-Cropper library's crop screen (library not served here): crops the
// source image at once, without a UI, to the centre area of the asked aspect ratio, masks it to an oval
// when asked, compresses it to a file in the cache and returns its URI.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
		CropImage.Options options = (CropImage.Options) getIntent().getSerializableExtra(CropImage.EXTRA_OPTIONS);
		try {
			Uri result = crop(source, options != null ? options : new CropImage.Options());
			setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(result)));
		} catch (Exception e) {
			// A failed crop gives RESULT_CANCELED with no result extra here, unlike the library,
			// which reports an error result code whose ActivityResult carries the exception.
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private Uri crop(Uri source, CropImage.Options options) throws Exception {
		Bitmap bitmap;
		try (InputStream in = getContentResolver().openInputStream(source)) {
			bitmap = BitmapFactory.decodeStream(in);
		}
		if (bitmap == null)
			throw new IllegalArgumentException("Not an image: " + source);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (options.aspectX > 0 && options.aspectY > 0) {
			if (width * options.aspectY > height * options.aspectX)
				width = height * options.aspectX / options.aspectY;
			else
				height = width * options.aspectY / options.aspectX;
		}
		Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cropped);
		int left = (bitmap.getWidth() - width) / 2;
		int top = (bitmap.getHeight() - height) / 2;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (options.oval) {
			canvas.drawColor(Color.TRANSPARENT);
			canvas.drawOval(new RectF(0, 0, width, height), paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		}
		canvas.drawBitmap(bitmap, -left, -top, paint);
		Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(options.format);
		File file = new File(getCacheDir(), "cropped." + (format == Bitmap.CompressFormat.PNG ? "png" : "jpg"));
		try (OutputStream out = new FileOutputStream(file)) {
			cropped.compress(format, options.quality, out);
		}
		return Uri.fromFile(file);
	}
}
