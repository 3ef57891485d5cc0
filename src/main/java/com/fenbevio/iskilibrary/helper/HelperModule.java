/*
 * Static helpers for the screens: resource ids, fonts from assets, dp to pixel conversion, styling
 * of the loading, error and tracking views, and a login check that defers to AccountSignIn.
 */
package com.fenbevio.iskilibrary.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenbevio.iskilibrary.R;

import standin.AccountSignIn;

/**
 * Small helpers the screens share.
 */
public class HelperModule {

    public static int getResourceIdNotificationIcon() {
        return R.drawable.notification_icon;
    }

    /**
     * The font assets/fonts/{name}.ttf, or null when the app has none of that name.
     */
    public static Typeface getTypeface(Context context, String name) {
        try {
            // createFromAsset throws a RuntimeException for a missing asset, which the catch turns
            // into the null result.
            return Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
        }
        catch (RuntimeException e) {
            return null;
        }
    }

    public static int getPxFromDp(int dp) {
        // Uses the system display density, not a context's, and rounds: 64 dp at density 1.5 gives
        // 96 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Colours the loading view and sizes its icon (the view's ImageView).
     */
    public static void styleLoadingView(FrameLayout frameLayout, int icon, int backgroundColor, int width, int height) {
        frameLayout.setBackgroundColor(backgroundColor);
        // Only direct children are checked, so an ImageView nested deeper keeps its image and
        // size.
        for (int i = 0; i < frameLayout.getChildCount(); i++) {
            if (frameLayout.getChildAt(i) instanceof ImageView) {
                ImageView imageView = (ImageView) frameLayout.getChildAt(i);
                imageView.setImageResource(icon);
                // Width and height are pixels, as getPxFromDp returns them; the params object is
                // changed in place.
                imageView.getLayoutParams().width = width;
                imageView.getLayoutParams().height = height;
            }
        }
    }

    public static void styleErrorView(FrameLayout frameLayout) {
        // The same backgroundLoading colour the application supplies for the loading view.
        frameLayout.setBackgroundColor(frameLayout.getResources().getColor(R.color.backgroundLoading, null));
    }

    public static void styleTrackingImage(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public static boolean isUserLoggedIn(Context context) {
        return AccountSignIn.isUserLoggedIn(context);
    }
}
