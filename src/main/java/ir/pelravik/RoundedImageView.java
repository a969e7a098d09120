/*
 * Clips the image's drawing to a rounded rectangle the size of the view. The clip path is rebuilt
 * on every draw, so it follows size changes. Setting the radius calls invalidate so the new
 * corners show at once.
 */
package ir.pelravik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An ImageView whose content is clipped to a rectangle with rounded corners.
 */
final class RoundedImageView extends ImageView {
    private float cornerRadius;
    private final Path clip = new Path();

    RoundedImageView(Context context) {
        super(context);
    }

    void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
