/*
 * Builds a themed context for a view from its XML attributes. wrapWithStyle reads an overlay
 * style, which can come from the view's attributes or from its default style, and wraps the
 * context in that theme. It then layers on a theme taken from android:theme or, if that is absent,
 * from overlayTheme. If no style is found, or the context already carries it, the input context is
 * returned unchanged.
 */
package app.ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import app.res.ThemeAttrs;

public abstract class ThemeOverlays {

    private static final int[] themeAttrs = new int[] {
            android.R.attr.theme,
            ThemeAttrs.overlayTheme
    };


    private static final int[] styleAttrs = new int[] {
            ThemeAttrs.overlayStyle
    };

    private static int readThemeStyleId(Context ctx, AttributeSet attrs) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, themeAttrs);

        // Indexes 0 and 1 follow the order of themeAttrs; a 0 result means the attribute was not
        // set.
        int androidTheme = a.getResourceId(0 /*index*/, 0 /*defValue*/);
        int overlayTheme = a.getResourceId(1 /*index*/, 0/*defValue*/);

        a.recycle();

        // android:theme wins when both are set, and 0 is returned when neither is.
        if(androidTheme != 0) {
            return androidTheme;
        }else{
            return overlayTheme;
        }
    }

    private static int readStyleAttr(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Unlike readThemeStyleId, this lookup also falls back on defStyleAttr and defStyleRes.
        TypedArray a = ctx.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int styleAttr = a.getResourceId(0, 0);
        a.recycle();
        return styleAttr;
    }

    public static Context wrapWithStyle(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleAttr = readStyleAttr(ctx, attrs, defStyleAttr, defStyleRes);
        // Stops a second wrap when the context is already a wrapper built on this same style.
        boolean alreadyWrapped = (ctx instanceof ContextThemeWrapper) && ((ContextThemeWrapper) ctx).getThemeResId() == styleAttr;

        if (styleAttr != 0 && !alreadyWrapped) {
            Context wrapped = new ContextThemeWrapper(ctx, styleAttr);

            // The theme id is read from the original context, not the wrapped one
            int themeId = readThemeStyleId(ctx, attrs);
            if (themeId != 0) {
                // Passing true forces this theme's values over those of the overlay style where
                // the two overlap.
                wrapped.getTheme().applyStyle(themeId, true);
            }
            return wrapped;
        }

        return ctx;
    }
}
