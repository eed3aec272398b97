package app.res;

import com.dalnono.dalrotec.R;

/**
 * Attribute ids read by app.ui.theme.ThemeOverlays (declared in res/values/attrs.xml).
 */
public abstract class ThemeAttrs {
    /** A theme applied on top of the overlay style. */
    public static final int overlayTheme = R.attr.overlayTheme;
    /** A style whose context wraps the view. */
    public static final int overlayStyle = R.attr.overlayStyle;
}
