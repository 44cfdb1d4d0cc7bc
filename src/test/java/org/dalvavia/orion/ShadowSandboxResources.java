package org.dalvavia.orion;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part: Resources made by the support library (TintResources) take the JVM's system
 * class loader, which under Robolectric loads framework drawable classes (the progress dialog's
 * spinner) outside the sandbox. On a device that loader has the framework; here the sandbox's is
 * used instead.
 */
@Implements(Resources.class)
public class ShadowSandboxResources extends ShadowResources {
    @RealObject
    private Resources resources;

    @Implementation
    protected Drawable loadDrawable(TypedValue value, int id, int density, Resources.Theme theme) {
        if (ReflectionHelpers.getField(resources, "mClassLoader") != Resources.class.getClassLoader()) {
            ReflectionHelpers.setField(resources, "mClassLoader", Resources.class.getClassLoader());
            ReflectionHelpers.setField(resources, "mDrawableInflater", null);
        }
        return reflector(Real.class, resources).loadDrawable(value, id, density, theme);
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        Drawable loadDrawable(TypedValue value, int id, int density, Resources.Theme theme);
    }
}
