/*
 * Stand-in for android-gif-drawable's native GIF decoder, which the JVM cannot load: a Robolectric
 * shadow of GifViewUtils whose setResource answers false, so that GifImageView shows its image as
 * a plain ImageView does. Registered in src/test/resources/robolectric.properties.
 */
package pl.droidsonroids.gif;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {

    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }
}
