// Stand-in for the Android-Image-Cropper library (com.theartofdev.edmodo.cropper, not served here):
// only the crop shape the app names.
package com.theartofdev.edmodo.cropper;

/**
 * Unlike the library's CropImageView, a view class, this one holds only the CropShape enum.
 */
public class CropImageView {

	public enum CropShape {
		RECTANGLE,
		OVAL
	}
}
