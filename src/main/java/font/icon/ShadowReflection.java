/*
 * Exposes the shadow offset, blur radius and color that a TextPaint holds in private Paint fields:
 * the four fields are looked up once when the class loads, and each getter reads its field by
 * reflection. A failed lookup fails class initialization, while a failed read yields zero.
 */
package font.icon;

import android.graphics.Paint;
import android.text.TextPaint;

import java.lang.reflect.Field;

/**
 * Reads the shadow values of a TextPaint by reflection.
 */
class ShadowReflection {
  private static final Field shadowDxField;
  private static final Field shadowDyField;
  private static final Field shadowRadiusField;
  private static final Field shadowColorField;

  static {
    try {
      shadowColorField = Paint.class.getDeclaredField("shadowColor");
      shadowColorField.setAccessible(true);

      shadowRadiusField = Paint.class.getDeclaredField("shadowRadius");
      shadowRadiusField.setAccessible(true);

      shadowDxField = Paint.class.getDeclaredField("shadowDx");
      shadowDxField.setAccessible(true);

      shadowDyField = Paint.class.getDeclaredField("shadowDy");
      shadowDyField.setAccessible(true);
    } catch (Throwable t) {
      // Throwing an error here stops class initialization, so every later use of this class throws
      // rather than running with unset fields.
      throw new AssertionError(t);
    }
  }

  private static float readFloat(Object subject, Field field) {
    try {
      Object value = field.get(subject);
      // Reading a primitive float field boxes it as Float; any other type gives 0f, as does an
      // access failure below.
      if (value instanceof Float) {
        return ((Float) value).floatValue();
      } else {
        return 0f;
      }
    } catch (Throwable t) {
      return 0f;
    }
  }

  private static int readInt(Object subject, Field field) {
    try {
      Object value = field.get(subject);
      // The int color follows the same rule, giving 0 when the value is not an Integer or cannot
      // be read.
      if (value instanceof Integer) {
        return ((Integer) value).intValue();
      } else {
        return 0;
      }
    } catch (Throwable t) {
      return 0;
    }
  }

  public static float getShadowDy(TextPaint paint) {
    return readFloat(paint, shadowDyField);
  }

  public static float getShadowRadius(TextPaint paint) {
    return readFloat(paint, shadowRadiusField);
  }

  public static int getShadowColor(TextPaint paint) {
    return readInt(paint, shadowColorField);
  }

  public static float getShadowDx(TextPaint paint) {
    return readFloat(paint, shadowDxField);
  }
}
