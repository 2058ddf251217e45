/*
 * Small helpers that convert density units and set a view's alpha on any API level, with the
 * branch chosen at run time through Utils.hasHoneycomb.
 */
package com.syvinia.videomessenger.Util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;

public class CompatibilityHelper {

    /**
     * Scales by the display density: at density 2.0, 8 dp gives 16 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * View.setAlpha exists from Honeycomb on; older systems get a zero-length animation that
     * keeps the alpha.
     */
    public static void setSafeAlpha(float alpha, View view) {
        if (Utils.hasHoneycomb()) {
            view.setAlpha(alpha);
        } else {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            // Without fill-after, the view goes back to its earlier look once the animation ends.
            animation.setFillAfter(true);
            view.startAnimation(animation);
        }
    }
}
