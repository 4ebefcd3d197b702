/*
 * Builds one carousel tile: a RelativeLayout holding a single centered ImageView. Its icon is
 * drawn half transparent unless static selection state in CarrouselActivity marks this tile's
 * description as active or selected. An active match is made opaque and blinks; with no active
 * source, a selected match is opaque and, while carouselInactive is set, every other tile fades
 * out. The stored maximum width and height are read back by CarouselView to size its transform.
 */
package com.weldefen.connectline.carousel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldefen.connectline.R;
import com.weldefen.connectline.utilities.AppUtils;

@SuppressLint("ViewConstructor")
public final class CarouselItemView extends RelativeLayout {

    /**
     * Kept so CarouselView can use the intended tile size, not the measured child size, when
     * computing the angle and pivot.
     */
    int maxWidth;
    int maxHeight;
    Animation blinkAnimation;

    public final int getMaxW() {
        return maxWidth;
    }

    public final int getMaxH() {
        return maxHeight;
    }

    public CarouselItemView(Context context, int imageResId, String description, int maxWidth, int maxHeight) {
        super(context);
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;

        ImageView image = new ImageView(context);
        image.setId(100);
        image.setContentDescription(description);
        Drawable drawable = getResources().getDrawable(imageResId);
        drawable.setAlpha(127);                                                                         // set icon transparent by default
        image.setImageDrawable(drawable);
        image.setAnimation(null);

        // The active source takes precedence: the selected name is consulted only when no active
        // name is set, or when the active name does not match this tile.
        if (CarrouselActivity.activeSourceName != null) {
            if (CarrouselActivity.activeSourceName.equals(description)) {
                drawable.setAlpha(255);                                                                 // active state -> opaque icon
                image.setImageDrawable(drawable);
                if (blinkAnimation == null){
                    blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink);
                }
                image.setAnimation(blinkAnimation);
            } else {
                if ((CarrouselActivity.selectedSourceName!=null)&&(CarrouselActivity.selectedSourceName.equals(description))) {
                    drawable.setAlpha(255);                                                             // single selected state -> opaque icon
                    image.setImageDrawable(drawable);

                }
            }
        } else if (CarrouselActivity.selectedSourceName != null) {
            // A non-matching tile outside the inactive state keeps its default half alpha and no
            // animation; all comparisons are exact, case-sensitive matches against the
            // description.
            if (CarrouselActivity.carouselInactive && !CarrouselActivity.selectedSourceName.equals(description)) {
                drawable.setAlpha(127);                                                                 // fade out animation for transparent icons on showing selected source
                image.setImageDrawable(drawable);
                image.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fadeout));
            } else if (CarrouselActivity.selectedSourceName.equals(description)) {
                drawable.setAlpha(255);                                                                 // selected state on start -> opaque icon
                image.setImageDrawable(drawable);
                image.setAnimation(null);
            }
        }
        // The image is laid out at the full maximum size and centered in this layout.
        addView(image, AppUtils.createLayoutParams(maxWidth, maxHeight, new int[][]{new int[] { RelativeLayout.CENTER_IN_PARENT}}));
    }

    /**
     * Invalidates the view after it was offset so that it is redrawn at its new position
     * on SDK 16 and above.
     */
    @Override
    public final void offsetLeftAndRight(int offset) {
        super.offsetLeftAndRight(offset);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            invalidate();
        }
    }
}
