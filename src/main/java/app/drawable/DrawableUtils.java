/*
 * Two static drawable helpers. One builds a PorterDuff colour filter from a tint list and mode,
 * using the colour for the drawable's current state. The other sets a RippleDrawable's radius
 * through the public setter on API 23 and above, and through reflection on older versions.
 */
package app.drawable;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DrawableUtils {

    /**
     * Returns null unless both the tint list and the mode are given. The colour is looked up for
     * drawable.getState() and falls back to 0 when the list has no entry for that state.
     */
    public static PorterDuffColorFilter createTintFilter(Drawable drawable, ColorStateList tintList, PorterDuff.Mode tintMode) {
        PorterDuffColorFilter filter;
        if (tintList != null && tintMode != null) {
            filter = new PorterDuffColorFilter(tintList.getColorForState(drawable.getState(), 0), tintMode);
            return filter;
        } else {
            filter = null;
            return filter;
        }
    }

    /**
     * RippleDrawable first appears in API 21, so callers must not reach this method on older
     * versions.
     */
    @TargetApi(21)
    public static void setRippleDrawableRadius(RippleDrawable drawable, int radius)
    {
        if (Build.VERSION.SDK_INT >= 23) {
            drawable.setRadius(radius);
        } else {
            // Below API 23 the radius is set through the hidden setMaxRadius method
            try {
                // Looks up a method with one int parameter; any reflection failure is rethrown as
                // IllegalStateException with the original cause kept.
                Method method = RippleDrawable.class.getDeclaredMethod("setMaxRadius", Integer.TYPE);
                method.invoke(drawable, radius);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException("Couldn't set RippleDrawable radius", e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Couldn't set RippleDrawable radius", e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Couldn't set RippleDrawable radius", e);
            }

        }

    }
}
