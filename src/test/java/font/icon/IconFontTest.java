/*
 * Checks the icon font setup under Robolectric's default application. TypefaceHolder must hold a
 * typeface once the application exists, and IconView must use that same instance. The
 * IconAttributes tables must be sorted and must read attribute values back by their index
 * constants.
 */
package font.icon;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import org.robolectric.RuntimeEnvironment;

import com.valrorio.appviewer.utils.views.IconView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IconFontTest {

    @Test
    public void theApplicationLoadsTheIconFontThatIconViewsUse() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(TypefaceHolder.getTypeface());
        // assertSame rather than equality, so IconView has to use the one shared Typeface
        // instance.
        assertSame(TypefaceHolder.getTypeface(), new IconView(context).getTypeface());
    }

    @Test
    public void attributeTablesReadTheirAttributesByIndex() {
        for (int[] table : new int[][] {IconAttributes.CompoundDrawables, IconAttributes.FontIconDrawable, IconAttributes.FontIconView}) {
            for (int i = 1; i < table.length; i++) {
                assertTrue("obtainStyledAttributes needs ascending ids", table[i - 1] < table[i]);
            }
        }
        // Builds the text and needMirroring attributes and reads them back through the
        // FontIconDrawable table; the index constants match only if the table order is right.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.text, "A")
                .addAttribute(R.attr.needMirroring, "true")
                .build();
        TypedArray a = RuntimeEnvironment.getApplication().obtainStyledAttributes(attrs, IconAttributes.FontIconDrawable);
        assertEquals("A", a.getString(IconAttributes.FontIconDrawable_text));
        assertTrue(a.getBoolean(IconAttributes.FontIconDrawable_needMirroring, false));
        // Returns the TypedArray to the framework after use, as TypedArray requires.
        a.recycle();
    }
}
