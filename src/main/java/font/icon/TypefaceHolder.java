/*
 * Keeps one process-wide Typeface loaded from an asset file.
 */
package font.icon;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * Holds a Typeface loaded from the assets.
 */
public class TypefaceHolder {

  private static Typeface typeface;

  /**
   * Throws IllegalStateException until loadTypeface has run; a later load replaces the held
   * typeface.
   */
  public static Typeface getTypeface() {
    if (typeface == null) {
      throw new IllegalStateException();
    }

    return typeface;
  }

  public static void loadTypeface(AssetManager assetManager, String fontFileName) {
    typeface = Typeface.createFromAsset(assetManager, fontFileName);
  }
}
