/*
 * Checks ThemeOverlays.wrapWithStyle under Robolectric by building attribute sets that hold up to
 * three theme attributes and then reading the foreground colour of the resulting theme. The dark
 * overlay resolves to white and the light one to black, so the colour shows which style or theme
 * was applied last. The identity checks show when the given context comes back unwrapped.
 */
package app.ui.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.dalnono.dalrotec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThemeOverlaysTest {
    private static final String DARK = "@style/ThemeOverlay.AppCompat.Dark";
    private static final String LIGHT = "@style/ThemeOverlay.AppCompat.Light";
    /**
     * These are the colorForeground values the two AppCompat overlays resolve to: white for the
     * dark overlay, black for the light one.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    @Test
    public void wrapsInTheOverlayStyleThenAppliesTheTheme() {
        Context context = RuntimeEnvironment.getApplication();
        Context styled = ThemeOverlays.wrapWithStyle(context, attrs(DARK, null, null), 0, 0);
        assertNotSame(context, styled);
        assertEquals(WHITE, foreground(styled));
        // A context already wrapped in that style is kept as it is.
        assertSame(styled, ThemeOverlays.wrapWithStyle(styled, attrs(DARK, null, null), 0, 0));

        // An overlay theme applied over the dark style turns the foreground back to black.
        assertEquals(BLACK, foreground(ThemeOverlays.wrapWithStyle(context, attrs(DARK, LIGHT, null), 0, 0)));
        // android:theme wins over the overlay theme.
        assertEquals(BLACK, foreground(ThemeOverlays.wrapWithStyle(context, attrs(DARK, DARK, LIGHT), 0, 0)));
        // Without an overlay style nothing is wrapped.
        assertSame(context, ThemeOverlays.wrapWithStyle(context, attrs(null, LIGHT, LIGHT), 0, 0));
    }

    /**
     * Each null argument leaves its attribute out of the set, so a test can model a view that sets
     * only some of the three.
     */
    private static AttributeSet attrs(String overlayStyle, String overlayTheme, String androidTheme) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (overlayStyle != null) {
            builder.addAttribute(R.attr.overlayStyle, overlayStyle);
        }
        if (overlayTheme != null) {
            builder.addAttribute(R.attr.overlayTheme, overlayTheme);
        }
        if (androidTheme != null) {
            builder.addAttribute(android.R.attr.theme, androidTheme);
        }
        return builder.build();
    }

    private static int foreground(Context context) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference to a colour resource is followed through and data
        // ends up holding the colour value itself.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, value, true);
        return value.data;
    }
}
