/*
 * Shows carousel tiles in a Gallery and gives each child a matrix that pushes it back along the Z
 * axis the further its center sits from the gallery's center. onSizeChanged records that center,
 * and getChildStaticTransformation turns each child's offset into a clamped angle. transformChild
 * then uses only the angle's magnitude to set depth through a shared Camera. Taps inside a band as
 * wide as the selected view around the center click the selected item; other taps go to Gallery.
 */
package com.weldefen.connectline.carousel;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class CarouselView extends Gallery {

    private Camera camera = new Camera();
    private int centerX;
    private int maxRotationAngle = 60;            // Maximum rotation degree

    public CarouselView(Context context) {
        super(context);
        // Without this flag Gallery never calls getChildStaticTransformation, so no depth effect
        // is drawn.
        setStaticTransformationsEnabled(true);        // Enabling transforms.
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setStaticTransformationsEnabled(true);
    }

    public int getMaxRotationAngle() {
        return maxRotationAngle;
    }

    public void setMaxRotationAngle(int maxRotationAngle) {
        this.maxRotationAngle = maxRotationAngle;

    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width 1080 with paddings 20 and 40 gives (1080 - 60) / 2 + 20 = 530; until the first
        // size change, centerX stays 0.
        centerX = (this.getWidth() - this.getPaddingLeft()-this.getPaddingRight()) / 2 + this.getPaddingLeft(); // Getting center of gallery width in pixels
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        // Every child must be a CarouselItemView, as CarouselAdapter supplies; any other view
        // throws ClassCastException here.
        final CarouselItemView item = (CarouselItemView) child;
        final int childCenter = item.getLeft() + item.getMaxW() / 2;
        final int childWidth = item.getMaxW();

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        if (childCenter == centerX) {
            transformChild(item, t, 0);                // If item in center displaying without rotation
        } else {
            // With centerX 540 and width 200, a child centered at 340 gives (200 / 200) * 60 = 60,
            // and one centered at 840 gives -90, which is clamped to -60.
            int rotationAngle = (int) (((float) (centerX - childCenter) / childWidth) * maxRotationAngle);
            if (Math.abs(rotationAngle) > maxRotationAngle) {        // Clamping the angle to the maximum rotation
                if (rotationAngle < 0) {
                    rotationAngle = -maxRotationAngle;
                } else {
                    rotationAngle = maxRotationAngle;
                }
            }
            transformChild(item, t, rotationAngle);
        }
        return true;
    }

    private void transformChild(CarouselItemView child, Transformation t, int rotationAngle) {

        // The Camera is shared by all children, so save and restore keep one child's translation
        // from building on the previous one.
        camera.save();                                // Saving camera
        final Matrix imageMatrix = t.getMatrix();    // Getting image matrix
        final int imageWidth = child.getMaxW();        // Getting image width
        final int imageHeight = child.getMaxH();    // Getting image height
        final int rotation = Math.abs(rotationAngle);

        // An angle of 60 puts the tile 900 units back; the sign is discarded, so left and right
        // tiles recede equally.
        camera.translate(0.0f, 0.0f, 15 * rotation);    // Shifting camera backward on Z axis to see item
        camera.getMatrix(imageMatrix);                // Setting camera configuration on image matrix
        imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));        // Setting image rotation point to center of image
        imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));        // After rotation setting image rotation point back
        camera.restore();                            // Restoring camera

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        int position = this.pointToPosition(((int) event.getX()), ((int) event.getY()));
        View selectedView = this.getSelectedView();

        if (position >= 0) {

            if (selectedView != null) {
                // The selected view's width sets the horizontal tap band around centerX.
                int width = selectedView.getWidth();
                float x1 = centerX - (width / 2);
                float x2 = centerX + (width / 2);

                if ((event.getX() > x1) && event.getX() < x2) {
                    // The click always targets the selected item and its adapter id, whichever
                    // position lay under the tap.
                    performItemClick(selectedView, getSelectedItemPosition(),
                            getAdapter().getItemId(getSelectedItemPosition()));
                    return true;
                } else {
                    return super.onSingleTapUp(event);
                }
            } else {
                return super.onSingleTapUp(event);
            }
        }
        // pointToPosition gives a negative value when no child is under the tap, and then the
        // event is not consumed.
        return false;
    }
}
