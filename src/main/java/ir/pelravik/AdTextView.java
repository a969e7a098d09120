package ir.pelravik;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view that fits its text to its own box: whenever its text, its text size or its size
 * changes, it lowers the text size, never above the size last set, until the text fits inside the
 * view's width and height within its maximum lines.
 */
final class AdTextView extends TextView {
    /** The size last set by the caller, in pixels: the most the fitted size may be. */
    private float maxTextSize;

    AdTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    /**
     * Sets the caller's size if the text fits at it, else the largest whole pixel size that fits
     * (1 at least). Before the view has a box, it keeps the size.
     */
    private void fitText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float size = maxTextSize;
        if (!fits(size, width, height)) {
            int low = 1;
            int high = (int) Math.ceil(size) - 1;
            while (low < high) {
                int middle = (low + high + 1) / 2;
                if (fits(middle, width, height)) {
                    low = middle;
                } else {
                    high = middle - 1;
                }
            }
            size = low;
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Whether the text, laid out as this view lays it out at the given size, keeps within its
     * maximum lines and the box.
     */
    private boolean fits(float size, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        CharSequence text = getText();
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .setBreakStrategy(getBreakStrategy())
                .setHyphenationFrequency(getHyphenationFrequency())
                .build();
        return layout.getLineCount() <= getMaxLines() && layout.getHeight() <= height;
    }
}
