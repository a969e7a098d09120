package ir.pelravik;

import android.content.Context;
import android.widget.TextView;

final class AdTextView extends TextView {
    AdTextView(Context context) {
        super(context);
    }

    int getMaxLine() {
        return getMaxLines();
    }
}
