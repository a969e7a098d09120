package ir.pelravik;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The countdown the players show: the whole seconds left.
 */
final class ProgressView extends TextView {
    ProgressView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.parseColor("#99000000"));
        setGravity(Gravity.CENTER);
        setPadding(20, 10, 20, 10);
    }

    /** Shows the time left, given in milliseconds, rounded up to whole seconds. */
    void setProgress(int remainingMs) {
        setText(String.valueOf((Math.max(remainingMs, 0) + 999) / 1000));
    }
}
